package com.belrinex.BioRes;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.PhotoActivity;
import com.belrinex.BioRes.activity.SettingsActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test jobs T1-T8, T10, T15 from the main menu (flavour 20). */
public class TestsTest extends TestFlows {

	/** The result rows (without the button footer) of a finished test. */
	static int results(TestActivity t) {
		ListView lv = t.findViewById(R.id.lv_results);
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** The last test of the person's log (flat: one JSON object a line). */
	static JSONObject lastLogEntry(TestActivity t) throws Exception {
		String[] lines = FS_Utility.fileGetContentExternal("1_test.json", t).trim().split("\n");
		return new JSONObject(lines[lines.length - 1]);
	}

	@Test
	public void t1_selfTestWithPhotosShowsResultsAndLogsThem() throws Exception {
		TestActivity t = test(main(Modules.tests), R.id.btn_selftest);
		click(t, R.id.btn_DBs_selected); // no DB chosen yet
		assertEquals(t.getString(R.string.please_pick_one_db), ShadowToast.getTextOfLatestToast());

		choose(t, 0, 1);
		((CheckBox) t.findViewById(R.id.cb_extra)).setChecked(true);
		click(t, R.id.btn_DBs_selected);
		((EditText) t.findViewById(R.id.et_extraText)).setText("after lunch");
		click(t, R.id.btn_extraTextDone);
		photo(t);

		assertTrue(results(t) > 0);
		JSONObject log = lastLogEntry(t);
		assertEquals("after lunch", log.getString("text"));
		assertEquals(3, log.getInt("v"));
		assertTrue(log.getString("db_IDs").contains(","));
		assertEquals(results(t), log.getJSONArray("res").length());
		assertTrue(log.has("ID") && log.has("img") && log.has("DBs") && log.has("time"));
	}

	/** Settings: offline box (refused without a DB cache), cache update (task 20), offline box. */
	static void goOffline(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings_menu);
		SettingsActivity settings = next(main, SettingsActivity.class);
		CheckBox offline = settings.findViewById(R.id.cb_offline);
		offline.performClick();
		assertFalse(offline.isChecked());
		click(settings, R.id.btn_update_cache);
		idle();
		offline.performClick();
		assertTrue(Config.offline);
	}

	/** A self test of the DB in the given row, evaluated on the device. */
	static TestActivity offlineTest(MainActivity main, int row) {
		TestActivity t = test(main, R.id.btn_selftest);
		choose(t, row);
		click(t, R.id.btn_DBs_selected);
		photo(t);
		return t;
	}

	@Test
	public void t10_offlineTestIsEvaluatedOnTheDevice() throws Exception {
		MainActivity main = main(Modules.tests, Modules.offlineMode);
		goOffline(main);
		TestActivity t = offlineTest(main, 0);
		assertTrue(results(t) > 0);
		assertFalse(lastLogEntry(t).has("ID"));
	}

	@Test
	public void t15_creditCheckAndDuplicateWarning() {
		MainActivity main = main(Modules.tests, Modules.offlineMode);
		goOffline(main);
		offlineTest(main, 1); // Vitamins, 2 credits a test

		TestActivity again = test(main, R.id.btn_selftest);
		choose(again, 1);
		while (shadowOf(again).getNextStartedActivityForResult() != null) ; // starts seen so far
		Modules.tests.expiration_date = 2; // tests paid by credits, and the stand-in gives none
		click(again, R.id.btn_DBs_selected);
		assertEquals(again.getString(R.string.not_enough_credits), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(again).getNextStartedActivityForResult());

		Modules.tests.expiration_date = 0;
		click(again, R.id.btn_DBs_selected); // the same DB less than 4 h ago
		assertEquals(again.getString(R.string.attention), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(AlertDialog.BUTTON_NEGATIVE); // proceed anyway
		assertEquals(PhotoActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
