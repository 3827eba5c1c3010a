package com.belrinex.BioRes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.activity.SendLogActivity;
import com.belrinex.BioRes.activity.SettingsActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.adapter.CalendarAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Receiver;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.belrinex.BioRes.activity.CheckListActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.CalibrationData;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.model.DataSingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending: jobs D1-D7, D11, U15 and the rules they rest on. The screen is the one the stand-in has send options for. */
@org.robolectric.annotation.Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class SendingTest extends SendBase {

	/** Back on a running send, confirmed: the screen closes and the one-time job is logged as aborted. */
	static void cancel(SendActivity s) throws Exception {
		s.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		JSONArray log = jobs(1);
		assertEquals(4, log.getJSONObject(log.length() - 1).getJSONArray("jobs").getJSONObject(0).getInt("x"));
		Const.backToSelection = false;
	}

	/** D1: send now to a person from a checklist, as one box, a grid of boxes and one colour at a time. */
	@Test
	public void d1_sendNowToAPerson() throws Exception {
		SendConfigActivity config = sendSettings();
		network(false);
		click(config, R.id.btn_sendNowPerson); // mistake: offline
		assertEquals(config.getString(R.string.connect_to_internet), toast());
		network(true);
		SendActivity box = open(SendActivity.class, send(config, R.id.btn_sendNowPerson));
		until(() -> text(box, R.id.tv_clock).startsWith("0:04:"));
		assertEquals(config.getString(R.string.sendToPerson), text(box, R.id.tv_sendHead));
		assertEquals("Anna Berg", text(box, R.id.tv_sendUserData));
		assertEquals(34 * 34, frame(box).size());
		cancel(box);

		// the checklist's send button again, for a grid of boxes
		config = open(SendConfigActivity.class, config.getIntent());
		((RadioButton) config.findViewById(R.id.rb_grid)).setChecked(true);
		SendActivity grid = open(SendActivity.class, send(config, R.id.btn_sendNowPerson));
		until(() -> ((ViewGroup) grid.findViewById(R.id.gl_send)).getChildCount() > 0);
		assertEquals(4 * 6, ((ViewGroup) grid.findViewById(R.id.gl_send)).getChildCount());
		cancel(grid);

		config = open(SendConfigActivity.class, config.getIntent());
		((RadioButton) config.findViewById(R.id.rb_mono)).setChecked(true);
		SendActivity mono = open(SendActivity.class, send(config, R.id.btn_sendNowPerson));
		View screen = mono.findViewById(R.id.tv_sendHead).getRootView();
		until(() -> screen.getBackground() instanceof ColorDrawable);
		assertEquals(View.GONE, mono.findViewById(R.id.tv_clock).getVisibility());
		cancel(mono);

		config = open(SendConfigActivity.class, config.getIntent()); // one colour at a time, a short run to its end
		((RadioButton) config.findViewById(R.id.rb_mono)).setChecked(true);
		SendActivity ended = open(SendActivity.class, send(config, R.id.btn_sendNowPerson).putExtra("duration", 1));
		until(() -> ended.findViewById(R.id.btn_done).getVisibility() == View.VISIBLE);
		((View) ended.findViewById(R.id.tv_sendUserData).getParent()).performClick(); // a tap shows the headers again
		assertEquals(View.VISIBLE, ended.findViewById(R.id.tv_clock).getVisibility());
	}

	/** D1 from a test's results: remembered in a checklist and sent full screen, on a small display whose send options allow it. */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestFlows.JpegCamera.class)
	public void d1_fullScreenFromATestsResults() throws Exception {
		MainActivity main = TestFlows.main();
		pay();
		IO_Util.saveConfig(main); // the rules read, kept
		IO_Util.loadConfig(main); // the paid modules bring the send options of "conf"
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d0c4b3a29f817"); // a device ID (Robolectric has none)
		Config.calibration = new CalibrationData(DataUtility.getDeviceID(app), 53 * 71, (short) 100); // calibrated earlier (D7)
		TestActivity t = TestFlows.test(main, R.id.btn_selftest);
		TestFlows.choose(t, 0);
		click(t, R.id.btn_DBs_selected);
		TestFlows.photo(t);
		ListView results = t.findViewById(R.id.lv_results);
		TestFlows.tick(results, 0);
		shadowOf(t).clearNextStartedActivities();
		results.findViewById(R.id.btn_send).performClick();
		TestFlows.pickList(0); // remembered in list 1, which opens
		CheckListActivity checklist = follow(t, CheckListActivity.class);
		click(checklist, R.id.btn_DBs_selected);
		SendConfigActivity config = follow(checklist, SendConfigActivity.class);
		assertTrue(config.findViewById(R.id.rb_fullscreen).isEnabled());
		((RadioButton) config.findViewById(R.id.rb_fullscreen)).setChecked(true);
		Intent go = send(config, R.id.btn_sendNowPerson);
		assertEquals(SendMode.FULL, go.getSerializableExtra("sendMode"));
		SendData data = (SendData) go.getSerializableExtra("send_data");
		SendActivity full = open(SendActivity.class, go);
		ViewGroup boxes = full.findViewById(R.id.gl_send);
		until(() -> boxes.getChildCount() > 0);
		assertEquals(1, boxes.getChildCount());
		List<Integer> f = frame(full);
		assertEquals(53 * 71, f.size()); // one cell a colour, the whole screen
		assertEquals(List.of(data.preColors[0], data.sendColors[0]), List.of(f.get(0), f.get(data.preColors.length)));
		cancel(full);
	}

	/** D2: send to an object lying on the display; not offered while repeating. */
	@Test
	public void d2_sendToAnObject() throws Exception {
		SendConfigActivity config = sendSettings();
		((RadioButton) config.findViewById(R.id.rb_repeat)).setChecked(true); // mistake: repeating
		assertFalse(config.findViewById(R.id.btn_sendNowObject).isEnabled());
		((RadioButton) config.findViewById(R.id.rb_now)).setChecked(true);
		SendActivity object = open(SendActivity.class, send(config, R.id.btn_sendNowObject));
		until(() -> ((ViewGroup) object.findViewById(R.id.gl_send)).getChildCount() > 0);
		assertEquals(config.getString(R.string.sendToObject), text(object, R.id.tv_sendHead));
		assertEquals(config.getString(R.string.put_object_on_display), text(object, R.id.tv_sendUserData));
		cancel(object);
	}

	/** D3: breaks as the server defines them for the chosen duration (30 min: 600 s on, 60 s off). */
	@Test
	public void d3_sendWithBreaks() throws Exception {
		SendConfigActivity config = sendSettings();
		Spinner duration = config.findViewById(R.id.sel_duration);
		assertFalse(config.findViewById(R.id.cb_useInterruption).isEnabled()); // 5 min: no breaks defined
		duration.setSelection(4); // 30 min
		idle();
		((CheckBox) config.findViewById(R.id.cb_useInterruption)).setChecked(true);
		SendData data = (SendData) send(config, R.id.btn_sendNowPerson).getSerializableExtra("send_data");
		assertArrayEquals(new int[]{1800, 600_000, 60_000}, data.interrupt);
	}

	/** D4: radios off while sending; mobile data on is warned about. */
	@Test
	public void d4_airplaneBox() throws Exception {
		SendConfigActivity config = sendSettings();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
		BluetoothAdapter.getDefaultAdapter().enable();
		((CheckBox) config.findViewById(R.id.cb_airplane_mode)).setChecked(true);
		assertEquals(config.getString(R.string.warning_mobile_data), toast()); // mistake: mobile data still on
		SendActivity send = open(SendActivity.class, send(config, R.id.btn_sendNowPerson));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		Intent panel = shadowOf(send).getNextStartedActivity();
		if (panel == null)
			panel = shadowOf(send).getNextStartedActivityForResult().intent;
		assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, panel.getAction());
		cancel(send);
	}

	/** D5: a repeated overnight schedule is saved to the person's jobs file and the alarm set. */
	@Test
	public void d5_repeatedSchedule() throws Exception {
		SendConfigActivity config = sendSettings();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		ShadowSettings.setCanDrawOverlays(true);
		((RadioButton) config.findViewById(R.id.rb_repeat)).setChecked(true);
		((EditText) config.findViewById(R.id.et_repeat)).setText("2");
		((Spinner) config.findViewById(R.id.select_repeat)).setSelection(1); // weeks
		((EditText) config.findViewById(R.id.et_repeat_for)).setText("1");
		((Spinner) config.findViewById(R.id.select_repeat_for)).setSelection(1);
		click(config, R.id.btn_sendNowPerson); // mistake: every 2 weeks for 1 week
		until(() -> config.getString(R.string.illegal_repetition).equals(toast()));
		assertEquals(config.getString(R.string.illegal_repetition), toast());
		((EditText) config.findViewById(R.id.et_repeat)).setText("1");
		((EditText) config.findViewById(R.id.et_repeat_for)).setText("2");
		click(config, R.id.btn_sendNowPerson);
		until(() -> dialog() != null && config.getString(R.string.users_success).equals(message()));
		JSONObject job = jobs(1).getJSONObject(0);
		assertEquals(2, job.getJSONArray("jobs").length());
		assertEquals(7 * 86400, job.getJSONArray("jobs").getJSONObject(1).getLong("t") - job.getLong("start"));
		assertEquals(0, job.getLong("start") % 3600);
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, Config.startNight.getHour());
		at.set(Calendar.MINUTE, Config.startNight.getMinute());
		assertEquals(at.getTimeInMillis() / 60000 % 1440, alarm(config).triggerAtTime / 60000 % 1440);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(config.isFinishing());
	}

	/** D7: full-screen sending is calibrated first (8 s of frames counted). */
	@Test
	public void d7_calibration() throws Exception {
		SendConfigActivity config = sendSettings();
		assertEquals(config.getString(R.string.calibration_notice), message());
		shadowOf(config).clearNextStartedActivities();
		press(DialogInterface.BUTTON_NEGATIVE); // mistake: not now
		assertNull(shadowOf(config).peekNextStartedActivity());
		((RadioButton) config.findViewById(R.id.rb_fullscreen)).setChecked(true);
		click(config, R.id.btn_sendNowPerson);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent calibrate = shadowOf(config).getNextStartedActivity();
		assertEquals(SendMode.CALIBRATE, calibrate.getSerializableExtra("sendMode"));
		SendActivity run = open(SendActivity.class, calibrate);
		until(() -> ((ViewGroup) run.findViewById(R.id.gl_send)).getChildCount() > 0);
		View full = ((ViewGroup) run.findViewById(R.id.gl_send)).getChildAt(0);
		assertTrue(full.getMeasuredWidth() <= 1080 && full.getMeasuredHeight() <= 1920); // the box fits the display
		Canvas display = new Canvas();
		for (long end = System.currentTimeMillis() + 9000; System.currentTimeMillis() < end && !run.isFinishing(); ) {
			full.draw(display);
			ShadowLooper.idleMainLooper();
		}
		until(run::isFinishing);
		assertTrue(Config.calibration.getCycles() > 0);
		assertTrue(FS_Utility.fileGetContent("config", app, true).contains("calibFull"));
	}

	static void night(Time start, Time end) throws Exception {
		Config.startNight = start;
		Config.endNight = end;
		IO_Util.saveConfig(app);
	}

	/** The next alarm the given screen (or the app) has set. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Context ctx) {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** D6: the alarm starts the night run of all users' due jobs; one person skipped, the info shown, the rest cancelled. */
	@Test
	public void d6_nightRunOfAllUsers() throws Exception {
		pay();
		long now = System.currentTimeMillis(), day = midnight(now - 3600_000);
		night(new Time(new java.util.Date(now - 3600_000)), new Time(new java.util.Date(now + 7200_000)));
		jobs(1, job(day, 0.05f, 0));
		jobs(2, job(day, 0.05f, 0));
		FS_Utility.filePutContentExternal("[{damaged", "7_jobs.json", false, app); // mistake: a damaged job file is passed over
		new Receiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		alarm(app).operation.send();
		idle();
		// no overlay permission: a full-screen notification starts the run
		Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		SendActivity run = open(SendActivity.class, shadowOf(note.fullScreenIntent).getSavedIntent());
		until(() -> !text(run, R.id.tv_sendUserData).isEmpty());
		String first = text(run, R.id.tv_sendUserData);
		assertEquals(5, state(first.startsWith("Anna") ? 1 : 2, 0));
		run.onBackPressed();
		press(DialogInterface.BUTTON_NEUTRAL); // skip this person
		((ViewGroup) run.findViewById(R.id.gl_send)).getChildAt(0).draw(new Canvas()); // the post colours: the boxes go, the next person loads
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(run); // the screen left and back meanwhile
		TestFlows.back(run);
		until(() -> !text(run, R.id.tv_sendUserData).equals(first));
		String second = text(run, R.id.tv_sendUserData);
		assertFalse(first.equals(second));
		assertEquals(4, state(first.startsWith("Anna") ? 1 : 2, 0));
		click(run, R.id.btn_info);
		assertTrue(message().contains("Heart(D6)"));
		run.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE); // cancel all
		assertTrue(run.isFinishing());
		assertEquals(4, state(second.startsWith("Anna") ? 1 : 2, 0));
	}

	/** D11: the planned repetitions of a user: skip one, details, cancel the rest. */
	@Test
	public void d11_plannedRepetitions() throws Exception {
		pay();
		jobs(1, job(midnight(System.currentTimeMillis()) + 86400, 30, 1, 0, 1, 0));
		SendLogActivity log = open(SendLogActivity.class, new Intent());
		idle();
		ListView reps = log.findViewById(R.id.lv_repetitions);
		assertEquals(4, reps.getCount());
		click(log, R.id.btn_skip); // mistake: nothing chosen
		assertEquals(log.getString(R.string.please_pick_one_item), toast());
		((CheckBox) reps.getChildAt(1).findViewById(R.id.cb_repetition)).setChecked(true);
		((CheckBox) reps.getChildAt(2).findViewById(R.id.cb_repetition)).setChecked(true); // mistake: a done one with it
		click(log, R.id.btn_skip);
		assertEquals(log.getString(R.string.job_already_done), toast());
		assertEquals(3, state(1, 1));
		click(log, R.id.btn_show);
		assertTrue(message().contains("30") && message().contains("Heart(D6)"));
		click(log, R.id.btn_cancel);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[1, 3, 1, 2]", "[" + state(1, 0) + ", " + state(1, 1) + ", " + state(1, 2) + ", " + state(1, 3) + "]");
		assertTrue(((ListView) log.findViewById(R.id.lv_jobs)).getAdapter().getItem(0).toString().endsWith("(x)"));

		jobs(2, new Object[0]); // a person whose jobs are all gone
		DataSingleton.get().currentUser = ben;
		SendLogActivity none = open(SendLogActivity.class, new Intent());
		idle();
		assertEquals(0, ((ListView) none.findViewById(R.id.lv_jobs)).getCount());
		assertFalse(none.findViewById(R.id.btn_show).isEnabled());
	}

	/** U15: the night window of Settings re-arms the alarm; after boot and after an update the Receiver acts. */
	@Test
	public void u15_nightWindowArmsTheAlarm() throws Exception {
		pay();
		night(new Time(22, 0), new Time(6, 0));
		jobs(1, job(midnight(System.currentTimeMillis()) + 86400, 30, 0));
		SettingsActivity settings = open(SettingsActivity.class, new Intent());
		TimePicker from = settings.findViewById(R.id.tp_start), to = settings.findViewById(R.id.tp_end);
		from.setHour(6);
		from.setMinute(0);
		click(settings, R.id.btn_ok); // mistake: start equal to end
		assertEquals(settings.getString(R.string.start_end_equal), message());
		Time start = new Time(new java.util.Date(System.currentTimeMillis() + 7200_000));
		from.setHour(start.getHour());
		from.setMinute(start.getMinute());
		to.setHour(start.getHour() == 5 ? 7 : 5);
		click(settings, R.id.btn_ok);
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, start.getHour());
		at.set(Calendar.MINUTE, start.getMinute());
		assertEquals(at.getTimeInMillis() / 60000, alarm(settings).triggerAtTime / 60000);
		assertEquals(app.getPackageName() + ".NOTIFY_SENDJOB", shadowOf(alarm(settings).operation).getSavedIntent().getAction());

		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(app).operation);
		assertNull(alarm(app));
		new Receiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(at.getTimeInMillis() / 60000, alarm(app).triggerAtTime / 60000);
		new Receiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- rules

	/** The colour reel: pre colours once, send colours from the object offset and wrapping, post colours at the end. */
	@Test
	public void colourFramesAndBreaks() throws Exception {
		SendData data = new SendData();
		data.preColors = new int[]{1, 2};
		data.sendColors = new int[3000];
		for (int i = 0; i < data.sendColors.length; i++)
			data.sendColors[i] = 1000 + i;
		data.postColors = new int[]{7, 8, 9};
		data.sendOffset = 5;
		data.interrupt = new int[]{60, 1500, 1500};
		SendActivity a = open(SendActivity.class, new Intent().putExtra("duration", 5).putExtra("send_data", data)
				.putExtra("sendMode", SendMode.BOX).putExtra("target", R.id.btn_sendNowObject));
		until(() -> ((android.view.ViewGroup) a.findViewById(R.id.gl_send)).getChildCount() > 0);
		List<Integer> f = frame(a);
		assertEquals(34 * 34, f.size());
		assertEquals(List.of(1, 2, 1005, 1006), f.subList(0, 4));
		assertEquals(1005 + 1156 - 2, (int) frame(a).get(0));
		f = frame(a); // passes the end of the send colours: back to the first send colour, pre colours only once
		assertTrue(f.contains(1005) && !f.contains(1) && !f.contains(7));
		sleep(1600);
		frame(a); // the break after 1.5 s: the clock stops
		sleep(500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(text(a, R.id.tv_clock).endsWith(" ||"));
		sleep(6000);
		idle();
		f = new java.util.ArrayList<>();
		for (int i = 0; i < 4 && a.findViewById(R.id.gl_send).getVisibility() == View.VISIBLE; i++)
			f.addAll(frame(a)); // time is up: on through the post colours, then done
		assertEquals(List.of(7, 8, 9), f.subList(f.size() - 3, f.size()));
		assertEquals(View.GONE, a.findViewById(R.id.gl_send).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_done).getVisibility());
	}

	/** Repetition dates: full hour, one run per interval within the span. */
	@Test
	public void repetitionDates() {
		Result[] res = {};
		long day = 86400_000L, start = midnight(System.currentTimeMillis() + day) * 1000 + 1800_000;
		RepetitionJob weekly = new RepetitionJob(start, 30, 7 * day, (byte) 14, new int[0], new int[0], new int[0], res, SendMode.BOX);
		assertEquals(2, weekly.getTimes().length);
		assertEquals(start / 1000 - 1800 + 7 * 86400, weekly.getTimes()[1]);
		assertEquals(4, new RepetitionJob(start, 30, 2 * day, (byte) 7, new int[0], new int[0], new int[0], res, SendMode.BOX).getJobs().length);
		assertEquals(7, new RepetitionJob(start, 30, day, (byte) 7, new int[0], new int[0], new int[0], res, SendMode.BOX).getJobs().length);
	}

	/** The night window: over midnight it is the sum of both parts; a passed start is armed for tomorrow from the send screens only. */
	@Test
	public void nightWindow() throws Exception {
		night(new Time(22, 0), new Time(6, 0));
		assertEquals(480, CalendarAdapter.calcMinutesPerDay());
		night(new Time(0, 0), new Time(0, 1));
		SendActivity send = open(SendActivity.class, new Intent().putExtra("duration", 300).putExtra("sendMode", SendMode.BOX));
		Receiver.activateSchedule(send);
		assertEquals(midnight(System.currentTimeMillis()) * 1000 + 86400_000, alarm(send).triggerAtTime / 1000 * 1000);
		SettingsActivity settings = open(SettingsActivity.class, new Intent());
		Receiver.activateSchedule(settings);
		assertEquals(midnight(System.currentTimeMillis()) * 1000, alarm(settings).triggerAtTime / 1000 * 1000);
	}

	static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
	}
}
