/*
 * One test database entry built from JSON. The constructor reads the required fields and then
 * optional trigger values, trigger colors and a trigger mode. Status bits drive isTestable,
 * hasConstResultCount and getPackages, which looks up set names in DataSingleton. The selected
 * flag and the search result are mutable display state. Equality and hashing use only the ID.
 */
package com.belrinex.BioRes.model;

import android.graphics.Color;

import com.belrinex.BioRes.interfaces.Selectable;
import com.belrinex.BioRes.utils.DebugUtility;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DB implements Selectable {

	public static final String JSON_TABS = "tab";
	public static final String JSON_STATUS = "test";
	public static final String JSON_SEND = "send";
	
	private static final String JSON_TITLE = "title";
	private static final String JSON_ID = "id";
	private static final String JSON_DESCR = "description";
	private static final String JSON_SINGLE = "multiple";
	private static final String JSON_CREDITS_FOR_TEST = "credits";

	private static final String JSON_SCALE = "scalemode";
	private static final String JSON_SORT = "sort";
	private static final String JSON_NO_PERCENT = "nopercent";

	private static final String JSON_TRIGGER = "trigger";
	private static final String JSON_TRIGGER_COLOR = "trigger_color";
	private static final String JSON_TRIGGER_MODE = "trigger_mode";

	private final int ID;
	private final String title;
	private final String description;
	private final boolean single;
	private final short status;
	private final boolean sendable;
	private final boolean buyable;
	
	private final short tabs;
	private final byte credits;

	private final String scalemode;
	private final String sort;
	private final boolean no_percent;
	private final short results;

	private byte[] trigger;
	private int[] triggerColors;
	
	/**
	 * PEAK stays in effect when the JSON has no trigger_mode.
	 */
	private TriggerMode triggerMode = TriggerMode.PEAK;

	public TriggerMode getTriggerMode() {
		return triggerMode;
	}
	
	private boolean selected = false;

	private String searchResult = "";

	/**
	 * trigger is passed as null from the JSON constructor and filled in after this call.
	 */
	private DB(final int id, final String title, final String descr, final boolean isSingle, final short status, final boolean sendable,
			final boolean buyable, final byte credits, final short tabs, final String scalemode, final String sort, final boolean no_percent, final short results, final byte[] trigger) {
		this.ID = id;
		this.title = title;
		this.single = isSingle;
		this.description = descr;
		this.status = status;
		this.sendable = sendable;
		this.credits = credits;
		this.buyable = buyable;
		this.tabs = tabs;
		this.scalemode = scalemode;
		this.sort = sort;
		this.no_percent = no_percent;
		this.results = results;
		this.trigger = trigger;
	}

	public DB(final JSONObject json) throws NumberFormatException, JSONException {
		// The "multiple" value "1" gives single false, and any other string gives true. The send
		// value holds two bits, so "3" makes the entry both sendable and buyable. tabs and
		// scalemode fall back to 0 and "" when absent. The other keys are required, and getInt or
		// getString throws JSONException when one is missing.
		this(json.getInt(JSON_ID), json.getString(JSON_TITLE), json.getString(JSON_DESCR), json.getString(JSON_SINGLE).compareTo("1") != 0,
				Short.parseShort(json.getString(JSON_STATUS)), (Byte.parseByte(json.getString(JSON_SEND)) & 1)>0,
				(Byte.parseByte(json.getString(JSON_SEND)) & 2)>0, (byte) json.getInt(JSON_CREDITS_FOR_TEST),
				(short)json.optInt(JSON_TABS),
				json.optString(JSON_SCALE), json.getString(JSON_SORT), json.getInt(JSON_NO_PERCENT) == 1, (short)json.getInt("results"), 
				null);

		if (!json.isNull(JSON_TRIGGER)) {
			String[] trigger = json.getString(JSON_TRIGGER).split(",");
			this.trigger = new byte[trigger.length];
			byte i = 0;
			for (String s : trigger) {
				// For example, "3,7,12" becomes {3, 7, 12}. Each value must fit in a byte, or
				// Byte.parseByte throws NumberFormatException.
				this.trigger[i++] = Byte.parseByte(s);
			}
		}
		// Colors are hex values without '#', and the code expects one more color than there are
		// trigger values. A bad color sets triggerColors to null and logs the error while parsing
		// continues. A length mismatch is only logged.
		if (!json.isNull(JSON_TRIGGER_COLOR)) {
			String[] colors = json.getString(JSON_TRIGGER_COLOR).split(",");
			triggerColors = new int[colors.length];
			try {
				for (int j=0; j<colors.length; j++) {
					triggerColors[j] = Color.parseColor("#" + colors[j]);
				}
			}
			catch (IllegalArgumentException iae) {
				triggerColors = null;
				RuntimeException rte = new RuntimeException(json.getString(JSON_TRIGGER_COLOR), iae);
				rte.printStackTrace();
				DebugUtility.logException(rte);
			}
		}
		
		//check if both arrays make sense
		if (trigger != null && triggerColors != null && trigger.length != triggerColors.length-1)
			DebugUtility.logError("trigger", "length mismatch for DB #"+ID);
		
		if (!json.isNull(JSON_TRIGGER_MODE)) {
			String val = json.getString(JSON_TRIGGER_MODE).toUpperCase(Locale.ENGLISH);
			// The value is uppercased with the English locale, so "peak" maps to PEAK on any
			// device. An unknown name makes valueOf throw IllegalArgumentException.
			triggerMode = TriggerMode.valueOf(val);
		}
	}

	public boolean isSingle() {
		return single;
	}

	public String getTitle() {
		return title;
	}

	public int getID() {
		return ID;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSendable() {
		return sendable;
	}

	public boolean isBuyable() {
		return buyable;
	}

	public boolean isTestable() {
		// True when bit 1 or bit 2 of status is set. For example, status 2 is testable and status
		// 16 is not.
		return (status & 3) > 0;
	}

	public boolean hasConstResultCount() {
		// Bit 16 of status. It is independent of the testable bits.
		return (status & 16) > 0;
	}
	
	public byte[] getTrigger() {
		return trigger;
	}
	
	public int[] getTriggerColors() {
		return triggerColors;
	}

	public short getStatus() {
		return status;
	}

	public short getTabs() {
		return tabs;
	}

	public byte getCredits() {
		return credits;
	}

	public String getScalemode() {
		return scalemode;
	}

	public String getSort() {
		return sort;
	}

	public boolean isNo_percent() {
		return no_percent;
	}

	public short getResults() {
		return results;
	}

	/** comma-separated names of all DB sets whose flag matches this DB's status */
	public String getPackages() {
		String packages = "";
		// Set keys are bit flags. For status 5 and keys 1, 2 and 4, the names for keys 1 and 4 are
		// collected.
		for (short i=0; i<DataSingleton.get().dbsets.size(); i++)
			if ((DataSingleton.get().dbsets.keyAt(i) & status)>0)
				packages += DataSingleton.get().dbsets.valueAt(i) + ",";
		// Drops the trailing comma. With no match the result stays "".
		if (!packages.isEmpty())
			packages = packages.substring(0, packages.length()-1);
		return packages;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSearchResult(String result) {
		searchResult = result;
	}

	public String getSearchResult() {
		return searchResult;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the ID is compared, so entries with the same ID are equal even if their other
		// fields differ. hashCode returns the ID to match.
		return obj instanceof DB && ID == ((DB)obj).ID; 
	}
	
	@Override
	public int hashCode(){
	  return ID;
	}
}
