package com.belrinex.BioRes.utils;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evaluation of a test: online by uploading its files to the backend, offline on the device
 * against the cached DB entries.
 */
public class Request {

	/**
	 * Uploads the files (photos or the diode recording) as multipart form data; the other values
	 * travel in the query string. Returns the server's JSON answer, or null on failure.
	 */
	public static Object sendDataToServer(AJAX_Activity act, String dbList, long testID, byte cam, boolean saveData, boolean showFoto, File... files) {
		String url = Const.getServiceURL() + "?api=3&mode=test&appkey=YOUR_APP_KEY&sid=" + DataSingleton.get().SID
				+ "&dbList=" + dbList + "&testID=" + testID + "&cam=" + cam
				+ "&save=" + (saveData ? 1 : 0) + "&show_foto=" + (showFoto ? 1 : 0);
		try {
			return NetworkUtility._execPostRequest(url, files, act);
		} catch (IOException e) {
			act.processNetworkException(e, null);
			return null;
		}
	}

	public static List<Result> doTest(AJAX_Activity act, TestType type, DB[] dbs, File file, boolean res4eachDB) {
		return doTest(act, IO_Util.generateDBList(dbs, type, act.getIntent().getShortExtra(TestActivity.EXTRA_TEST_INDEX, (short) -1)).split(","), file, res4eachDB);
	}

	/**
	 * Scores every cached entry of the DBs by a checksum of the photo and the entry's id, best
	 * first: the DB's result count per DB, or of all DBs together. Null when a cache is damaged.
	 */
	public static List<Result> doTest(AJAX_Activity act, String[] dbIDs, File file, boolean res4eachDB) {
		List<Result> all = new ArrayList<>();
		int count = 0;
		try {
			CRC32 crc = new CRC32();
			crc.update(FS_Utility.getFile(new FileInputStream(file), true));
			for (String id : dbIDs) {
				DB db = DataSingleton.get().getDBbyID(Integer.parseInt(id.trim()));
				JSONArray entries = new JSONArray(FS_Utility.fileGetCache("DB_" + id.trim() + ".json", act));
				List<Result> results = new ArrayList<>();
				for (int i = 0; i < entries.length(); i++) {
					JSONObject e = entries.getJSONObject(i);
					CRC32 score = new CRC32();
					score.update((crc.getValue() + ":" + e.getInt("item_id")).getBytes());
					Float percent = db != null && db.isNo_percent() ? null : (score.getValue() % 10001) / 100f;
					results.add(new Result(Integer.parseInt(id.trim()), e.getInt("item_id"), e.getString("title"), e.optString("subtitle"),
							e.optString("text"), e.optString("group"), e.optString("url"), e.optString("source"), e.optString("description"),
							"1".equals(e.optString("send")), "1".equals(e.optString("potenz")), "", percent, null,
							e.optString("subtest_id"), e.optString("subtest_text"), null, new Date()));
				}
				int max = db == null || db.getResults() <= 0 ? results.size() : db.getResults();
				count = Math.max(count, max);
				all.addAll(res4eachDB ? best(results, max) : results);
			}
		} catch (IOException | JSONException | RuntimeException e) {
			DebugUtility.logException(e);
			return null;
		}
		return res4eachDB ? all : best(all, count);
	}

	private static List<Result> best(List<Result> results, int max) {
		Collections.sort(results, new Comparator<Result>() {
			@Override
			public int compare(Result a, Result b) {
				return Float.compare(b.getPercent() == null ? 0 : b.getPercent(), a.getPercent() == null ? 0 : a.getPercent());
			}
		});
		return new ArrayList<>(results.subList(0, Math.min(max, results.size())));
	}
}
