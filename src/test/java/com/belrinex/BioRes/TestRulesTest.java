/*
 * Checks two rules. The first is how ResultListAdapter.inflatePercentageBar sizes, places and
 * colours a percent bar from a DB's triggers and the Config.perc setting. The second is how
 * DataSingleton keeps checklists apart by list number and reads them back once its memory copy is
 * cleared.
 */
package com.belrinex.BioRes;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.belrinex.BioRes.activity.ExtratextActivity;
import com.belrinex.BioRes.adapter.ResultListAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Percentage;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the result list and the checklists rest on (flavour 20: percent bars). */
public class TestRulesTest extends AppTest {

	/**
	 * Builds DB 5 with three results and no triggers. The extra text is spliced in before the
	 * closing brace, so callers pass it with a leading comma.
	 */
	static DB db(String extra) throws Exception {
		return new DB(new JSONObject("{id:5,title:'Minerals',description:'',multiple:'1',test:'1',send:'1',credits:0,sort:'',nopercent:0,results:3" + extra + "}"));
	}

	/**
	 * A result of DB 5 with the given item number, the title "Item n", and the given percent and
	 * image.
	 */
	static Result result(int item, Float percent, byte[] img) {
		return new Result(5, item, "Item " + item, "", "", "", "", "", "", true, false, "", percent, null, "", "", img, null);
	}

	@Test
	public void percentBarWidthAndTriggerColour() throws Exception {
		ExtratextActivity act = start(ExtratextActivity.class, new Intent());
		// Display options are paid and GRAPH is chosen, so a bar is drawn at all; the NUMBER case
		// below gets width 0.
		TestFlows.pay(Modules.displayOptions);
		Config.perc = Percentage.GRAPH;
		View bar = new View(act);
		bar.setLayoutParams(new ViewGroup.MarginLayoutParams(0, 0));

		ResultListAdapter.inflatePercentageBar(db(""), bar, 40f, null, act); // no triggers: 350dp for 100 %
		// 40 % of the 350 dp full width gives 140.
		assertEquals(140, bar.getLayoutParams().width);
		assertEquals(DataUtility.getColor(R.color.blue_normal, act), ((ColorDrawable) bar.getBackground()).getColor());

		DB trig = db(",trigger:'80,60,40,20',trigger_color:'ff0000,ffff00,00ff00,00ffff,0000ff'");
		ResultListAdapter.inflatePercentageBar(trig, bar, 70f, null, act); // half width around the centre
		// With four triggers the bar is measured from the centre, and 70 % of half of 350 is
		// 122.5, asserted as 123. Because 70 lies between 80 and 60, the bar takes the second
		// trigger colour at full alpha.
		assertEquals(123, bar.getLayoutParams().width);
		assertEquals(57, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).rightMargin);
		assertEquals(0xffffff00, ((ColorDrawable) bar.getBackground()).getColor());
		// A negative value puts the bar on the other side of the centre, so the right margin grows
		// to 180. Below the lowest trigger, the bar takes the fifth colour.
		ResultListAdapter.inflatePercentageBar(trig, bar, -40f, null, act);
		assertEquals(180, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).rightMargin);
		assertEquals(0xff0000ff, ((ColorDrawable) bar.getBackground()).getColor());
		ResultListAdapter.inflatePercentageBar(db(",trigger:'60,30',trigger_color:'00aa00,ffcc00,cc0000'"), bar, 20f, null, act); // two triggers: plain blue
		assertEquals(DataUtility.getColor(R.color.blue_normal, act), ((ColorDrawable) bar.getBackground()).getColor());

		Config.perc = Percentage.NUMBER; // numbers only: no bar
		ResultListAdapter.inflatePercentageBar(trig, bar, 70f, null, act);
		assertEquals(0, bar.getLayoutParams().width);
	}

	@Test
	public void checklistsAreSavedPerListAndLoadedBack() {
		start(ExtratextActivity.class, new Intent());
		DataSingleton.get().currentUser = new User(7, User.Type.HUMAN, "Ann", "Lee");
		DataSingleton.get().addResult(result(1, 12.5f, null), (byte) 0);
		DataSingleton.get().addResult(result(2, null, new byte[]{1, 2, 3}), (byte) 0);
		DataSingleton.get().addResult(result(3, null, null), (byte) 1);

		DataSingleton.get().clearCheckList(); // forget the lists in memory: read from storage again
		// Only the two results added under list 0 come back there; the third is read under list 1.
		assertEquals(2, DataSingleton.get().getLength((byte) 0));
		assertEquals(12.5f, DataSingleton.get().getCheckListItem(0, (byte) 0).getPercent(), 0);
		// A null percent and the image bytes both survive the round trip through storage.
		assertNull(DataSingleton.get().getCheckListItem(1, (byte) 0).getPercent());
		assertArrayEquals(new byte[]{1, 2, 3}, DataSingleton.get().getCheckListItem(1, (byte) 0).getImage());
		assertEquals("Item 3", DataSingleton.get().getCheckListItem(0, (byte) 1).getTitle());
	}
}
