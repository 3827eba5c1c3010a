package com.belrinex.BioRes.interfaces;

import java.io.IOException;

import org.json.JSONException;

public interface CheckListNameProvider {
	
	/**
	 * The index may lie beyond the current count, and implementations must accept that.
	 */
	void setCheckListName(byte index, String name);

	/** @return how many list names are stored */
	byte getChecklistNameCount();
	
	/** 
	 * @param i the index of the checklist you want
	 * @return The name for the selected checklist or "" if it has not been set */
	String getCheckListName(byte i);

	/**
	 * persist active data
	 */
	void triggerSave() throws IOException, JSONException;
}
