package com.belrinex.BioRes.utils;

import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.TestType;

import java.io.File;
import java.util.List;

/**
 * Evaluation of a test: online by uploading its files to the backend, offline on the device
 * against the cached DB entries.
 */
public class Request {

	public static Object sendDataToServer(AJAX_Activity act, String dbList, long testID, byte cam, boolean saveData, boolean showFoto, File... files) {
		return null;
	}

	public static List<Result> doTest(AJAX_Activity act, String[] dbIDs, File file, boolean res4eachDB) {
		return null;
	}

	public static List<Result> doTest(AJAX_Activity act, TestType type, DB[] dbs, File file, boolean res4eachDB) {
		return null;
	}
}
