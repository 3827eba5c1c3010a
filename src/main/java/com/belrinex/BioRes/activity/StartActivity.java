/*
 * Resets the session on entry, prepares the user list when user selection is enabled, and shows
 * terms checkboxes whose flags are saved to the config on every change. The agree button, or an
 * automatic check in onCreate, leads to triggerLogin, which opens the login activity without UI
 * when a cached config is usable or the device is online. A separate chain runs from a permission
 * result with request code 1 to triggerMove, whose network task 22 reports back through
 * onFinishedRequest and may then log in. On destroy it logs out if a session exists and clears
 * cached state.
 */
package com.belrinex.BioRes.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.IOException;

import org.json.JSONException;

public class StartActivity extends AJAX_Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// set the logo
		if (DataUtility.arrayContains(App.APP_MODE, new byte[]{1, 2, 14, 17, 15, 16, 19, 20})) {
			// The icon changes only when App.APP_MODE is one of the listed values.
			getActionBar().setIcon(R.drawable.logo_trans);
		}
		// set the title
		setTitle(R.string.version);
		
		super.onCreate(savedInstanceState);

		// The handler is wrapped only if it is not already a DebugUtility, so recreating this
		// activity does not stack one wrapper on another.
		Thread.UncaughtExceptionHandler eh = Thread.getDefaultUncaughtExceptionHandler();
		if (!(eh instanceof DebugUtility))
			Thread.setDefaultUncaughtExceptionHandler(new DebugUtility(eh));
		Const.backToSelection = false;
		// delete old SID from old user
		DataSingleton.get().SID = "";
		// Clearing the user and SID here means a later onDestroy logs out only a session opened
		// after this screen appeared.
		DataSingleton.get().currentUser = null;
		
		if (Features.hasUserSelection()) {
			// create file
			if (!FS_Utility.fileExists("users", getApplicationContext())) {
				// create empty user list
				try {
					// An empty JSON array gives later readers of the user list a parseable file.
					FS_Utility.filePutContent("[]", "users", getApplicationContext());
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_while_saving, 
							Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
				}
			}
			try {
				// Checklists are deleted on every start when user selection is available; a
				// failure is only logged.
				IO_Util.deleteChecklists(this, null);
			} catch (IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
		}

		// single user login case
		if (Config.skipIntro && Config.dsgvo  && !FS_Utility.oldExternalDirExists()) {
			// Auto login needs both the intro-skip and consent flags and no old external
			// directory. The layout below is still set up afterwards.
			triggerLogin(StartActivity.this);
		}
		
		
		setContentView(R.layout.activity_start);
		CheckBox cb = (CheckBox) findViewById(R.id.cb_gelesen);
		// Each box starts from its saved flag and writes back through onCheckedChanged.
		cb.setChecked(Config.gelesen);
		cb.setOnCheckedChangeListener(this);
		cb = (CheckBox) findViewById(R.id.cb_seen);
		cb.setChecked(Config.skipIntro);
		cb.setOnCheckedChangeListener(this);
		
		cb = (CheckBox) findViewById(R.id.cb_dsgvo);
		cb.setChecked(Config.dsgvo);
		cb.setOnCheckedChangeListener(this);
		
		cb = (CheckBox) findViewById(R.id.cb_privacy);
		cb.setChecked(Config.privacy);
		cb.setOnCheckedChangeListener(this);
		
		findViewById(R.id.btn_read_haftung).setOnClickListener(this);
		findViewById(R.id.btn_read_info).setOnClickListener(this);
		findViewById(R.id.btn_read_privacy).setOnClickListener(this);
		findViewById(R.id.btn_read_dsgvo).setOnClickListener(this);
		findViewById(R.id.btn_agree).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.tv_welcome);
		
		tv.setText(getString(R.string.welcome) + " " + "BIORES personal");
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The user selection item is hidden only if the inflated menu contains it.
		MenuItem mi = menu.findItem(R.id.action_select_user); 
		if (mi != null) mi.setVisible(false);
		
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resyncs this box with Config.skipIntro each time the screen returns to the foreground.
		CheckBox cb = (CheckBox) findViewById(R.id.cb_seen);
		cb.setChecked(Config.skipIntro);
	}

	static void triggerLogin(AbstractActivity act) {
		
		// A cached config counts only when the conf file exists and no webview file does; in that
		// case login starts even offline.
		boolean cachedConf = FS_Utility.fileExists("conf", act)
				&& !FS_Utility.fileExists("webview", act);
		
		if (cachedConf || NetworkUtility.isOnline(act)) {
			Intent login = new Intent(act.getApplicationContext(), LoginActivity.class);
			login.putExtra(LoginActivity.EXTRA_MODE, LoginActivity.MODE_NO_UI);
			act.startActivity(login);
		} else {
			Toast.makeText(act.getApplicationContext(), R.string.connect_to_internet, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_settings_menu).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onClick(View v) {
		DebugUtility.log("Start.onClick");
		String url;
		switch (v.getId()) {
		case R.id.btn_agree:
			// Agreeing first requires the read box, then both the data-protection and privacy
			// boxes. Each missing step shows its own toast and stops.
			if (!Config.gelesen) {
				Toast.makeText(getApplicationContext(), R.string.please_read, 
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (!Config.dsgvo || !Config.privacy) {
				Toast.makeText(getApplicationContext(), R.string.please_accept, 
						Toast.LENGTH_LONG).show();
				break;
			}
			triggerLogin(StartActivity.this);
			break;
		case R.id.btn_read_haftung:
		case R.id.btn_read_privacy:
		case R.id.btn_read_info:
			// The clicked view's ID is passed as the task extra, so WebViewActivity chooses which
			// text to show from it.
			Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
			webIntent.putExtra("task", v.getId());
			startActivity(webIntent);
			break;
		case R.id.btn_read_dsgvo:
			url = "https://dejure.org/gesetze/DSGVO/13.html";	// link to DSGVO 
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// If no app handles the view intent, the same text opens in WebViewActivity with this
			// button's ID as the task.
			try {
				startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				// show webview instead
				webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
				webIntent.putExtra("task", v.getId());
				startActivity(webIntent);
			}
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
			break;
		}		
	}

	@Override
	public void onDestroy() {
		// log out and delete cache before next start
		if (!DataSingleton.get().SID.isEmpty()) {
			// When offline, the logout is not retried; the user only sees a toast.
			if (NetworkUtility.isOnline(getApplicationContext())) {
				(new NetworkUtility((byte) 7)).execute();
			} else {
				Toast.makeText(getApplicationContext(), R.string.logout_failed, 
						Toast.LENGTH_LONG).show();
			}
		}
		// Cached news, the database list and the backup-domain flag are reset so the next start
		// does not reuse them.
		FS_Utility.deleteFileFromCache("news.html", getApplicationContext());
		
		DataSingleton.get().setDBs(new DB[0]);
		Const.useBackupDomain = false;
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the matching flag is updated, but the whole config is saved after any box change.
		switch (buttonView.getId()) {
		case R.id.cb_gelesen:
			Config.gelesen = isChecked;
			break;
		case R.id.cb_dsgvo:
			Config.dsgvo = isChecked;
			break;
		case R.id.cb_privacy:
			Config.privacy = isChecked;
			break;
		case R.id.cb_seen:
			Config.skipIntro = isChecked;
			break;
		}
		// A save failure shows a toast and is logged, while the in-memory flag keeps the new
		// value.
		try {
			IO_Util.saveConfig(getApplicationContext());
		} catch (JSONException | IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_saving_conf, 
					Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		}
	}
	
	/**
	 * starts the move task in the background and shows a progress dialog
	 */
	public void triggerMove() {
		// The dialog is passed to the network task rather than shown here.
		ProgressDialog dialog = PopupController.getProgressDialog(this, 
				getString(R.string.be_patient) + " 1/2");
		(new NetworkUtility((byte) 22)).setDialog(dialog).execute();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], 
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0 
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// A denied or cancelled request closes this screen instead of running the
					// move.
					finish();
				} else {
					triggerMove();
				}
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
		}
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData) {
		// Only results of task 22, started by triggerMove, are handled. Failure closes the screen;
		// success logs in automatically under the same two flags as onCreate, without its
		// old-directory check.
		if (task == 22) {
			if (!success) {
				finish();
				return;
			}
			if (Config.skipIntro && Config.dsgvo) {
				triggerLogin(StartActivity.this);
			}
		}
	}
}
