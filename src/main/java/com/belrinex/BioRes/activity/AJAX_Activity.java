package com.belrinex.BioRes.activity;

import android.content.Intent;

import com.belrinex.BioRes.interfaces.OnFinishedListener;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

/**
 * Base of the screens that start server tasks: NetworkUtility and PostUtility hand their results to
 * onFinishedRequest on the UI thread.
 */
public abstract class AJAX_Activity extends AbstractActivity implements OnFinishedListener {

	private Runnable onRulesAccepted;
	private int pendingTitle;
	private String[] pendingParams;

	@Override
	public abstract void onFinishedRequest(byte task, Boolean success, Object resultData);

	/** Shows the rules of the given type ("test", "send", "sendExpl") and runs onAccepted once they are accepted. */
	void showRules(Runnable onAccepted, String type) {
		onRulesAccepted = onAccepted;
		Intent intent = new Intent(getApplicationContext(), RulesActivity.class);
		intent.putExtra(RulesActivity.EXTRA_TYPE, type);
		startActivityForResult(intent, REQUEST_RULES);
	}

	/** Keeps the login that waits for the phone-state permission. */
	void setPendingRequestData(int titleResId, String... params) {
		pendingTitle = titleResId;
		pendingParams = params;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RULES && resultCode == RESULT_OK && onRulesAccepted != null) {
			Runnable r = onRulesAccepted;
			onRulesAccepted = null;
			r.run();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2 && pendingParams != null) {
			new NetworkUtility((byte) 5).setDialog(PopupController.getProgressDialog(this, getString(pendingTitle))).execute(pendingParams);
			pendingParams = null;
		}
	}
}
