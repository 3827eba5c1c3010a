package com.belrinex.BioRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrinex.BioRes.activity.BiorhythmActivity;
import com.belrinex.BioRes.activity.ExtendedLogviewActivity;
import com.belrinex.BioRes.activity.GraphActivity;
import com.belrinex.BioRes.activity.LogviewActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.WebViewActivity;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.GraphType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1-L6: the test logs, graphs, storage screen and e-mail; then the rules they rest on. */
public class LogsTest extends AppTest {

	static final String NL = System.getProperty("line.separator");
	static final long NOW = System.currentTimeMillis() / 1000, H = 3600;

	/** A result of a logged test, as LogResult writes it. */
	static JSONObject res(int db, int id, String title, double percent) throws Exception {
		return new JSONObject().put("db", db).put("id", id).put("title", title).put("percent", percent);
	}

	/** A logged test, as TestActivity writes it (time in seconds). */
	static JSONObject test(long time, String dbs, JSONObject... res) throws Exception {
		return new JSONObject().put("time", time).put("text", "").put("v", 3).put("DBs", dbs).put("db_IDs", dbs)
				.put("res", new JSONArray(res));
	}

	/** A visit of the extended log, as ExtendedLogEntry writes it. */
	static JSONObject visit(JSONObject... tests) throws Exception {
		return new JSONObject().put("date", tests[0].getLong("time") * 1000 - 180000).put("tests", new JSONArray(tests))
				.put("comment_text", "").put("comment_type", 0);
	}

	static void writeLog(int user, String content) throws Exception {
		FS_Utility.filePutContentExternal(content, IO_Util.generateLogFilename(user), false, RuntimeEnvironment.getApplication());
	}

	static String readLog(int user) throws Exception {
		return FS_Utility.fileGetContentExternal(IO_Util.generateLogFilename(user), RuntimeEnvironment.getApplication());
	}

	static User user(int id, long birthday) {
		User u = new User(id, User.Type.HUMAN, "Eva", "Test");
		u.setBirthday(birthday);
		return DataSingleton.get().currentUser = u;
	}

