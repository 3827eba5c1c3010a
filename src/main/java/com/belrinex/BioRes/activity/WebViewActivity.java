package com.belrinex.BioRes.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.WebViewConfig;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.WebClient;

/**
 * Shows the backend's pages and the texts shipped with the app, chosen by the "task" extra: the id
 * of the pressed button, whose name is the page (a string "web_" + name is a shipped text), 0 for
 * the module booking page, 2 for the notice page of the login and 9 for the page of a denied send
 * permission (both with "config"). A page tells the app it is done by going to {@link #DONE}.
 */
public class WebViewActivity extends AbstractActivity {

	/** Where a page goes when it is done: notice read, DBs bought, send permission granted. */
	public static final String DONE = "biores://done";

	private int task;
	private WebViewConfig config;
	private int result = RESULT_CANCELED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		task = getIntent().getIntExtra("task", 0);
		config = (WebViewConfig) getIntent().getSerializableExtra("config");
		WebView web = new WebView(this);
		setContentView(web);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!DONE.equals(url))
					return false;
				done();
				return true;
			}
		});
		if (config != null) {
			web.loadUrl(config.url);
			return;
		}
		String page = task == 0 ? "modules" : getResources().getResourceEntryName(task);
		int text = getResources().getIdentifier("web_" + page, "string", getPackageName());
		if (text != 0)
			web.loadDataWithBaseURL(null, getString(text), "text/html", "UTF-8", null);
		else
			web.loadUrl(Const.getServiceURL() + "?api=" + 3 + "&mode=page&appkey=" + "YOUR_APP_KEY" + "&sid=" + DataSingleton.get().SID
					+ "&topic=" + page + "&id=" + getIntent().getLongExtra("ID", 0));
	}

	private void done() {
		result = task == 9 ? 2 : RESULT_OK;
		if (task == 2)
			FS_Utility.deleteFile("webview", this);
		else if (task == R.id.btn_buyDBs)
			Const.dbListChanged = true;
		finish();
	}

	@Override
	public void finish() {
		// LoginActivity reads the config of every result, also after the back key.
		setResult(result, new Intent().putExtra("config", config));
		super.finish();
	}

	/** Opens the page where the user may grant a denied send permission; result code 2 when granted. */
	public static void loadURLforDeniedPermission(Activity act, byte requestCode, SendData data) {
		Intent intent = new Intent(act.getApplicationContext(), WebViewActivity.class);
		intent.putExtra("task", 9);
		intent.putExtra("config", new WebViewConfig(data.URLforDeniedPermission));
		act.startActivityForResult(intent, requestCode);
	}
}
