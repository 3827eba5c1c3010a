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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending: jobs D1-D7, D11, U15 and the rules they rest on. */
public class SendingTest extends SendBase {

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
		drawToEnd(run, 10);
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
		jobs(1, job(midnight(System.currentTimeMillis()) + 86400, 30, 1, 0, 0));
		SendLogActivity log = open(SendLogActivity.class, new Intent());
		idle();
		ListView reps = log.findViewById(R.id.lv_repetitions);
		assertEquals(3, reps.getCount());
		click(log, R.id.btn_skip); // mistake: nothing chosen
		assertEquals(log.getString(R.string.please_pick_one_item), toast());
		((CheckBox) reps.getChildAt(1).findViewById(R.id.cb_repetition)).setChecked(true);
		click(log, R.id.btn_skip);
		assertEquals(3, state(1, 1));
		click(log, R.id.btn_show);
		assertTrue(message().contains("30") && message().contains("Heart(D6)"));
		click(log, R.id.btn_cancel);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[1, 3, 2]", "[" + state(1, 0) + ", " + state(1, 1) + ", " + state(1, 2) + "]");
		assertTrue(((ListView) log.findViewById(R.id.lv_jobs)).getAdapter().getItem(0).toString().endsWith("(x)"));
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