	static List<DataPoint> points(Series<?> s) {
		List<DataPoint> out = new ArrayList<>();
		for (Iterator<?> it = s.getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY); it.hasNext(); )
			out.add((DataPoint) it.next());
		return out;
	}

	static final int EVA = 7;

	/** Logs in from the launcher and picks Eva (born 30 days ago), kept in the users file as the app keeps it. */
	static MainActivity main() throws Exception {
		User eva = new User(EVA, User.Type.HUMAN, "Eva", "Test");
		eva.setBirthday((NOW - 30 * 24 * H) * 1000);
		IO_Util.saveUsers(new User[]{eva}, RuntimeEnvironment.getApplication());
		Activity selection = login();
		shadowOf((ListView) selection.findViewById(R.id.lv_people)).performItemClick(0);
		return next(selection, MainActivity.class);
	}

	static <T extends Activity> T menu(Activity a, int item, Class<T> screen) {
		shadowOf(a).clickMenuItem(item);
		return next(a, screen);
	}

	static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Picks the first checklist in the app's checklist chooser. */
	static void firstChecklist() {
		ListView lists = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(lists).performItemClick(0);
	}

	// ---- jobs

	/** L1: browse the simple log, add a result to a checklist (task 10; twice is refused), buy a result, delete an entry. */
	@Test
	public void l1_simpleLog() throws Exception {
		writeLog(EVA, test(NOW - 48 * H, "1001", res(1001, 100101, "Heart", 50)) + NL
				+ test(NOW - 24 * H, "1002", res(1002, 100201, "Vitamin A", 30)).put("ID", 1234) + NL);
		MainActivity main = main();
		click(main, R.id.btn_testLog);
		LogviewActivity log = next(main, LogviewActivity.class);
		assertTrue(texts(log.findViewById(R.id.gl_results)).get(1).startsWith("Vitamin A"));
		click(log, -1);
		idle();
		firstChecklist();
		assertEquals("1 " + log.getString(R.string.entries_remembered), ShadowToast.getTextOfLatestToast());
		click(log, -1);
		idle();
		firstChecklist();
		assertEquals("1 " + log.getString(R.string.entries_already_remembered), ShadowToast.getTextOfLatestToast());

		click(log, R.id.btn_buyResult);
		WebViewActivity buy = next(log, WebViewActivity.class);
		assertTrue(WebTest.url(buy).contains("topic=btn_buyResult&id=1234"));
		assertTrue(WebTest.page(buy).contains("btn_buyResult"));

		click(log, R.id.btn_prev);
		assertTrue(texts(log.findViewById(R.id.gl_results)).get(1).startsWith("Heart"));
		click(log, R.id.btn_deleteLog);
		dialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, IO_Util.decodeLog(readLog(EVA)).length());
		assertTrue(readLog(EVA).contains("Vitamin A"));
	}

	// ---- rules

	@Test
	public void simpleLogIsGroupedIntoVisitsByTwoHourGaps() throws Exception {
		user(7, 0);
		long t = NOW - 20 * H;
		JSONObject r = res(1001, 100101, "Heart", 50);
		writeLog(7, test(t, "1001", r) + NL + test(t + 90 * 60, "1001", r) + NL + test(t + 180 * 60, "1001", r) + NL
				+ test(t + 300 * 60 + 1, "1001", r) + NL);
		ExtendedLogviewActivity a = Robolectric.buildActivity(ExtendedLogviewActivity.class).setup().get();
		JSONArray visits = new JSONArray(readLog(7));
		assertEquals(2, visits.length());
		assertEquals(3, visits.getJSONObject(0).getJSONArray("tests").length());
		assertEquals(t * 1000 - 180000, visits.getJSONObject(0).getLong("date"));
		assertEquals(2, ((ListView) a.findViewById(R.id.lv_visits)).getAdapter().getCount());
	}

	@Test
	public void filteredLogJsonLeavesOutExcludedTestsAndResults() throws Exception {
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
		int[][] expected = {{7, 2, 30}, {7, 2, 4}, {7, 2, -14}};
		GraphType[] types = {GraphType.CALENDAR, GraphType.WAVE_POSITIVE, GraphType.WAVE_NEGATIV};
		for (int t = 0; t < types.length; t++) {
			Config.graphType = types[t];
			GraphView graph = Robolectric.buildActivity(BiorhythmActivity.class).setup().get().findViewById(R.id.graph);
			for (int s = 0; s < 3; s++)
				assertEquals(expected[t][s], points(graph.getSeries().get(s)).get(0).getY(), 0);
			assertEquals(-17, graph.getViewport().getMinY(false), 0);
		}
		Config.graphType = GraphType.SINUS;
		GraphView graph = Robolectric.buildActivity(BiorhythmActivity.class).setup().get().findViewById(R.id.graph);
		assertEquals((int) (100 * Math.sin(2 * Math.PI * 30 / 23)), points(graph.getSeries().get(0)).get(0).getY(), 0);
		assertEquals(31, points(graph.getSeries().get(0)).size(), 3);
	}

	@Test
	public void graphHasOneSeriesPerResultOfTheDbInReferenceOrder() throws Exception {
		user(7, 0);
		String db = "{'title':'%s','description':'','multiple':'1','test':'21','send':'1','credits':0,'sort':'percent','nopercent':0,'results':3,'id':%d}";
		DataSingleton.get().setDBs(new DB[]{new DB(new JSONObject(String.format(db, "Organs", 1001))),
				new DB(new JSONObject(String.format(db, "Vitamins", 1002)))});
		DataSingleton.get().batches = new BatchTest[]{new BatchTest(new JSONObject("{'name':'Basic','idlist':[1001,1002]}"))};
		JSONObject heart = res(1001, 100101, "Heart", 50), liver = res(1001, 100102, "Liver", 40);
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
		List<Double> out = new ArrayList<>();
		for (DataPoint p : points(s))
			out.add(p.getY());
		return out.toString();
	}
}
