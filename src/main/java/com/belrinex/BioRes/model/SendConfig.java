/*
 * Holds send settings (duration, interval, repetition and output mode) plus a timestamp in
 * milliseconds. They are either taken from the titles of selected results or read back from the
 * compact JSON that toJSON writes.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendConfig implements Serializable {
	private static final long	serialVersionUID	= 1L;

	public final int duration;
	public final byte interval;
	public final byte repetition;
	public final SendMode mode;
	public final long time;

	private SendConfig(int duration, byte interval, byte repetition, boolean withSubtest, SendMode mode, long time) {
		super();

		this.duration = duration;
		this.interval = interval;
		this.repetition = repetition;
		this.mode = mode;
		this.time = time;
	}

	/**
	 * Parse failures are not caught. Non-numeric text or a byte outside -128..127 throws
	 * NumberFormatException, and an unknown mode name throws IllegalArgumentException. The time is
	 * set to now in ms.
	 */
	static private SendConfig parse(String duration, String interval, String repetition, boolean withSubtest, String mode) {
		return new SendConfig(
				Integer.parseInt(duration), Byte.parseByte(interval), Byte.parseByte(repetition),
				withSubtest,
				SendMode.valueOf(mode),
				new Date().getTime());
	}

	static public SendConfig parse(Result[] results) {
		final String duration = DataUtility.getResultByGroup(results, "duration").getTitle();
		final String interval = DataUtility.getResultByGroup(results, "interval").getTitle();
		final String repetition = DataUtility.getResultByGroup(results, "repetition").getTitle();
		final String type = DataUtility.getResultByGroup(results, "type").getTitle();

		// A fixed locale keeps "calibrate" mapping to CALIBRATE even where the default locale
		// would turn i into a dotted capital.
		return parse(duration, interval, repetition, false, type.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Returns null for a null object; toJSON stores the numbers as strings, which getInt and
	 * getLong parse back.
	 */
	static public SendConfig parse(JSONObject json) throws JSONException {
		SendConfig result = null;
		if (json != null) {
			int length = json.getInt("L");
			byte interval = (byte) json.getInt("i");
			byte repetition = (byte) json.getInt("r");
			String mode = json.getString("m");
			long time = json.getLong("t");
			result = new SendConfig(length, interval, repetition, false, SendMode.valueOf(mode), time);
		}
		return result;
	}

	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		try {
			json.put("L", duration + "");
			json.put("i", interval + "");
			json.put("r", repetition + "");
			json.put("t", time + "");
			json.put("m", mode.name());
		} catch (JSONException e) {
			DebugUtility.logException(e);
		}
		return json;
	}
}
