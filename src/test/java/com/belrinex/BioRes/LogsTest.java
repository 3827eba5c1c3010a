/*
 * Exercises the log screens under Robolectric by writing log files in both formats the app reads:
 * one test object per line, or a JSON array of visits that each hold tests. It then logs in, picks
 * user `EVA` and reads the file back after UI actions. The job tests walk the simple and extended
 * logs, graphs, biorhythm, the storage screen and mail intents. The rule tests pin down visit
 * grouping, PDF filtering, biorhythm values per graph type and graph series order. State is shared
 * through `DataSingleton`, `Config`, `Modules` and files in the app's internal and external
 * directories.
 */
package com.belrinex.BioRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.activity.BiorhythmActivity;
import com.belrinex.BioRes.activity.ExtendedLogviewActivity;
import com.belrinex.BioRes.activity.EmailActivity;
import com.belrinex.BioRes.activity.GraphActivity;
import com.belrinex.BioRes.activity.LogviewActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.ManageFilesActivity;
import com.belrinex.BioRes.activity.WebViewActivity;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.GraphType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FileProvider;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.Series;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1-L6: the test logs, graphs, storage screen and e-mail; then the rules they rest on. */
public class LogsTest extends AppTest {

	/**
	 * Separates the lines of a simple log, where each line holds one test object.
	 */
	static final String NL = System.getProperty("line.separator");
	/**
	 * `NOW` and `H` are in seconds, so 24 * H is a day; values in milliseconds are built by
	 * multiplying by 1000.
	 */
	static final long NOW = System.currentTimeMillis() / 1000, H = 3600;

	/** A result of a logged test, as LogResult writes it. */
	static JSONObject res(int db, int id, String title, double percent) throws Exception {
		// `percent` becomes a graph y value, for example 40 → 40.0 in l3.
		return new JSONObject().put("db", db).put("id", id).put("title", title).put("percent", percent);
	}

	/** A logged test, as TestActivity writes it (time in seconds). */
	static JSONObject test(long time, String dbs, JSONObject... res) throws Exception {
		// `DBs` and `db_IDs` get the same string; `time` stays in seconds.
		return new JSONObject().put("time", time).put("text", "").put("v", 3).put("DBs", dbs).put("db_IDs", dbs)
				.put("res", new JSONArray(res));
	}

	/** A visit of the extended log, as ExtendedLogEntry writes it. */
	static JSONObject visit(JSONObject... tests) throws Exception {
		// The visit date is in milliseconds, 3 minutes before its first test: for a test at t s it
		// is t·1000 − 180000, the same offset the grouping rule checks.
		return new JSONObject().put("date", tests[0].getLong("time") * 1000 - 180000).put("tests", new JSONArray(tests))
				.put("comment_text", "").put("comment_type", 0);
	}

	static void writeLog(int user, String content) throws Exception {
		// Writes the whole log at the file name the app derives from the user id.
		FS_Utility.filePutContentExternal(content, IO_Util.generateLogFilename(user), false, RuntimeEnvironment.getApplication());
	}

	static String readLog(int user) throws Exception {
		return FS_Utility.fileGetContentExternal(IO_Util.generateLogFilename(user), RuntimeEnvironment.getApplication());
	}

	static User user(int id, long birthday) {
		User u = new User(id, User.Type.HUMAN, "Eva", "Test");
		u.setBirthday(birthday);
		// Also sets the current user, so screens built directly with Robolectric read this user.
		return DataSingleton.get().currentUser = u;
	}

