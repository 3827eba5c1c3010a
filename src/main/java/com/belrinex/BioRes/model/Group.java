/*
 * Holds a group's ID, name, last batch ID and member user IDs, read from and written to JSON with
 * keys ID, name, lastBatch and members. addMember keeps member IDs unique. toJSON omits members
 * when the list is empty, and the JSON constructor accepts a missing or null members entry, so an
 * empty group stays empty across a round trip.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {

	private final short ID;
	private String name = "";
	private int lastBatchID = -1;
	private ArrayList<Integer> memberIDs = new ArrayList<Integer>();

	/**
	 * Throws JSONException if ID, name or lastBatch is missing; the ID is cast to short.
	 */
	public Group(JSONObject jGroup) throws JSONException {
		ID = (short) jGroup.getInt("ID");
		name = jGroup.getString("name");
		lastBatchID = jGroup.getInt("lastBatch");

		// add members to list if not null
		if (jGroup.isNull("members")) {
		}else {
			for (short j = 0; j < jGroup.getJSONArray("members").length(); j++) {
				memberIDs.add(jGroup.getJSONArray("members").getInt(j));
			}
		}
	}

	/**
	 * Starts with lastBatchID -1 and no members.
	 */
	public Group(short ID, String name) {
		this.ID = ID;
		this.name = name;
	}

	public boolean isMember(int userID) {
		return memberIDs.contains(userID);
	}

	/**
	 * An index outside 0 to count minus one throws IndexOutOfBoundsException.
	 */
	public int getMemberID(short index) {
		return memberIDs.get(index);
	}

	public short getMemberCount() {
		return (short) memberIDs.size();
	}

	/**
	 * Returns false and changes nothing when the user is already a member.
	 */
	public boolean addMember(int userID) {
		if (!isMember(userID)) {
			memberIDs.add(userID);
			return true;
		}
		return false;
	}

	public boolean removeMember(int userID) {
		int pos = memberIDs.indexOf(userID);
		if (pos > -1) {
			// pos is an int, so this removes by position rather than by the Integer value.
			memberIDs.remove(pos);
			return true;
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public short getID() {
		return ID;
	}

	public int getLastBatchID() {
		return lastBatchID;
	}

	public void setLastBatchID(int lastBatchID) {
		this.lastBatchID = lastBatchID;
	}

	public JSONObject toJSON() {
		JSONObject jGroup = new JSONObject();
		try {
			jGroup.put("ID", ID);
			jGroup.put("name", name);
			jGroup.put("lastBatch", lastBatchID);
			if (memberIDs.size() > 0) {
				JSONArray aMembers = new JSONArray();
				for (Integer userID : memberIDs) {
					aMembers.put(userID.intValue());
				}
				jGroup.put("members", aMembers);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
		}
		return jGroup;
	}

	@Override
	public String toString() {
		return getName();
	}

}
