package com.belrinex.BioRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.widget.HeaderViewListAdapter;
import android.widget.SearchView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.activity.FotoActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.PhotoActivity;
import com.belrinex.BioRes.activity.RecordActivity;
import com.belrinex.BioRes.activity.SettingsActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The self-test jobs T1, T2, T7, T8, T10, T11, T15 from the main menu (flavour 20). */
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

	/** A camera that takes a moment to open, as a device's does. */
	@Implements(Camera.class)
	public static class SlowCamera extends JpegCamera {
		@Implementation
		protected static Camera open() {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return ShadowCamera.open(0);
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = SlowCamera.class)
	public void t1_selfTestWithPhotosShowsResultsAndLogsThem() throws Exception {
		TestActivity t = test(main(Modules.tests), R.id.btn_selftest);
		click(t, R.id.btn_DBs_selected); // no DB chosen yet
		assertEquals(t.getString(R.string.please_pick_one_db), ShadowToast.getTextOfLatestToast());

		choose(t, 0, 1);
		((CheckBox) t.findViewById(R.id.cb_extra)).setChecked(true);
		click(t, R.id.btn_DBs_selected);
		((EditText) t.findViewById(R.id.et_extraText)).setText("after lunch");
		click(t, R.id.btn_extraTextDone);
		// the camera screen left while its camera is still opening: that camera is released
		Intent camera = shadowOf(t).peekNextStartedActivityForResult().intent;
		ActivityController<PhotoActivity> left = Robolectric.buildActivity(PhotoActivity.class, new Intent(camera)).create().start().resume();
		left.pause();
		idle();
		assertNull(ReflectionHelpers.getField(left.get(), "cam"));
		// the camera2 screen: capture tapped before its camera opened
		FotoActivity foto = Robolectric.buildActivity(FotoActivity.class, new Intent(camera)).setup().get();
		click(foto, R.id.button_capture);
		assertFalse(foto.isFinishing());
		photo(t);

		assertTrue(results(t) > 0);
		JSONObject log = lastLogEntry(t);
		assertEquals("after lunch", log.getString("text"));
		assertEquals(3, log.getInt("v"));
		assertTrue(log.getString("db_IDs").contains(","));
		assertEquals(results(t), log.getJSONArray("res").length());
		assertTrue(log.has("ID") && log.has("img") && log.has("DBs") && log.has("time"));
		assertTrue(restored(t).isFinishing());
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

	@Test
	public void t2_diodeRecordingIsEvaluatedOnline() throws Exception {
		MainActivity main = main(Modules.tests, Modules.diode);
		shadowOf(main).clickMenuItem(R.id.action_settings_menu);
		SettingsActivity settings = next(main, SettingsActivity.class);
		click(settings, R.id.rb_diode);
		click(settings, R.id.btn_ok);
		TestActivity t = test(main, R.id.btn_selftest);
		choose(t, 0);
		click(t, R.id.btn_DBs_selected);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++)
					b[off + i] = (byte) (Math.sin(i / 9.0) * 100);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return 0;
				}
				return n;
			}
		});
		forResult(t, RecordActivity.class, r -> {
			click(r, R.id.btn_start_stop_recording); // the diode not plugged in
			assertEquals(r.getString(R.string.connect_diode), ShadowToast.getTextOfLatestToast());
			((AudioManager) r.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
			try { // the 60 s countdown shortened to 1 s
				java.lang.reflect.Field f = RecordActivity.class.getDeclaredField("remaining_seconds");
				f.setAccessible(true);
				f.setByte(r, (byte) 1);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			click(r, R.id.btn_start_stop_recording);
			while (!r.isFinishing())
				idle();
		});
		assertTrue(results(t) > 0);
		assertFalse(lastLogEntry(t).has("img"));
	}

	/** Runs the batch step the main menu started: the photo taken (or the camera left) and the result handed back. */
	static void batchStep(MainActivity main, boolean take) {
		forResult(main, TestActivity.class, t -> {
			if (take)
				photo(t);
			else
				forResult(t, PhotoActivity.class, Activity::onBackPressed);
		});
	}

	@Test
	public void t7_batchTestRunsTheBatchDBsOneByOne() throws Exception {
		MainActivity main = main(Modules.tests, Modules.batchTest);
		click(main, R.id.btn_grouptest);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Basic check: Organs, Vitamins
		batchStep(main, false); // the camera left: the batch ends
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		click(main, R.id.btn_grouptest);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		batchStep(main, true);
		batchStep(main, true);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		String[] log = FS_Utility.fileGetContentExternal("1_test.json", main).trim().split("\n");
		assertEquals("1001", new JSONObject(log[log.length - 2]).getString("db_IDs"));
		assertEquals("1002", new JSONObject(log[log.length - 1]).getString("db_IDs"));

		click(main, R.id.btn_grouptest);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Mind check: Organs, Emotions; auto photo and sub-tests
		batchStep(main, true); // the first photo by hand
		for (String step : new String[]{"2/2", "3/3"}) // Emotions, then the sub-test its results name: the camera shoots by itself
			forResult(main, TestActivity.class, t -> forResult(t, PhotoActivity.class, p -> {
				assertTrue(((TextView) p.findViewById(R.id.tv_foto_label)).getText().toString().endsWith(step));
				ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
			}));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		log = FS_Utility.fileGetContentExternal("1_test.json", main).trim().split("\n");
		assertEquals("1003", new JSONObject(log[log.length - 2]).getString("db_IDs"));
		assertEquals("1004", new JSONObject(log[log.length - 1]).getString("db_IDs"));
	}

	@Test
	public void t8_subTestOfAResult() throws Exception {
		TestActivity t = test(main(Modules.tests), R.id.btn_selftest);
		choose(t, 2); // Emotions: its entries name a sub-test of Minerals
		click(t, R.id.btn_DBs_selected);
		photo(t);
		ListView lv = t.findViewById(R.id.lv_results);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_subtest).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(options.findViewById(R.id.cb_res4eachDB).isEnabled()); // one DB: no results per DB
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		TestActivity sub = next(t, TestActivity.class);
		photo(sub);
		assertTrue(results(sub) > 0);
		assertEquals("1004", lastLogEntry(sub).getString("db_IDs"));
		assertTrue(lastLogEntry(sub).getString("text").startsWith("Minerals for"));
	}

	/** The DB rows the step shows. */
	static List<String> dbRows(TestActivity t) {
		ListView lv = t.findViewById(R.id.lv_DBs);
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.tv_DBname)).getText().toString());
		return out;
	}

	@Test
	public void t11_localAndServerSearchOfTheDBs() {
		TestActivity t = test(main(Modules.tests), R.id.btn_selftest);
		SearchView sv = t.findViewById(R.id.sv_list_filter);
		assertFalse(t.findViewById(R.id.btn_searchResults).isEnabled()); // nothing typed: no server search
		sv.setQuery("vita", false);
		idle();
		assertEquals(Arrays.asList("Vitamins"), dbRows(t));
		sv.setQuery("immune", false);
		idle();
		click(t, R.id.btn_searchResults); // task 21
		idle();
		assertEquals(Arrays.asList("Minerals\n{Zinc}", "Vitamins\n{Vitamin C}"), dbRows(t)); // the entries that match
	}
}
