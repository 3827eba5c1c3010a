/*
 * Common base for the app's activities: it records each one as FlowController.currentActivity on
 * create, resume and result, loads the shared Config, test values and hue when they are not loaded
 * yet, and forces the chosen Config.lang locale. On N_MR1 and later the locale is applied in
 * attachBaseContext; on older releases onCreate and onConfigurationChanged apply it through
 * setLocale. onCreate also rebuilds the DataSingleton session (current user, SID, extraText,
 * backup-domain flag) from the bundle that onSaveInstanceState fills under the same keys.
 * Subclasses also get the test type passed along intents without an action, and a shared
 * network-error handler.
 */
package com.belrinex.BioRes.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.interfaces.UnstableActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;

public abstract class BaseActivity extends Activity {

	/**
	 * Request codes that tell apart which started activity a result belongs to; each value is
	 * distinct.
	 */
	static final byte REQ_BATCH_TEST = 101;
	static final byte REQ_CHANGE_USER = 102;
	static final byte REQ_REGISTER = 103;

	public static final String EXTRA_TEST_TYPE = "test_type";

	public static final byte REQUEST_WEBVIEW = 108;
	public static final byte REQ_BASE_FILES = 107;
	static final byte REQUEST_RULES = 106;
	static final byte REQUEST_RECORD_AUDIO = 105;
	static final byte REQUEST_TAKE_PHOTO = 104;
	static final byte REQUEST_TEST_PARAMS = 109;


	/**
	 * Language in force when this instance was created; onConfigurationChanged compares it with
	 * the device language to decide whether to recreate.
	 */
	private String lang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onCreate()");

		// Set first, so code that reads FlowController.currentActivity during creation already
		// gets this instance.
		FlowController.currentActivity = this;

		super.onCreate(savedInstanceState);

		// The static flag guards the load of config, test values and hue, so later activities skip
		// it.
		if (!Config.configLoaded) {
			IO_Util.loadConfig(this);
			IO_Util.loadTestValues(this);
			IO_Util.loadHue(this);
		}

