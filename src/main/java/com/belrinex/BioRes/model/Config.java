/*
 * Holds the process-wide settings in static fields with their defaults. The instance methods
 * implement CheckListNameProvider over one static list, so every Config instance shares the same
 * checklist names. triggerSave passes FlowController.currentActivity to IO_Util.saveConfig, which
 * must therefore be set when it is called.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public final class Config implements CheckListNameProvider {

	public static String contactEmail = "";
	public static String pwd = "";

	public static boolean configLoaded = false;
	public static boolean userDataChanged = false;
	
	public static boolean skipIntro = false;
	
	public static boolean askForWifi = true;
	
	public static boolean gelesen = false;

	public static boolean skipTestRules = false;
	
	public static boolean skipSendRules = false;

	public static boolean skipSendExplanation = false;
	
	public static boolean activateBackup = false;

	public static TestDataSource source = TestDataSource.getDefault();
	public static Percentage perc = Percentage.BOTH;
	public static GraphType graphType = GraphType.WAVE_NEGATIV;
	public static byte lastCam = 0;

	public static byte lastBatchCam = 0;
	/**
	 * The night window runs from 20:00 to 06:00, so its start is later in the day than its end.
	 */
	public static Time startNight = new Time(20, 0);
	public static Time endNight = new Time(6, 0);
	public static boolean useGroups = true;
	public static boolean dsgvo = false;
	public static boolean privacy = false;
	public static boolean offline = false;

	public static boolean allowCam2 = false;
	
	public static boolean logsRenamed = false;
	
	public static boolean saveVisitPerDay = true;

	public static boolean useCustomSearchEngine = false;
	public static String customSearchEngine = "";
	
	public static String lang = null;

	public static CalibrationData calibration = null;

	/** null if unknown */
	public static Boolean useIndividualCheckListNames = null;
	
	/**
	 * Static, so all instances read and write the same names. Indices are bytes, so only positions
	 * 0 to 127 can be addressed.
	 */
	private static final ArrayList<String> checkListNames = new ArrayList<String>();

	@Override
	public void setCheckListName(byte index, String name) {
		try {
			// set replaces an existing slot. When the index is past the end, the gap is padded
			// with "". For example, with size 2, setCheckListName(5, "X") adds "" at 2, 3 and 4,
			// then "X" at 5.
			checkListNames.set(index, name);
		} catch (IndexOutOfBoundsException e) {
			// pad missing entries with blank names
			for (byte i = (byte) checkListNames.size(); i < index; i++)
				checkListNames.add("");
			checkListNames.add(name);
		}
	}
	
	public static void clearCheckListNames() {
		checkListNames.clear();
	}

	@Override
	public byte getChecklistNameCount() {
		return (byte) checkListNames.size();
	}

	@Override
	public String getCheckListName(byte i) {
		String s = "";
		try {
			// Any missing index gives "", including one past the end.
			s = checkListNames.get(i);
		} catch (IndexOutOfBoundsException e) {
		}
		return s;
	}

	public static String getLang() {
		// A null lang falls back to the device's default language code.
		return lang == null ? Locale.getDefault().getLanguage() : lang;
	}

	private static boolean splitDBs = true;
	
	public static boolean splitDBs() {
		return splitDBs;
	}

	public static boolean splitDBs(TestType testType) {
		// MUSIC tests are never split, whatever the global flag says.
		return splitDBs && testType != TestType.MUSIC;
	}

	
	public static void setSplitDBs(boolean splitDBs) {
		Config.splitDBs = splitDBs;
	}

	@Override
	public void triggerSave() throws JSONException, IOException {
		IO_Util.saveConfig(FlowController.currentActivity);
	}
}
