/*
 * Immutable batch definition read from JSON. It holds a name, an array of int IDs read from
 * "idlist", and a type byte that is compared with the AUTO_* constants.
 */
package com.belrinex.BioRes.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchTest {
	private final String name;
	private final int[] DBs;
	private final byte type;

	public static final byte AUTO_OFF = 0;
	public static final byte AUTO_MAIN_ONLY = 1;
	public static final byte AUTO_WITH_SUBTEST = 2;
	
	public BatchTest(JSONObject json) throws JSONException {
		name = json.getString("name");
		JSONArray ids = json.getJSONArray("idlist");
		DBs = new int[ids.length()];
		for (int i = 0; i < ids.length(); i++)
			DBs[i] = ids.getInt(i);
		// optInt gives 0 when "type" is missing, which equals AUTO_OFF.
		type = (byte) json.optInt("type");
	}

	public String getName() {
		return name;
	}

	public byte getType() {
		return type;
	}

	/**
	 * Returns the internal array itself, so a caller's writes change this batch.
	 */
	public int[] getDBs() {
		return DBs;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