		// Older devices need to reset the lang manually
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			String lang = DataUtility.getLanguage(this);
			// If the device language differs from the chosen one, setLocale updates the resources
			// and recreates the activity, and the rest of this base setup is skipped for this
			// instance.
			if (Config.lang != null && Config.lang.compareTo(lang) != 0) {
				setLocale(lang, Config.lang, true);
				return;
			}
		}

		lang = Config.getLang();

		// extraText is restored only when the singleton has lost it, with an empty string as
		// fallback so later reads never see null.
		if (DataSingleton.get().extraText == null) {
			if (savedInstanceState != null)
				//noinspection ConstantConditions
				DataSingleton.get().extraText = savedInstanceState.getString("extraText", "");
			else
				DataSingleton.get().extraText = "";
		}

		// A non-null bundle means the activity is being rebuilt, possibly in a fresh process with
		// an empty singleton, so session state is reloaded from disk and from the bundle.
		if (savedInstanceState != null) {
			if (!_isDBDownloader()) {
				if (DataSingleton.get().getDBs().length == 0)
					IO_Util.loadCachedDBs(this);
			}

			if (DataSingleton.get().currentUser == null) {
				try {
					User[] users = IO_Util.readUsers(this);
					// With no saved user the ID is -2; currentUser is set only when
					// getUserIndexByID returns a non-negative index.
					int uID = savedInstanceState.getInt("user", -2);
					short iUser = IO_Util.getUserIndexByID(uID, users);
					if (iUser > -1)
						DataSingleton.get().currentUser = users[iUser];
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);
					// A failed read of the user file shows an error and closes every activity of
					// this task instead of continuing without the user.
					finishAffinity();
					return;
				}
			}

			if (DataSingleton.get().SID.isEmpty())
				DataSingleton.get().SID = savedInstanceState.getString("SID", "");

			// The backup-domain flag is restored only together with a session ID; a missing key
			// reads as false.
			if (!DataSingleton.get().SID.isEmpty())
				Const.useBackupDomain = savedInstanceState.getBoolean("useBUP-API");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys match those read in onCreate: the user is saved by ID, and the flag is written only
		// when true, so its absence means false.
		if (DataSingleton.get().currentUser != null)
			outState.putInt("user", DataSingleton.get().currentUser.getID());
		if (!DataSingleton.get().SID.isEmpty())
			outState.putString("SID", DataSingleton.get().SID);
		outState.putString("extraText", DataSingleton.get().extraText);
		if (Const.useBackupDomain)
			outState.putBoolean("useBUP-API", true);
	}

	@Override
	public void onAttachedToWindow() {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onAttachedToWindow()");
		super.onAttachedToWindow();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".attachBaseContext()");
		// On N_MR1 and later the base context is wrapped in one whose configuration carries
		// Config.lang, so resources load in that language.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Config.lang != null) {
			Configuration conf = newBase.getResources().getConfiguration();
			conf.setLocale(new Locale(Config.lang));
			super.attachBaseContext(newBase.createConfigurationContext(conf));
		}
		else
			super.attachBaseContext(newBase);
	}

	/**
	 * Switches resources to newLang, or to the device language when newLang is null, returning
	 * early if that equals oldLang. With recreate true the activity is rebuilt unless it is
	 * unstable; otherwise the whole task is finished and StartActivity is launched. When oldLang
	 * is null and newLang already equals the device language, the check below fails and nothing
	 * changes.
	 */
	public void setLocale(String oldLang, String newLang, boolean recreate) {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".setLocale()");
		if (newLang == null) {
			newLang = Locale.getDefault().getLanguage();
			if (newLang.compareTo(oldLang) == 0)
				return;
		}

		if (oldLang != null || Locale.getDefault().getLanguage().compareTo(newLang) != 0) {
			Locale myLocale = new Locale(newLang);
			Resources res = getResources();
			Configuration conf = res.getConfiguration();

			// Before N the public locale field is assigned; Configuration.setLocale is used from N
			// on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				conf.locale = myLocale;
			else
				conf.setLocale(myLocale);

			Intent restart;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
				// Only releases before N_MR1 push the change into the live resources here; later
				// ones get it from attachBaseContext when the activity is rebuilt.
				res.updateConfiguration(conf, res.getDisplayMetrics());
				if (recreate) {
					if (!this.isUnstable())
						this.recreate();
					return;
				}
				else
					restart = new Intent(this, StartActivity.class);
			}
			else {
				if (recreate) {
					if (!this.isUnstable())
						this.recreate();
					return;
				}
				else
					restart = new Intent(this.getApplicationContext(), StartActivity.class);
			}

			// The task is closed before the restart so no activity keeps the old language; the
			// restart intent goes through startActivity below and so keeps the test type.
			this.finishAffinity();
			startActivity(restart);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onConfigChanged()");

		// Without a chosen language the activity follows the device and is rebuilt only when that
		// language differs from the one captured at creation. With one, passing an empty oldLang
		// makes setLocale reapply Config.lang and recreate.
		if (Config.lang == null) {
			if (lang.compareTo(DataUtility.getLanguage(this)) != 0 && !this.isUnstable())
				recreate();
		}
		else
			setLocale("", Config.lang, true);
	}

	boolean _isTestLogViewer() {
		return false;
	}

	boolean _isDBDownloader() {
		return false;
	}

	boolean isUnstable() {
		// Activities implementing UnstableActivity are never recreated by the locale logic.
		return this instanceof UnstableActivity;
	}

	public TestType getTestType() {
		Bundle extras = getIntent().getExtras();
		// Null when the intent has no extras or no such key; the cast expects the extra to be a
		// TestType.
		return extras == null ? null : (TestType) extras.get(EXTRA_TEST_TYPE);
	}

	public boolean isSpecialTest() {
		// True only for LIGHT, ORGON and PARAMS; any other or missing type gives false.
		return getTestType() == TestType.LIGHT || getTestType() == TestType.ORGON || getTestType() == TestType.PARAMS;
	}

	@Override
	protected void onResume() {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onResume()");

		FlowController.currentActivity = this;

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only re-registers this activity as current, without calling super.
		FlowController.currentActivity = this;
	}

	@Override
	protected void onStart() {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onStart()");
		super.onStart();
	}

	@Override
	protected void onPause() {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onPause()");

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DebugUtility.log("lifecycle", getClass().getSimpleName() + ".onDestroy()");

		super.onDestroy();
	}

	@Override
	public void startActivity(Intent intent) {
		// Intents with no action carry this activity's test type forward, so a chain of screens
		// keeps the same test.
		if (intent.getAction() == null && getTestType() != null)
			intent.putExtra(EXTRA_TEST_TYPE, getTestType());
		super.startActivity(intent);
	}

	/**
	 * Toasts are posted through runOnUiThread, so this can be called from a worker thread. An
	 * unknown host is shown as a hint to connect; any other error is printed, logged and, when
	 * text is not null, shown.
	 */
	public void processNetworkException(Exception e, String text) {
		if (e instanceof UnknownHostException) {
			if (DebugUtility.debug)
				e.printStackTrace();
			this.runOnUiThread(new AsyncToast(getApplicationContext(), R.string.connect_to_internet));
		}
		else {
			e.printStackTrace();
			if (text != null)
				this.runOnUiThread(new AsyncToast(getApplicationContext(), text));
			DebugUtility.logException(e);
		}
	}

	public void processNetworkException(Exception e, int textResource) {
		this.processNetworkException(e, this.getString(textResource));
	}
}
