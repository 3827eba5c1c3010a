package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log entry. date and lastChange are milliseconds, and lastChange starts equal to date.
 */
public class ExtendedLogEntry {
	private long date = 0;
	private JSONArray tests;
	private String commentText = "";
	private byte commentType = 0;
	/** ms */
	private long lastChange;

	public ExtendedLogEntry(long date) {
		this.date = date;
		this.tests = new JSONArray();
		this.lastChange = this.date;
	}

	public ExtendedLogEntry(JSONObject jLog) {
		try {
			this.date = jLog.getLong("date");
			this.tests = jLog.getJSONArray("tests");
			this.commentText = jLog.getString("comment_text");
			this.commentType = (byte) jLog.getInt("comment_type");
			// mod_date is stored in seconds. For example, 1234 becomes 1234000 ms. A missing or 0
			// value falls back to date.
			this.lastChange = jLog.optLong("mod_date") * 1000;
			if (lastChange == 0) lastChange = date;
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logError("JSON", e.getMessage());
			DebugUtility.logException(e);
		}
	}

	//date before (180s) current date
	public ExtendedLogEntry() {
		// 180000 ms is 3 minutes before now.
		this(new Date().getTime() - 180000);
	}

	public long getDate() {
		return date;
	}

	public JSONArray getTests() {
		return tests;
	}

	public void setTests(JSONArray tests) {
		this.tests = tests;
		updateLastChange();
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		// Any edit to the comment or its type also stamps lastChange with the current time.
		this.commentText = commentText;
		this.lastChange = new Date().getTime();
	}

	public void setCommentType(byte commentType){
		this.commentType = commentType;
		this.lastChange = new Date().getTime();
	}

	public byte getCommentType(){
		return commentType;
	}

	/**@returns the time of the last change in ms */
	public long getLastChange() {
		return lastChange;
	}

	public void updateLastChange() {
		this.lastChange = new Date().getTime();
	}

	public JSONObject toJSON() {
		JSONObject jLog = new JSONObject();
		try {
			jLog.put("date", date);
			jLog.put("tests", tests);
			jLog.put("comment_text", commentText);
			jLog.put("comment_type", commentType);
			// last change date only written if it is after the date field
			if (date < lastChange) {
				// Integer division drops the milliseconds. The JSON constructor multiplies by 1000
				// again.
				jLog.put("mod_date", lastChange / 1000);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
		return jLog;
	}


	/** Filtering the JSON-version of this entry to not include excluded
	    tests and results.
	 */
	public JSONObject toFilteredJSON() {
		JSONObject jLog = new JSONObject();
		JSONObject jTest;
		JSONArray aTests = new JSONArray(), aRes, aRes_new;
		try {
			// A test with a non-null "ex" is dropped entirely. Within kept tests, results with a
			// non-null "ex" are dropped.
			for (short i = 0; i < tests.length(); i++) {
				jTest = new JSONObject(tests.getJSONObject(i).toString());
				if (!jTest.isNull("ex")) continue;

				aRes = jTest.getJSONArray("res");
				aRes_new = new JSONArray();
				for (short j = 0; j < aRes.length(); j++) {
					if (aRes.getJSONObject(j).isNull("ex")) {
						aRes_new.put(aRes.getJSONObject(j));
					}
				}
				// replace old array with filtered version (in the copy; the log keeps its results)
				jTest.put("res", aRes_new);
				aTests.put(jTest);
			}
			jLog.put("date", date);
			jLog.put("tests", aTests);
			jLog.put("comment_text", commentText);
			jLog.put("comment_type", commentType);
			// last change date only written if it is after the date field
			if (date < lastChange) {
				jLog.put("mod_date", lastChange / 1000);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
		return jLog;
	}

}
