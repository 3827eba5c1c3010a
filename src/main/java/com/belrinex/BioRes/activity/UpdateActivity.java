package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.services.UpdateService;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.FileProvider;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Activity to update the app if a new version is available
 */
public class UpdateActivity extends AJAX_Activity implements DialogInterface.OnClickListener {
	
	private boolean serviceStarted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.update_available);
		String text = getString(R.string.your_version) + " ";
		text += DataUtility.getAppVersion(getApplicationContext()).get() + "\n";
		text += getString(R.string.new_version) + " ";
		text += Const.updateVersion + "\n";
		DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());	//	Get local format for date
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(getApplicationContext());	//	Get local format for time
		text += getString(R.string.to_be_updated_until) + " " + df.format(new Date(Const.updateLimit * 1000L)) + " - " + tf.format(new Date(Const.updateLimit * 1000L)) + "\n";
		text += getString(R.string.install_when);
		alert.setMessage(text);
		alert.setPositiveButton(R.string.now, this);
		alert.setNegativeButton(R.string.later, this);
		alert.setCancelable(false);
		alert.show();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onFinishedRequest(byte task, Boolean success, Object result) {
		if (success) {
			Toast.makeText(getApplicationContext(), R.string.download_successfull, Toast.LENGTH_LONG).show();
			
			triggerUpdate();
		} else {
			Toast.makeText(getApplicationContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Tries to trigger the update process. Above Android 9 (Pie),
	 * this uses the PackageInstaller Session API to install the APK.
	 * On older versions, it falls back to the standard Intent.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void triggerUpdate() {
		final File f = FS_Utility.getAPK(this);
		if (f == null) return;

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL
			);
			params.setInstallReason(
					PackageManager.INSTALL_REASON_USER
			);
			params.setAppLabel(getString(R.string.version));

			PackageInstaller installer = getPackageManager().getPackageInstaller();
			int sessionId;
			try {
				sessionId = installer.createSession(params);
			} catch (IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
				Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				return;
			}

			try (FileInputStream in = new FileInputStream(f);
				 PackageInstaller.Session session = installer.openSession(sessionId)) {

				try (OutputStream out = session.openWrite(getPackageName(), 0, f.length())) {
					byte[] buffer = new byte[1024];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					// Wait for data to be written to disk
					session.fsync(out);
				}

				// Commit the session; the result is delivered to UpdateService
				Intent intent = new Intent(this, UpdateService.class);
				PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_MUTABLE);
				session.commit(pendingIntent.getIntentSender());

				// We set serviceStarted to true so onResume can finish this activity
				serviceStarted = true;
			} catch (IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
				Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//	Ask the user to install the APK
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			//	Provide the Uri through FileProvider
			Uri contentUri = FileProvider.getUriForFile(
					this,
					getString(R.string.fileprovider),
					f
			);

			launchUpdate(contentUri, intent);
		} else {
			Uri intentUri = Uri.fromFile(f);
			Intent intent = new Intent(Intent.ACTION_VIEW);

			launchUpdate(intentUri, intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (serviceStarted) {
			//	Close the activity
			finish();
			
		}
	}

	private void launchUpdate(Uri contentUri, Intent intent) {
		intent.setDataAndType(
				//	The Uri reference to the file
				contentUri,
				//	File type
				"application/vnd.android.package-archive"
		);
		intent.setFlags(
				//	Grant read access to the Uri
				Intent.FLAG_GRANT_READ_URI_PERMISSION
						//	Start in a new task
						| Intent.FLAG_ACTIVITY_NEW_TASK
		);
		startActivity(intent);
		//	Close the activity
		finish();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			File f = FS_Utility.getAPK(this);
			if (f == null) {
				return;
			}
			ProgressDialog progress = PopupController.getProgressDialog(
					this,
					getString(R.string.downloading_update)
			);
			new NetworkUtility((byte) 14)
					.setDialog(progress)
					.execute(Const.updateURL, f.getAbsolutePath());
		} else {
			proceed();
		}
	}
	
	/**
	 * Proceeds to the next activity
	 */
	private void proceed() {
		if (Modules.clientManagement.isActivated()) {
			startActivity(new Intent(getApplicationContext(), SelectUserMed.class));
		} else {
			startActivity(new Intent(getApplicationContext(), SelectUserActivity.class));
		}
		//	Close the activity
		finish();
	}
}
