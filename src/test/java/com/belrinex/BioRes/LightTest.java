package com.belrinex.BioRes;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.DisplayLightActivity;
import com.belrinex.BioRes.activity.HueConfigActivity;
import com.belrinex.BioRes.activity.LampSelectionActivity;
import com.belrinex.BioRes.activity.LightConfigActivity;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.HueBridge;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.services.LightService;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H6-H8: light treatments after a light test, with a lamp (LightService) or on the display. */
@Config(shadows = TestFlows.JpegCamera.class)
public class LightTest extends AppTest {

	static final String LAMP_2 = "00:17:88:01:00:00:00:02-0b";

	@Before
	public void freshProcess() throws Exception {
		HueTest.reset();
		Const.backToSelection = false;
	}

	/** The lamp list after a light test whose result colour is hue 1234, saturation 50 %, rgb 255,0,128. */
	static LampSelectionActivity selection() {
		LampSelectionActivity sel = start(LampSelectionActivity.class, new Intent().putExtra("res", "1234,50;255,0,128").putExtra(BaseActivity.EXTRA_TEST_TYPE, TestType.LIGHT));
		shadowOf((ListView) sel.findViewById(R.id.lv_lights)).populateItems();
		return sel;
	}

	static LightConfigActivity choose(LampSelectionActivity sel, int row) {
		shadowOf((ListView) sel.findViewById(R.id.lv_lights)).performItemClick(row);
		LightConfigActivity conf = next(sel, LightConfigActivity.class);
		idle();
		return conf;
	}

	static void duration(LightConfigActivity conf, int hours, int minutes) {
		((SeekBar) conf.findViewById(R.id.sb_duration_hours)).setProgress(hours);
		((SeekBar) conf.findViewById(R.id.sb_duration_minutes)).setProgress(minutes);
	}

