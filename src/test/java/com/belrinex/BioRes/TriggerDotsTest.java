/*
 * Checks how ResultListAdapter.inflateDots colours five dots from a DB's four triggers, and when
 * it hides them. The flavour property is set before any test of the class runs. Each call reuses
 * the same five TextViews through one DotHolder.
 */
package com.belrinex.BioRes;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrinex.BioRes.activity.ExtratextActivity;
import com.belrinex.BioRes.adapter.ResultListAdapter;
import com.belrinex.BioRes.utils.Modules;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The five trigger dots of a result (flavour 14, where dots replace the bars). */
public class TriggerDotsTest extends AppTest {

	@BeforeClass
	public static void flavour() {
		System.setProperty("app.mode", "14");
	}

	@Test
	public void dotsLightTheBandOfThePercentage() throws Exception {
		ExtratextActivity act = start(ExtratextActivity.class, new Intent());
		TestFlows.pay(Modules.displayOptions);
		ResultListAdapter.DotHolder h = new ResultListAdapter.DotHolder();
		LinearLayout dots = new LinearLayout(act);
		TextView[] d = new TextView[5];
		for (int i = 0; i < 5; i++)
			dots.addView(d[i] = new TextView(act));
		h.dot1 = d[0]; h.dot2 = d[1]; h.dot3 = d[2]; h.dot4 = d[3]; h.dot5 = d[4];
		String colours = ",trigger:'80,60,40,20',trigger_color:'ff0000,ffff00,00ff00,00ffff,0000ff'";
		// The trigger colours in reverse order, each at full alpha, so index 0 is the band below
		// 20 and index 4 the band above 80.
		int[] low2high = {0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000};

		ResultListAdapter.inflateDots(TestRulesTest.db(colours), 50f, null, dots, h); // peak: all up to the band
		// 50 lies in the third band from the bottom, index 2. By default dots 0 to 2 keep their
		// colour and the rest are masked with Const.ALPHA.
		for (int i = 0; i < 5; i++)
			assertEquals(i < 3 ? low2high[i] : Const.ALPHA & low2high[i], d[i].getCurrentTextColor());

		ResultListAdapter.inflateDots(TestRulesTest.db(colours + ",trigger_mode:'single'"), 50f, null, dots, h);
		// With trigger_mode single, only the band's own dot is lit.
		for (int i = 0; i < 5; i++)
			assertEquals(i == 2 ? low2high[i] : Const.ALPHA & low2high[i], d[i].getCurrentTextColor());
		assertEquals(View.VISIBLE, dots.getVisibility());

		ResultListAdapter.inflateDots(TestRulesTest.db(",trigger:'60,30'"), 50f, null, dots, h); // not four bands: no dots
		assertEquals(View.GONE, dots.getVisibility());
		ResultListAdapter.inflateDots(TestRulesTest.db(""), null, null, dots, h); // no value: no dots
		assertEquals(View.GONE, dots.getVisibility());
	}
}