	static List<DataPoint> points(Series<?> s) {
		List<DataPoint> out = new ArrayList<>();
		// An unbounded range returns every point of the series.
		for (Iterator<?> it = s.getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY); it.hasNext(); )
			out.add((DataPoint) it.next());
		return out;
	}

	static final int EVA = 7;

	/** Logs in from the launcher and picks Eva (born 30 days ago), kept in the users file as the app keeps it. */
	static MainActivity main() throws Exception {
		User eva = new User(EVA, User.Type.HUMAN, "Eva", "Test");
		eva.setBirthday((NOW - 30 * 24 * H) * 1000);
		// The user is saved before login so that the people list can show it.
		IO_Util.saveUsers(new User[]{eva}, RuntimeEnvironment.getApplication());
		Activity selection = login();
		ListView people = selection.findViewById(R.id.lv_people);
		// Skips the header rows to click the first person.
		shadowOf(people).performItemClick(people.getHeaderViewsCount());
		return next(selection, MainActivity.class);
	}

	static <T extends Activity> T menu(Activity a, int item, Class<T> screen) {
		shadowOf(a).clickMenuItem(item);
		return next(a, screen);
	}

	static void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** The "+" of the first result: its details from the server (task 10), then the checklist chooser. */
	static void plus(Activity log) {
		ViewGroup grid = log.findViewById(R.id.gl_results);
		// Clicks every grid child with id -1 (`View.NO_ID`); these are the "+" cells.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i).getId() == -1)
				grid.getChildAt(i).performClick();
		idle();
	}

	/** Picks the first checklist in the app's checklist chooser. */
	static void firstChecklist() {
		// The chooser's list is the first child of the dialog content view.
		ListView lists = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(lists).performItemClick(0);
	}

	// ---- jobs

	/** L1: browse the simple log, add a result to a checklist (task 10; twice is refused), buy a result, delete an entry. */
	@Test
	public void l1_simpleLog() throws Exception {
		// The newer entry, 24 h old, is shown first, and only it has `ID` 1234, which the buy URL
		// must carry.
		writeLog(EVA, test(NOW - 48 * H, "1001", res(1001, 100101, "Heart", 50)) + NL
				+ test(NOW - 24 * H, "1002", res(1002, 100201, "Vitamin A", 30)).put("ID", 1234) + NL);
		MainActivity main = main();
		click(main, R.id.btn_testLog);
		LogviewActivity log = next(main, LogviewActivity.class);
		assertTrue(texts(log.findViewById(R.id.gl_results)).get(1).startsWith("Vitamin A"));
		plus(log);
		firstChecklist();
		assertEquals("1 " + log.getString(R.string.entries_remembered), ShadowToast.getTextOfLatestToast());
		plus(log);
		firstChecklist();
		// Adding the same result a second time gives the "already remembered" toast.
		assertEquals("1 " + log.getString(R.string.entries_already_remembered), ShadowToast.getTextOfLatestToast());

		click(log, R.id.btn_buyResult);
		WebViewActivity buy = next(log, WebViewActivity.class);
		assertTrue(WebTest.url(buy).contains("topic=btn_buyResult&id=1234"));
		assertTrue(WebTest.page(buy).contains("btn_buyResult"));

		click(log, R.id.btn_next);
		// `btn_next` moves to the older entry.
		assertTrue(texts(log.findViewById(R.id.gl_results)).get(1).startsWith("Heart"));
		click(log, R.id.btn_deleteLog);
		// The neutral button deletes the shown "Heart" test, leaving one line.
		dialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, IO_Util.decodeLog(readLog(EVA)).length());
		assertTrue(readLog(EVA).contains("Vitamin A"));
		// A new test is appended to the remaining entry, giving 2.
		IO_Util.makeLogEntry(test(NOW, "1001", res(1001, 100101, "Heart", 50)), log); // the next test
		assertEquals(2, IO_Util.decodeLog(readLog(EVA)).length());
	}

	/** L2: the extended log: comment and tags (a comment needs a tag), exclude a test, visit PDF (task 15), open, e-mail, delete. */
	@Test
	public void l2_extendedLog() throws Exception {
		JSONObject heart = test(NOW - 20 * 60, "1001", res(1001, 100101, "Heart", 50));
		JSONObject vitamin = test(NOW - 10 * 60, "1002", res(1002, 100201, "Vitamin A", 30));
		// Two visits: one 72 h old, and one holding tests 20 and 10 minutes old, of which the
		// newer is shown.
		writeLog(EVA, new JSONArray().put(visit(test(NOW - 72 * H, "1001", res(1001, 100102, "Liver", 40))))
				.put(visit(heart, vitamin)).toString());
		MainActivity main = main();
		// Activated before the log button is pressed, which then leads to the extended log.
		Modules.clientManagement.expiration_date = NOW + 90 * 24 * H;
		Modules.clientManagement.setActivated(true);
		click(main, R.id.btn_testLog);
		ExtendedLogviewActivity log = next(main, ExtendedLogviewActivity.class);
		assertEquals(2, ((ListView) log.findViewById(R.id.lv_visits)).getCount());

		((EditText) log.findViewById(R.id.et_comment)).setText("Feels better");
		// A comment without a tag is refused; after the test tag is ticked it saves, and
		// `comment_type` becomes 1.
		click(log, R.id.btn_saveLog);
		assertEquals(log.getString(R.string.error_no_tag), ShadowToast.getTextOfLatestToast());
		click(log, R.id.cb_tag_test);
		click(log, R.id.btn_saveLog);
		assertEquals(1, new JSONArray(readLog(EVA)).getJSONObject(1).getInt("comment_type"));

		// The toggle excludes only the shown test, so the PDF has "Heart" and the comment but no
		// "Vitamin A".
		click(log, R.id.tb_pdf); // the shown (newest) test is left out of the PDF
		click(log, R.id.btn_pdf);
		idle();
		File pdf = IO_Util.getPDF(EVA, new JSONArray(readLog(EVA)).getJSONObject(1).getLong("date"), log);
		// ISO-8859-1 maps each byte to one character, so the raw PDF can be searched as text.
		String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		assertTrue(text.startsWith("%PDF") && text.contains("Heart") && text.contains("Feels better") && !text.contains("Vitamin A"));

		// Opening and mailing must both use this FileProvider URI of the generated PDF.
		Uri uri = FileProvider.getUriForFile(log, log.getString(R.string.fileprovider), pdf);
		click(log, R.id.btn_open_pdf);
		Intent view = shadowOf(log).getNextStartedActivity();
		assertEquals(uri, view.getData());
		assertEquals("application/pdf", view.getType());
		click(log, R.id.btn_send_pdf);
		EmailActivity mail = next(log, EmailActivity.class);
		Intent send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		// `EmailActivity` finishes once it has handed the chooser on.
		assertTrue(mail.isFinishing());
		click(log, R.id.btn_delete_pdf);
		assertFalse(pdf.exists());

		click(log, R.id.btn_deleteLog);
		// Deleting the shown test leaves one test in the newer visit.
		dialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, new JSONArray(readLog(EVA)).getJSONObject(1).getJSONArray("tests").length());
		ListView visits = log.findViewById(R.id.lv_visits);
		// A long press on visit row 1, then confirming, removes that whole visit.
		visits.getOnItemLongClickListener().onItemLongClick(visits, visits.getChildAt(1), 1, 1);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, new JSONArray(readLog(EVA)).length());
	}

	/** L3: the graph from the menu after batch tests; "Basic check"'s Organs has a constant result count. */
	@Test
	public void l3_graph() throws Exception {
		MainActivity main = main();
		// Written after `main()` and before the graph is opened, so the graph reads these two
		// visits.
		writeLog(EVA, new JSONArray().put(visit(test(NOW - 48 * H, "1001", res(1001, 100101, "Heart", 40))))
				.put(visit(test(NOW - 24 * H, "1001", res(1001, 100101, "Heart", 50)))).toString());
		GraphActivity graph = menu(main, R.id.action_graph, GraphActivity.class);
		// Item 0 of the batch chooser; Heart's percent across the two visits gives [40, 50].
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Basic check
		assertEquals("[40.0, 50.0]", ys(((GraphView) graph.findViewById(R.id.graph)).getSeries().get(0)));
		assertTrue(restored(graph).isFinishing());
	}

	/** L4: Eva's biorhythm month by month; paging back stops near her birthday. */
	@Test
	public void l4_biorhythm() throws Exception {
		Config.graphType = GraphType.WAVE_NEGATIV; // as chosen in Settings
		BiorhythmActivity bio = menu(main(), R.id.action_biorhythm, BiorhythmActivity.class);
		GraphView graph = bio.findViewById(R.id.graph);
		// Same first values that the rule test expects for `WAVE_NEGATIV` 30 days after birth.
		assertEquals("[7.0, 2.0, -14.0]", firstYs(graph));
		click(bio, R.id.btn_next);
		assertEquals(3, graph.getSeries().size());
		click(bio, R.id.btn_prev);
		assertEquals("[7.0, 2.0, -14.0]", firstYs(graph));
		click(bio, R.id.btn_prev);
		// Two pages back reaches the birthday, so paging further back is disabled.
		assertFalse(bio.findViewById(R.id.btn_prev).isEnabled());
		List<DataPoint> past = points(graph.getSeries().get(0)); // every day up to the next page's first
		// The last point of the earlier page is one day (86,400,000 ms) before that page's maximum
		// x, so pages do not overlap.
		assertEquals(graph.getViewport().getMaxX(false) - 24 * H * 1000, past.get(past.size() - 1).getX(), 0);
		assertTrue(restored(bio).isFinishing());
	}

	static String firstYs(GraphView graph) {
		List<Double> out = new ArrayList<>();
		for (Series<?> s : graph.getSeries())
			out.add(points(s).get(0).getY());
		return out.toString();
	}

	/** L5: storage sizes, delete checklists and internal junk (a photo with content is not junk). */
	@Test
	public void l5_storage() throws Exception {
		MainActivity main = main();
		// A 9000-byte checklist, an empty photo, a 10-byte photo and an empty directory beside the
		// files directory.
		File files = main.getFilesDir(), ext = FS_Utility.getExternalDir(main);
		Files.write(new File(files, EVA + "_checklist").toPath(), new byte[9000]);
		File empty = new File(ext, "1.jpg"), photo = new File(ext, "2.jpg"), junk = new File(files.getParentFile(), "app_junk");
		empty.createNewFile();
		Files.write(photo.toPath(), new byte[10]);
		junk.mkdir();
		ManageFilesActivity storage = menu(main, R.id.action_files, ManageFilesActivity.class);
		String size = ((TextView) storage.findViewById(R.id.tv_total_size)).getText().toString();
		// Only the checklist goes; the users file stays and the size label changes.
		click(storage, R.id.btn_delete_checklists);
		assertFalse(new File(files, EVA + "_checklist").exists());
		assertTrue(new File(files, "users").exists());
		assertNotEquals(size, ((TextView) storage.findViewById(R.id.tv_total_size)).getText().toString());
		// Junk removes the empty photo and the directory but keeps the photo with content.
		click(storage, R.id.btn_delete_internal_junk);
		assertFalse(empty.exists() || junk.exists());
		assertTrue(photo.exists());
	}

	/** L6: share the app and send feedback by mail; not when offline. */
	@Test
	public void l6_shareAndFeedback() throws Exception {
		MainActivity main = main();
		click(main, R.id.btn_share);
		Intent share = mail(next(main, EmailActivity.class));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("I use BioRes."));
		click(main, R.id.btn_feedback);
		Intent feedback = mail(next(main, EmailActivity.class));
		assertEquals(main.getString(R.string.feedback_address), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// With `Config.offline` set, sharing gives a toast instead of mail.
		Config.offline = true;
		click(main, R.id.btn_share);
		assertEquals(main.getString(R.string.not_when_offline), ShadowToast.getTextOfLatestToast());
	}

	/** The mail EmailActivity hands on to the platform. */
	static Intent mail(EmailActivity a) {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// `EmailActivity` wraps an `ACTION_SEND` intent in a chooser; the inner intent is
		// returned.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	// ---- rules

	@Test
	public void simpleLogIsGroupedIntoVisitsByTwoHourGaps() throws Exception {
		user(7, 0);
		long t = NOW - 20 * H;
		JSONObject r = res(1001, 100101, "Heart", 50);
		// Gaps of 90, 90 and 120 min + 1 s: the last one is 1 s over two hours, so visits hold 3
		// tests and 1 test.
		writeLog(7, test(t, "1001", r) + NL + test(t + 90 * 60, "1001", r) + NL + test(t + 180 * 60, "1001", r) + NL
				+ test(t + 300 * 60 + 1, "1001", r) + NL);
		// Opening the extended log rewrites the line log as a JSON array of visits, which is read
		// back below.
		ExtendedLogviewActivity a = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		JSONArray visits = new JSONArray(readLog(7));
		assertEquals(2, visits.length());
		assertEquals(3, visits.getJSONObject(0).getJSONArray("tests").length());
		// The first visit's date is 3 minutes before its first test, in milliseconds.
		assertEquals(t * 1000 - 180000, visits.getJSONObject(0).getLong("date"));
		assertEquals(2, ((ListView) a.findViewById(R.id.lv_visits)).getAdapter().getCount());
	}

	@Test
	public void filteredLogJsonLeavesOutExcludedTestsAndResults() throws Exception {
		// The excluded result "Liver" and the excluded second test are both dropped from the
		// filtered JSON.
		JSONObject kept = test(NOW, "1001", res(1001, 100101, "Heart", 50), res(1001, 100102, "Liver", 40).put("ex", 1));
		ExtendedLogEntry entry = new ExtendedLogEntry(visit(kept, test(NOW + 60, "1002", res(1002, 100201, "A", 30)).put("ex", 1)));
		JSONArray tests = entry.toFilteredJSON().getJSONArray("tests");
		assertEquals(1, tests.length());
		assertEquals("[\"Heart\"]", titles(tests.getJSONObject(0).getJSONArray("res")));
		// the log itself keeps what the PDF leaves out
		assertEquals(2, entry.getTests().getJSONObject(0).getJSONArray("res").length());
	}

	static String titles(JSONArray res) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < res.length(); i++)
			out.put(res.getJSONObject(i).getString("title"));
		return out.toString();
	}

	@Test
	public void biorhythmValuesPerGraphType() {
		// born 30 days ago: day 30 of the cycles of 23, 28 and 33 days
		user(7, (NOW - 30 * 24 * H) * 1000);
		// Each row holds the first y value of the three series for one graph type; with `CALENDAR`
		// they are the day within each cycle: 30 mod 23 = 7, 30 mod 28 = 2, 30 mod 33 = 30.
		int[][] expected = {{7, 2, 30}, {7, 2, 4}, {7, 2, -14}};
		GraphType[] types = {GraphType.CALENDAR, GraphType.WAVE_POSITIVE, GraphType.WAVE_NEGATIV};
		for (int t = 0; t < types.length; t++) {
			Config.graphType = types[t];
			GraphView graph = Robolectric.buildActivity(BiorhythmActivity.class).setup().get().findViewById(R.id.graph);
			for (int s = 0; s < 3; s++)
				assertEquals(expected[t][s], points(graph.getSeries().get(s)).get(0).getY(), 0);
			// The lowest y shown is −17 for all three types.
			assertEquals(-17, graph.getViewport().getMinY(false), 0);
		}
		Config.graphType = GraphType.SINUS;
		GraphView graph = Robolectric.buildActivity(BiorhythmActivity.class).setup().get().findViewById(R.id.graph);
		// 2π·30/23 ≈ 8.196 rad, whose sine is ≈ 0.942, so the truncated value is 94.
		assertEquals((int) (100 * Math.sin(2 * Math.PI * 30 / 23)), points(graph.getSeries().get(0)).get(0).getY(), 0);
		// About one point per day of the month, within ±3.
		assertEquals(31, points(graph.getSeries().get(0)).size(), 3);
	}

	@Test
	public void graphHasOneSeriesPerResultOfTheDbInReferenceOrder() throws Exception {
		user(7, 0);
		// org.json accepts single-quoted keys and values, so this template builds both DB
		// descriptions.
		String db = "{'title':'%s','description':'','multiple':'1','test':'21','send':'1','credits':0,'sort':'percent','nopercent':0,'results':3,'id':%d}";
		DataSingleton.get().setDBs(new DB[]{new DB(new JSONObject(String.format(db, "Organs", 1001))),
				new DB(new JSONObject(String.format(db, "Vitamins", 1002)))});
		DataSingleton.get().batches = new BatchTest[]{new BatchTest(new JSONObject("{'name':'Basic','idlist':[1001,1002]}"))};
		JSONObject heart = res(1001, 100101, "Heart", 50), liver = res(1001, 100102, "Liver", 40);
		// "Kidneys" appears only in the oldest visit and gets no series; Heart and Liver each get
		// a point from both visits of DB 1001, with Heart first.
		writeLog(7, new JSONArray().put(visit(test(NOW - 72 * H, "1001", res(1001, 100103, "Kidneys", 90), liver, heart)))
				.put(visit(test(NOW - 48 * H, "1002", res(1002, 100201, "A", 20)))).put(visit(test(NOW - 24 * H, "1001", heart, liver)))
				.toString());
		GraphActivity a = Robolectric.buildActivity(GraphActivity.class).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<Series> series = ((GraphView) a.findViewById(R.id.graph)).getSeries();
		assertEquals(2, series.size());
		assertEquals("Heart", series.get(0).getTitle());
		assertEquals("[50.0, 50.0]", ys(series.get(0)));
		assertEquals("[40.0, 40.0]", ys(series.get(1)));
		// the tab of the other DB shows its own result
		((ViewGroup) a.findViewById(R.id.ll_dbs)).getChildAt(1).performClick();
		assertEquals("A", series.get(0).getTitle());
		assertEquals(1, series.size());
	}

	static String ys(Series<?> s) {
		// Collects each point's y value, in order, as a list string such as "[40.0, 50.0]".
		List<Double> out = new ArrayList<>();
		for (DataPoint p : points(s))
			out.add(p.getY());
		return out.toString();
	}
}
