package com.belrinex.BioRes;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the sending and sound tests: paid modules, people, job files, dialogs and the display pass. */
abstract class SendBase extends AppTest {

	static Application app;
	static User anna, ben;

	@Before
	public void freshApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Config.configLoaded = false;
		Config.startNight = new com.belrinex.BioRes.model.Time(20, 0); // the app's defaults, as on a fresh install
		Config.endNight = new com.belrinex.BioRes.model.Time(6, 0);
		Config.calibration = null;
		com.belrinex.BioRes.Const.backToSelection = false;
		for (Module m : Modules.getModules())
			if (m != null) {
				m.expiration_date = 1;
				m.setActivated(false);
			}
		anna = new User(1, User.Type.HUMAN, "Anna", "Berg");
		ben = new User(2, User.Type.HUMAN, "Ben", "Cole");
		IO_Util.saveUsers(new User[]{anna, ben}, app);
		DataSingleton.get().currentUser = anna;
	}

	private static final List<org.robolectric.android.controller.ActivityController<?>> screens = new ArrayList<>();

	/** Runs a screen; it is closed after the test, so its countdown frees the app's task queue. */
	static <T extends android.app.Activity> T open(Class<T> cls, android.content.Intent intent) {
		org.robolectric.android.controller.ActivityController<T> c = org.robolectric.Robolectric.buildActivity(cls, intent);
		screens.add(c);
		return c.setup().get();
	}

	/** The next screen the given one started, run by open. */
	static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> cls) {
		android.content.Intent i = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	@org.junit.After
	public void closeScreens() {
		for (org.robolectric.android.controller.ActivityController<?> c : screens)
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		screens.clear();
		idle();
	}

	/** From the launcher: login against the stand-in, the first person chosen, the modules paid; the main menu. */
	static com.belrinex.BioRes.activity.MainActivity main() throws Exception {
		android.app.Activity selection = login();
		shadowOf((android.widget.ListView) selection.findViewById(R.id.lv_people)).performItemClick(1); // 0 is the test object
		idle();
		com.belrinex.BioRes.activity.MainActivity main = follow(selection, com.belrinex.BioRes.activity.MainActivity.class);
		pay();
		IO_Util.loadConfig(main); // the paid modules bring the send options and breaks of "conf"
		return main;
	}

	static final com.belrinex.BioRes.model.Result HEART = new com.belrinex.BioRes.model.Result(1001, 100101, "Heart", "", "", "", "", "", "", true, false, "", null, null, "", "", null, new java.util.Date());
	static final com.belrinex.BioRes.model.Result LIVER = new com.belrinex.BioRes.model.Result(1001, 100102, "Liver", "", "", "", "", "", "", true, false, "D6", null, null, "", "", null, new java.util.Date());

	/** Main menu -> send checklist (rules accepted, list 1 picked) -> checklist -> send settings. */
	static com.belrinex.BioRes.activity.SendConfigActivity sendSettings() throws Exception {
		com.belrinex.BioRes.activity.MainActivity main = main();
		DataSingleton.get().addResult(HEART, (byte) 0); // remembered earlier (T13)
		DataSingleton.get().addResult(LIVER, (byte) 0);
		click(main, R.id.btn_sendCheckList);
		acceptRules(main);
		android.widget.ListView lists = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		shadowOf(lists).performItemClick(0);
		idle();
		com.belrinex.BioRes.activity.CheckListActivity checklist = follow(main, com.belrinex.BioRes.activity.CheckListActivity.class);
		click(checklist, R.id.btn_DBs_selected);
		return follow(checklist, com.belrinex.BioRes.activity.SendConfigActivity.class);
	}

	@SuppressWarnings("unchecked")
	static <T extends android.view.View> T find(android.view.View v, Class<T> cls) {
		if (cls.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (find(((ViewGroup) v).getChildAt(i), cls) != null)
					return find(((ViewGroup) v).getChildAt(i), cls);
		return null;
	}

	/** A send button pressed: the permission (task 9) asked, the screen the settings start. */
	static android.content.Intent send(com.belrinex.BioRes.activity.SendConfigActivity config, int button) {
		shadowOf(config).clearNextStartedActivities();
		click(config, button);
		until(() -> shadowOf(config).peekNextStartedActivity() != null);
		return shadowOf(config).peekNextStartedActivity();
	}

	/** The rules page the screen opened, accepted. */
	static void acceptRules(android.app.Activity from) {
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
		idle();
	}

	static android.net.NetworkInfo online;

	static void network(boolean on) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (!on)
			online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? online : null);
	}

	/** The modules paid, written where the login keeps them ("mods": flat rate for every slot) and set at once. */
	static void pay() throws Exception {
		JSONArray mods = new JSONArray();
		for (Module m : Modules.getModules())
			mods.put(0);
		FS_Utility.filePutContent(mods.toString(), "mods", app);
		for (Module m : Modules.getModules())
			if (m != null) {
				m.expiration_date = 0;
				m.setActivated(true);
			}
	}

	/** A job of the given statuses, one run a day from the given day's midnight (seconds), of the given minutes. */
	static JSONObject job(long day, float minutes, int... states) throws Exception {
		JSONArray runs = new JSONArray();
		for (int i = 0; i < states.length; i++)
			runs.put(new JSONObject().put("x", states[i]).put("t", day + i * 86400L));
		return new JSONObject().put("start", day).put("jobs", runs).put("length", minutes).put("repeat", 1)
				.put("span", states.length).put("colors", new JSONArray("[-65536,-16711936,-16776961,-1]"))
				.put("pre", new JSONArray("[-16777216]")).put("post", new JSONArray("[-256]"))
				.put("res", new JSONArray().put(new JSONObject().put("ID", 100101).put("title", "Heart").put("pot", "D6")));
	}

	static void jobs(int userID, Object... jobs) throws Exception {
		FS_Utility.filePutContentExternal(new JSONArray(jobs).toString(), userID + "_jobs.json", false, app);
	}

	static JSONArray jobs(int userID) throws Exception {
		return new JSONArray(FS_Utility.fileGetContentExternal(userID + "_jobs.json", app));
	}

	static int state(int userID, int run) throws Exception {
		return jobs(userID).getJSONObject(0).getJSONArray("jobs").getJSONObject(run).getInt("x");
	}

	/** Midnight (seconds) of the day the given time falls on. */
	static long midnight(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** Idles the UI thread until the condition holds (at most 15 s). */
	static void until(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 15 && !condition.getAsBoolean(); i++)
			idle();
	}

	static String text(android.app.Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The display pass: draws every colour box of the send screen once; the colours painted, box after box. */
	static List<Integer> frame(SendActivity a) {
		List<Integer> out = new ArrayList<>();
		Canvas display = new Canvas() {
			@Override
			public void drawRect(android.graphics.RectF rect, android.graphics.Paint paint) {
				out.add(paint.getColor());
			}
		};
		ViewGroup grid = a.findViewById(R.id.gl_send);
		for (int i = 0; i < grid.getChildCount(); i++)
			grid.getChildAt(i).draw(display);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return out;
	}
}
