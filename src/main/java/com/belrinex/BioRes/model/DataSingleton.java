/*
 * Holds app-wide state in one eagerly created instance reached through get(): databases, session
 * values, current user and group, batches, interruptions, cached test values and one in-memory
 * checklist of Result items. Each public checklist accessor first calls initChecklists, which
 * creates an empty list and asks IO_Util to load it only when no list is held or another list
 * index is requested. Each changing call then saves through onCheckListChanged. Only one list
 * index is held at a time, so asking for another index replaces the held list.
 */
package com.belrinex.BioRes.model;

import android.util.SparseArray;

import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.ArrayList;

public class DataSingleton {
private DB[] DBs = new DB[0];

	public DB[] getDBs() {
		return DBs;
	}

	public void setDBs(DB[] dBs) {
		DBs = dBs;
	}

	public String SID = "";
	public boolean gotWrongPwd = false;

	private String hash = null;

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Leaves an empty string, which differs from the initial null state.
	 */
	public void deleteHash() {
		this.hash = "";
	}

	public User currentUser = null;
	public Group currentGroup = null;

	public ArrayList<String> autoSubTests = new ArrayList<String>();
	public short autoSubTestIndex = 0;

	/**
	 * Null, with index -1, means no list is held; the next accessor then creates one.
	 */
	private ArrayList<Result> checkList = null;
	private byte currentCheckListIndex = -1;
	/**
	 * With user selection on, currentUser must be set, or no new list is created. Without user
	 * selection the index is always stored as 0, so a request for any other index reloads on every
	 * call.
	 */
	private void initChecklists(byte listIndex) {
		if (!isCheckListReady(listIndex)) {
			DebugUtility.log("init checklist");
			if (Features.hasUserSelection()) {
				if (currentUser != null) {
					checkList = new ArrayList<Result>();
					currentCheckListIndex = listIndex;
					IO_Util.loadCheckList(currentUser.getID(), listIndex);
				}
			} else {
				checkList = new ArrayList<Result>();
				currentCheckListIndex = 0;
				IO_Util.loadCheckList(null, (byte) 0);
			}			
		}
	}

	public String extraText = null;
	
	public BatchTest[] batches = new BatchTest[0];
	public int[][] interruptions = new int[][] {};
	public short currentBatch = -1;
	public short userCredits = 0;
	/** ID/Hash of the user's single test */
	public long testID = 0;
	public boolean mali = false;
	public boolean uta = false;
	/** in the current language */
	public String subHeadTestStd = "";
	public String recommendHTML = "";
	/** Users credits that will be send by pay-per-mail, 0 = disabled/nothing */
	public byte credits_send = 0;
	

	public SparseArray<String> dbsets = new SparseArray<String>();
	public SparseArray<String> tabs = new SparseArray<String>();
	/**
	 * Caching of already computed values (with frcs).
	 * Values may be too resource-consuming to calculate everytime
	 */
	public SparseArray<int[][][]> testValues = new SparseArray<int[][][]>();

	/**
	 * Marks every DB in the current array unselected.
	 */
	public void clearDBSelection(){
		for (short i = 0; i < DBs.length; i++) {
			DBs[i].setSelected(false);			
		}		
	}

	/**
	 * Returns the first DB whose ID matches, or null if none does.
	 */
	public DB getDBbyID(int id) {
		for (int i = 0; i < getDBs().length; i++) {
			if (DBs[i].getID() == id) {
				DebugUtility.log("db_ID-match:" + i);
				return DBs[i];
			}
		}
		return null;
	}

	/**
	 * Matches on the first entry of each row and returns the whole row, or null when no row starts
	 * with that duration.
	 */
	public int[] getInterruptionByDuration(int duration) {
		for (byte i = 0; i < interruptions.length; i++) {
			if (interruptions[i][0] == duration){
				return interruptions[i];
			}
		}
		return null;
	}

	public void addResult(Result checkListItem, byte listIndex) {
		initChecklists(listIndex);

		checkList.add(checkListItem);
		onCheckListChanged(listIndex);
	}
	
	private boolean isCheckListReady(byte listIndex) {
		return checkList != null && currentCheckListIndex == listIndex;
	}
	
	/**
	 * Adds to the held list without creating or saving it, so a list must already exist.
	 */
	public void restoreResult(Result checkListItem) {
		checkList.add(checkListItem);
	}

	public int getLength(byte checkListIndex) {
			initChecklists(checkListIndex);

			return checkList.size();
	}

	public void clearCheckList(byte checkListIndex) {
			initChecklists(checkListIndex);

			checkList.clear();
			onCheckListChanged(checkListIndex);
	}
	
	/**
	 * Drops the held list without saving; the next accessor reloads it from storage.
	 */
	public void clearCheckList(){
		currentCheckListIndex = -1;
		if (checkList != null) checkList = null;
	}

	public Result getCheckListItem(int position, byte listIndex) {
			initChecklists(listIndex);

			return checkList.get(position);
	}

	public void removeCheckListItem(Result checkListItem, byte listIndex) {
			initChecklists(listIndex);

			checkList.remove(checkListItem);
			onCheckListChanged(listIndex);
	}

	/**
	 * Requires currentUser to be non-null when user selection is on, since its ID names the saved
	 * list.
	 */
	private void onCheckListChanged(byte listIndex) {
		IO_Util.saveCheckList(FlowController.currentActivity, Features.hasUserSelection() ? currentUser.getID() : null, listIndex);
	}

	public boolean checkListContains(int resultID, byte listIndex) {
			initChecklists(listIndex);

			return DataUtility.arrayListContains(checkList, resultID);
	}

	private static final DataSingleton instance = new DataSingleton();
	private DataSingleton() { }
	public static DataSingleton get() {
		return instance;
	}

}
