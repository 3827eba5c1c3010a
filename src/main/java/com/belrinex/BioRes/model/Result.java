/*
 * Holds one test result item: its IDs, display texts, send and potency flags, optional percent,
 * intensity and trigger levels, and the test time in seconds. It is built from individual values
 * or from the JSON that toJSON writes, and it can produce a LogResult. Equality and hashing use
 * only itemID.
 */
package com.belrinex.BioRes.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("PointlessBooleanExpression")
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	private int dbID = 0;
	private int itemID = 0;
	private String title = "";
	private String subtitle = "";
	private String text = "";
	private String URL = "";
	private String source = "";
	private String description = "";
	private byte[] image = null;
	private boolean sendable = true;
	private boolean potence = false;
	private String potenz = "";
	private String group = "";
	private String subTestIDs = "";
	private String subTestText = "";
	/**
	 * Percent and intensity stay null when not measured, and toJSON then leaves their keys out.
	 */
	private Float percent = null;
	private Integer intensity = null;
	private long testTime = 0;

	/**
	 * Two trigger levels, yellow at index 0 and red at 1; null when the result has none.
	 */
	private byte[] trigger = null;

	/**
	 * Null or the string "null" in any letter case is treated as no URL or source, while
	 * description only replaces null. The Date is stored as whole seconds, and a null Date gives
	 * 0.
	 */
	public Result(int dbID, int itemID, String title, String subtitle, String text, String group, String URL, String source, String description, boolean sendable, boolean potence, String potenz, Float percent, Integer intensity, String subTestIDs, String subTestText, byte[] image, Date testTime) {
		super();

		this.dbID = dbID;
		this.itemID = itemID;
		this.title = title;
		this.subtitle = subtitle;
		this.group = group;
		this.text = text;
		this.URL = URL == null || URL.equalsIgnoreCase("null") ? "" : URL;
		if (source != null && !source.equalsIgnoreCase("null"))
			this.source = source;
		if (description != null)
			this.description = description;
		this.sendable = sendable;
		this.potence = potence;
		this.potenz = potenz;
		this.percent = percent;
		this.intensity = intensity;
		this.subTestIDs = subTestIDs;
		this.subTestText = subTestText;
		this.image = image;

		this.testTime = (testTime != null ? testTime.getTime() / 1000 : 0);
	}

	/**
	 * Same as the main constructor with an empty potency, and it also keeps the trigger levels;
	 * red comes first in the parameters but second in the array.
	 */
	public Result (int dbID, int itemID, String title, String subtitle, String text, String group, String URL, String source, String description, boolean sendable, boolean potence, Float percent, Integer intensity, String subTestIDs, String subTestText, byte red, byte yellow, byte[] image, Date testTime) {
		this(dbID, itemID, title, subtitle, text, group, URL, source, description, sendable, potence, "", percent, intensity, subTestIDs, subTestText, image, testTime);
		trigger = new byte[2];
		trigger[0] = yellow;
		trigger[1] = red;
	}

    /**
     * Reads the keys toJSON writes, so group and subTestText stay empty. A missing subtest_id or
     * time gives an empty string or 0. Percent, intensity and yellow are taken only when present
     * and not JSON null, and once yellow is present, red is required.
     */
    public Result(JSONObject json, byte[] image) throws JSONException {
        this.dbID = json.getInt("dbID");
        this.itemID = json.getInt("itemID");
        this.description = json.getString("descr");
        this.potence = json.getBoolean("potence");
		this.potenz = json.getString("potenz");
        this.sendable = json.getBoolean("send");
        this.source = json.getString("src");
        this.subtitle = json.getString("sub");
        this.text = json.getString("txt");
        this.title = json.getString("title");
        this.URL = json.getString("URL");
		this.image = image;

		this.subTestIDs = json.optString("subtest_id");
		this.testTime = json.optLong("time");
		if (!json.isNull("percent"))
			this.percent = Float.valueOf(json.getString("percent"));
		if (!json.isNull("intensity"))
			this.intensity = json.getInt("intensity");
		if (!json.isNull("yellow")) {
			trigger = new byte[2];
			trigger[0] = (byte) json.getInt("yellow");
			trigger[1] = (byte) json.getInt("red");
		}
    }

	public int getDbID() {
		return dbID;
	}

	public int getItemID() {
		return itemID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getGroup() {
		return group;
	}

	public byte[] getImage() {
		return this.image;
	}

	public String getURL() {
		return URL;
	}

	public String getSource() {
		return source;
	}

	public String getText() {
		return text;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public boolean isSendable() {
		return sendable;
	}

	public String getPotenz() {
		return potenz;
	}

	public void setPotenz(String potenz) {
		this.potenz = potenz;
	}

	public Float getPercent() {
		return this.percent;
	}

	public void setPercent(Float percent) {
		this.percent = percent;
	}

	public Integer getIntensity() {
		return this.intensity;
	}

	public long getTestTime() {
		return testTime;
	}

	public void setTestTime(Date testTime) {
		this.testTime = testTime.getTime() / 1000;
	}

	public byte[] getTrigger() {
		return trigger;
	}

	public boolean isPotence() {
		return potence;
	}

	public String getSubTestIDs() {
		return subTestIDs;
	}

	public String getSubTestText() {
		return subTestText;
	}

	/**
	 * Optional values are written only when set (non-null percent and intensity, non-empty
	 * subTestIDs, a trigger, a non-zero time), so reading them back restores the same defaults.
	 */
	public JSONObject toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("dbID", dbID);
		json.put("descr", description);
		json.put("itemID", itemID);
		json.put("potence", potence);
		json.put("potenz", potenz);
		json.put("send", sendable);
		json.put("src", source);
		json.put("sub", subtitle);
		json.put("txt", text);
		json.put("title", title);
		json.put("URL", URL);

		if (percent != null)
			json.put("percent", (float) percent);
		if (intensity != null)
			json.put("intensity", (int) intensity);
		if (!subTestIDs.isEmpty())
			json.put("subtest_id", subTestIDs);
		if (trigger != null) {
			json.put("yellow", trigger[0]);
			json.put("red", trigger[1]);
		}
		if (testTime != 0)
			json.put("time", testTime);

		return json;
	}

	public LogResult toLogResult() {
		return new LogResult(dbID, itemID, title, subtitle, potenz, percent, intensity);
	}

	/**
	 * Results with the same itemID are equal whatever their dbID or texts, so a HashSet keeps one
	 * entry per item; hashCode returns that ID to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Result
				&& ((Result) o).getItemID() == getItemID();
	}

	@Override
	public int hashCode() {
		return getItemID();
	}
}
