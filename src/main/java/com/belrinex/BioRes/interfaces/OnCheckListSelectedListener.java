package com.belrinex.BioRes.interfaces;

/**
 * Callback that receives the index of the chosen checklist as a byte.
 */
public interface OnCheckListSelectedListener {

	void onListSelected(byte i);
}
