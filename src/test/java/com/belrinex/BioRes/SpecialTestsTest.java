/*
 * Runs the music, light and orgon tests from the main screen with chosen modules booked, each
 * ending in the activity a finished test hands over to. lastStarted() reads the next started
 * intent from the application shadow, so it also sees screens started by activities other than the
 * one under test. The music test goes through a photo, a result pick and a base sound pick before
 * a send config with a generated wav; the light test reaches lamp selection; the orgon test
 * reaches sending once the module is booked.
 */
package com.belrinex.BioRes;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.belrinex.BioRes.activity.HueConfigActivity;
import com.belrinex.BioRes.activity.LampSelectionActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.SelectEntriesActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.activity.WebViewActivity;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music, light and orgon tests T4-T6 from the main menu (flavour 20). */
public class SpecialTestsTest extends TestFlows {

	/**
	 * Pops the next started intent from the application, so it sees starts from any activity,
	 * including the result callback of a child screen.
	 */
	static Intent lastStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void t4_musicTestMakesTheMusicOfABaseSound() {
		MainActivity main = main(Modules.tests, Modules.music);
		click(main, R.id.btn_musicTest);
		main.onContextItemSelected(new RoboMenuItem(1)); // the music menu: start test
		TestActivity t = next(main, TestActivity.class);
		answer(AlertDialog.BUTTON_POSITIVE);
		choose(t, 0); // music frequencies
		click(t, R.id.btn_DBs_selected);
		photo(t);
		// Searches inside the results list, so the list's own send button is clicked and not
		// another view with the same id.
		View send = t.findViewById(R.id.lv_results).findViewById(R.id.btn_send); // the result list's button
		send.performClick(); // no result ticked
		assertEquals(t.getString(R.string.please_pick_one_sendable_item), ShadowToast.getTextOfLatestToast());
		tick(t.findViewById(R.id.lv_results), 0);
		send.performClick(); // task 4 "78990": the base sounds
		idle();
		// Robolectric reads no media: the length the server's wav has (4 s a tone)
		ShadowMediaMetadataRetriever.addMetadata(FS_Utility.getSoundFile(1, DataSingleton.get().testID,
				IO_Util.generateItemNameList(t.getSelectedResults()), "wav", t).getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		// The base sound screen is answered by ticking its first row and sending, which returns to
		// the test screen.
		forResult(t, SelectEntriesActivity.class, bs -> {
			tick(bs.findViewById(R.id.lv_DBs), 0);
			click(bs, R.id.btn_send);
		});
		idle(); // task 24
		Intent config = lastStarted();
		assertEquals(SendConfigActivity.class.getName(), config.getComponent().getClassName());
		// A wav header is 44 bytes, so a longer file holds sound data as well.
		assertTrue(new File(config.getStringExtra("file")).length() > 44);
		assertEquals(4, config.getIntExtra("length", 0));
		// Exactly the one ticked result is passed on to the send config.
		assertEquals(1, ((Result[]) config.getExtras().get(SendConfigActivity.EXTRA_RESULTS)).length);
	}

	@Test
	public void t5_lightTestHandsTheColourToTheLampChoice() {
		MainActivity main = main(Modules.tests, Modules.hue);
		click(main, R.id.btn_lightTest);
		// The positive answer chooses lamps; with no bridge set up a toast is shown and the Hue
		// setup screen starts instead.
		answer(AlertDialog.BUTTON_POSITIVE); // lamps, but no bridge set up
		assertEquals(main.getString(R.string.hue_not_ready), ShadowToast.getTextOfLatestToast());
		assertEquals(HueConfigActivity.class.getName(), lastStarted().getComponent().getClassName());
		click(main, R.id.btn_lightTest);
		// The neutral answer runs the test on the display, and its photo leads on to lamp
		// selection.
		answer(AlertDialog.BUTTON_NEUTRAL); // the display
		photo(next(main, TestActivity.class));
		Intent lamp = lastStarted();
		assertEquals(LampSelectionActivity.class.getName(), lamp.getComponent().getClassName());
		// The "res" extra must be two numbers, a semicolon and three more numbers, each group
		// comma separated.
		assertTrue(lamp.getStringExtra("res").matches("\\d+,\\d+;\\d+,\\d+,\\d+"));
	}

	@Test
	public void t6_orgonTestGoesOnToSending() {
		MainActivity main = main(Modules.tests);
		// Without the orgon module the button opens its booking page in a web view instead of a
		// test.
		click(main, R.id.btn_orgonTest); // module not booked: its booking page
		assertEquals(WebViewActivity.class.getName(), lastStarted().getComponent().getClassName());
		pay(Modules.orgon);
		click(main, R.id.btn_orgonTest);
		photo(next(main, TestActivity.class));
		Intent send = lastStarted();
		assertEquals(SendConfigActivity.class.getName(), send.getComponent().getClassName());
		// After booking, the finished test hands at least one result to the send config.
		assertTrue(((Result[]) send.getExtras().get(SendConfigActivity.EXTRA_RESULTS)).length > 0);
	}
}
