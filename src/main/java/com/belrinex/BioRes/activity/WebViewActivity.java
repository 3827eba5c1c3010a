package com.belrinex.BioRes.activity;

import android.app.Activity;

import com.belrinex.BioRes.model.SendData;

/**
 * Shows the backend's pages and the texts shipped with the app, chosen by the "task" extra.
 */
public class WebViewActivity extends AbstractActivity {

	public static void loadURLforDeniedPermission(Activity act, byte requestCode, SendData data) {
	}
}
