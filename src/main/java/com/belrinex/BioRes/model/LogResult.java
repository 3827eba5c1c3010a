package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that extracts the necessary information from a JSONObject
 * that has been saved as a test result in a certain test.
 */
public class LogResult {
	private final int dbID;
	private final int itemID;
	private final String title;
	private final String subtitle;
	private final String potenz;
	private final Float percent;

	private final byte logVersion;
	private boolean exclude = false;
	private final Integer intensity;

	/**
	 * Stamps the current VERSION, so these results use null for "no percent".
	 */
	LogResult(final int dbID, final int itemID, final String title, final String subtitle,
			  final String potenz, final Float percent, final Integer intensity) {
		this.dbID = dbID;
		this.itemID = itemID;
		this.title = title;
		this.subtitle = subtitle;
		this.potenz = potenz;
		this.percent = percent;
		this.logVersion = VERSION;
		this.intensity = intensity;
	}

	/**
	 * Extracts the result from a JSONobject. Throws if required
	 * fields are missing.
	 *
	 * @param jRes		JSON containing the information
	 * @param version	Version number of the log entry (NOT version of this class!)
	 */
	public LogResult(JSONObject jRes, byte version) throws JSONException {
		this.dbID = jRes.getInt("db");
		this.itemID = jRes.getInt("id");
		this.title = jRes.getString("title");
		// optString yields an empty string when the key is absent. toJSON leaves empty values out
		// again.
		this.subtitle = jRes.optString("sub"); // subtitle is optional
		this.potenz = jRes.optString("potenz");
		this.logVersion = version;

		if (!jRes.isNull("percent")) {
			percent = (float) jRes.getDouble("percent");
		} else {
			// From log version 3 onward a missing percent is null. Older logs use -1 as the
			// marker.
			percent = logVersion > 2 ? null : -1f;
		}

		if (!jRes.isNull("intensity")) {
			intensity = jRes.getInt("intensity");
		} else {
			intensity = null;
		}

		// Any non-null "ex" value marks the result as excluded. toJSON writes it back as 1.
		this.exclude = !jRes.isNull("ex") ? true : false;
	}

	/**
	 * 	 @return The intensity of this result, null if no intensity available
	 */
	public Integer getIntensity() {
		return intensity;
	}

	public boolean hasIntensity() {
		return (intensity != null);
	}

	/**
	 *
	 * @return True if a percentage is associated with this  result, false otherwise.
	 */
	public boolean hasPercent(){
		// Logs older than VERSION test against the -1 marker. Current or newer logs test for null.
		boolean has = true;
		if (logVersion < VERSION) {
			has = percent > -1f ? true : false;
		} else {
			has = percent != null;
		}
		return has;
	}

	public int getDB_ID() {
		return dbID;
	}

	public int getItemID() {
		return itemID;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getPotenz() {
		return potenz;
	}


	public Float getPercent() {
		return percent;
	}

	public boolean isExcluded() {
		return exclude;
	}

	/**
	 * Does not check if the result is already set to what the parameter
	 * indicates.
	 */
	public void setExclude(boolean ex) {
		exclude = ex;
	}

	public JSONObject toJSON() {
		JSONObject jRes = new JSONObject();
		try {
			jRes.put("db", dbID);
			jRes.put("id", itemID);
			jRes.put("title", title);
			if (!subtitle.isEmpty()) jRes.put("sub", subtitle);
			if (!potenz.isEmpty()) jRes.put("potenz", potenz);
			if (percent != null) jRes.put("percent", percent);
			if (intensity != null) jRes.put("intensity", intensity);
			if (exclude) jRes.put("ex", 1);
		} catch (JSONException e) {
			DebugUtility.logException(e);
		}
		return jRes;
	}
	
	
	
	/**
	 * Log format version. Versions below this use -1 instead of null for a missing percent.
	 */
	private static final byte VERSION = 3;
}