	/** Lamp 2 timed for 1 h 1 min; the service the app started. */
	static LightService treatLamp2() {
		LightConfigActivity conf = choose(selection(), 1);
		duration(conf, 1, 1);
		click(conf, R.id.btn_startLight);
		assertTrue(conf.isFinishing());
		Intent started = shadowOf(conf).getNextStartedService();
		LightService service = Robolectric.buildService(LightService.class, started).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	static int background(DisplayLightActivity display) {
		return ((ColorDrawable) ((ViewGroup) display.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor();
	}

	@Test
	public void h6LampTreatmentTimesTheChosenLamp() throws Exception {
		HueTest.paired();
		LightConfigActivity conf = choose(selection(), 1);
		JSONObject state = bridge.light(2).getJSONObject("state");
		assertTrue(state.getBoolean("on"));
		assertEquals(1234, state.getInt("hue"));
		assertEquals(127, state.getInt("sat"));
		click(conf, R.id.tb_on_off); // the first tap switches the lamp off
		idle();
		assertFalse(bridge.light(2).getJSONObject("state").getBoolean("on"));
		// no duration chosen yet
		click(conf, R.id.btn_startLight);
		assertEquals(conf.getString(R.string.too_short), ShadowToast.getTextOfLatestToast());

		duration(conf, 1, 1);
		click(conf, R.id.btn_startLight);
		LightService service = Robolectric.buildService(LightService.class, shadowOf(conf).getNextStartedService()).create().startCommand(0, 1).get();
		idle();
		assertTrue(service.isLightInUse(LAMP_2));
		assertFalse(service.isLightInUse("00:17:88:01:00:00:00:01-0b"));
		service.removeAllTasks();
	}

	@Test
	public void h7DisplayTreatmentWithRepeatedTests() throws Exception {
		// Hue is not set up: the selection goes straight on to the display
		LightConfigActivity conf = next(selection(), LightConfigActivity.class);
		duration(conf, 0, 2);
		((EditText) conf.findViewById(R.id.et_loops)).setText("2");
		click(conf, R.id.tb_repeat);
		click(conf, R.id.btn_startLight);
		assertEquals(conf.getString(R.string.error_repetition), ShadowToast.getTextOfLatestToast());

		((EditText) conf.findViewById(R.id.et_loops)).setText("1");
		click(conf, R.id.btn_startLight);
		Intent shown = shadowOf(conf).getNextStartedActivity();
		assertEquals(120, shown.getIntExtra("length", 0));
		assertEquals(60, shown.getShortExtra("repeat", (short) 0));
		assertEquals(Color.rgb(255, 0, 128), shown.getIntExtra("color", 0));
		// a repetition above 127 minutes in a long treatment; an empty repetition is refused
		duration(conf, 3, 0);
		((EditText) conf.findViewById(R.id.et_loops)).setText("150");
		click(conf, R.id.btn_startLight);
		assertEquals(9000, shadowOf(conf).getNextStartedActivity().getShortExtra("repeat", (short) 0));
		((EditText) conf.findViewById(R.id.et_loops)).setText("");
		int toasts = ShadowToast.shownToastCount();
		click(conf, R.id.btn_startLight);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(conf.getString(R.string.error_repetition), ShadowToast.getTextOfLatestToast());

		// one second before the first re-test: photo, upload, then the server's colour
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		login();
		for (int i = 0; i < 20 && DataSingleton.get().getDBs().length == 0; i++)
			idle(); // task 2
		DataSingleton.get().currentUser = new User(1, User.Type.HUMAN, "Ann", "Lee");
		DisplayLightActivity display = start(DisplayLightActivity.class, shown.putExtra("length", 61));
		idle();
		idle();
		// the colour of the re-test, one of the stand-in's light DB, replaces rgb(255,0,128)
		assertTrue(java.util.Arrays.asList(Color.RED, Color.rgb(255, 128, 0), Color.YELLOW, Color.rgb(0, 200, 0), Color.BLUE,
				Color.rgb(128, 0, 255)).contains(background(display)));
		assertFalse(display.isFinishing());
	}

	@Test
	public void h8CancelsADisplayTreatment() {
		DisplayLightActivity display = start(DisplayLightActivity.class, new Intent().putExtra("length", 60).putExtra("color", Color.RED));
		display.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(display.getString(R.string.really_cancel), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(display.isFinishing());
		display.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(display.isFinishing());
		assertTrue(Const.backToSelection);
	}

	@Test
	public void h8TakesOverATimedLamp() {
		HueTest.paired();
		LightService service = treatLamp2();
		Const.backToSelection = false;
		LampSelectionActivity sel = selection();
		ListView lamps = sel.findViewById(R.id.lv_lights);
		// the Display row is no lamp in use
		shadowOf(lamps).performItemClick(lamps.getCount() - 1);
		assertEquals(-1, shadowOf(sel).getNextStartedActivity().getShortExtra("index", (short) 0));

		shadowOf(lamps).performItemClick(1);
		AlertDialog warn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(sel.getString(R.string.lamp_already_in_use), shadowOf(warn).getMessage());
		warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, next(sel, LightConfigActivity.class).getIntent().getShortExtra("index", (short) -1));
		assertFalse(service.isLightInUse(LAMP_2));
	}

	@Test
	public void h8KeepsTimersWhenTheTaskIsRemoved() throws Exception {
		HueConfigActivity hue = HueTest.paired();
		LightService service = treatLamp2();
		service.onTaskRemoved(null);
		assertTrue(FS_Utility.fileGetContent("service", hue, true).matches(LAMP_2 + "#36[0-9][0-9];"));
		service.removeAllTasks();

		// the app is started again by the system: the service reconnects and goes on counting
		HueTest.reset();
		LightService again = Robolectric.buildService(LightService.class).create().get();
		idle();
		assertTrue(again.isLightInUse(LAMP_2));
		assertFalse(FS_Utility.fileExists("service", hue));
		assertTrue(bridge.light(2).getJSONObject("state").getBoolean("on"));
		// removed once more; started again by a timer for lamp 1 that comes before its bridge connects
		again.onTaskRemoved(null);
		again.removeAllTasks();
		HueTest.reset();
		again = Robolectric.buildService(LightService.class, new Intent().putExtra("duration", (short) 600)
				.putExtra(LightService.EXTRA_LIGHT_INDEX, (short) 0)).create().startCommand(0, 1).get();
		idle();
		assertTrue(again.isLightInUse(LAMP_2));
		assertTrue(again.isLightInUse("00:17:88:01:00:00:00:01-0b"));
		assertFalse(FS_Utility.fileExists("service", hue));
		// its time is up: the lamp goes off
		again.removeTaskByLightID(LAMP_2);
		idle();
		assertFalse(again.isLightInUse(LAMP_2));
		assertFalse(bridge.light(2).getJSONObject("state").getBoolean("on"));
		again.removeAllTasks();
	}

	/** A lamp timed on the running service just after the last timer went off counts down once a second. */
	@Test
	public void h8NextTimerCountsOncePerSecond() throws Exception {
		HueConfigActivity hue = HueTest.paired();
		LightService service = treatLamp2();
		Const.backToSelection = false;
		LightConfigActivity conf = choose(selection(), 0);
		duration(conf, 1, 1);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(conf, LightService.class);
		shadowOf((ActivityManager) conf.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
		// lamp 2's time is up; lamp 1 is started within the second after it went off
		service.removeTaskByLightID(LAMP_2);
		while (service.isLightInUse(LAMP_2))
			Thread.sleep(5);
		long start = System.currentTimeMillis();
		click(conf, R.id.btn_startLight);
		Thread.sleep(4000);
		service.onTaskRemoved(null);
		long seconds = (System.currentTimeMillis() - start) / 1000;
		service.removeAllTasks();
		String left = FS_Utility.fileGetContent("service", hue, true);
		int ticks = 3660 - Integer.parseInt(left.substring(left.indexOf('#') + 1, left.indexOf(';')));
		assertTrue(ticks + " ticks in " + seconds + " s", ticks <= seconds + 1);
	}

	/** The colour of a re-test's first result title "hue,sat;r,g,b" becomes the display colour; other titles end it. */
	@Test
	public void displayTakesTheColourOfAValidResultTitle() throws Exception {
		Intent shown = new Intent().putExtra("length", 61).putExtra("color", Color.RED).putExtra("repeat", (short) 60)
				.putExtra(BaseActivity.EXTRA_TEST_TYPE, TestType.LIGHT);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		DataSingleton.get().SID = "session";
		DisplayLightActivity display = start(DisplayLightActivity.class, shown);
		idle();
		idle(); // the photo of the first re-test is taken
		display.onFinishedRequest((byte) -1, true, answer("40000,80;0,128,255"));
		assertEquals(Color.rgb(0, 128, 255), background(display));
		assertEquals(3, DataSingleton.get().userCredits);

		display.onFinishedRequest((byte) -1, true, answer("66000,80;0,128,255"));
		assertEquals(display.getString(R.string.flawed_results), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		display.onFinishedRequest((byte) -1, true, answer("40000,80;0,256,255"));
		assertEquals(Color.rgb(0, 128, 255), background(display));

		// left and come back to while a re-test's answer is awaited (here the stand-in refuses the
		// session): the countdown stays paused and does not run out
		ActivityController<DisplayLightActivity> brief = Robolectric.buildActivity(DisplayLightActivity.class,
				shown.putExtra("length", 3).putExtra("repeat", (short) 2)).setup();
		idle(); // the photo of the re-test is taken
		brief.pause().resume();
		idle();
		idle();
		assertFalse(brief.get().isFinishing());
	}

	static String answer(String title) throws Exception {
		JSONObject result = new JSONObject().put("db_id", 8885).put("item_id", 1).put("title", title).put("text", "")
				.put("url", "").put("source", "").put("description", "").put("send", "1").put("potenz", "0")
				.put("percent", JSONObject.NULL).put("intensity", JSONObject.NULL);
		return new JSONObject().put("data", new JSONObject().put("results", new JSONArray().put(result)).put("avail_credits", 3)).toString();
	}

	/** Bridges and their user names are kept in file hue; whether discovery saw them is not. */
	@Test
	public void bridgesAreSavedAndLoaded() throws Exception {
		HueBridge a = new HueBridge("10.0.0.2");
		a.name = "Hall";
		a.username = "u1";
		a.found = true;
		Modules.hue.bridges.add(a);
		Modules.hue.bridges.add(new HueBridge("10.0.0.3"));
		Context ctx = RuntimeEnvironment.getApplication();
		IO_Util.saveHue(ctx);
		Modules.hue.bridges.clear();
		IO_Util.loadHue(ctx);
		assertEquals(2, Modules.hue.bridges.size());
		HueBridge b = Modules.hue.getBridgeByIP("10.0.0.2");
		assertEquals("Hall", b.name);
		assertEquals("u1", b.username);
		assertFalse(b.found);
		assertEquals("", Modules.hue.getBridgeByIP("10.0.0.3").username);
	}
}
