/*
 * Management screen that wires its buttons to sharing, feedback, news, hue configuration,
 * calendar, backup sync and user export, hiding each button whose module or feature is inactive.
 * Sync starts a NetworkUtility task with code 18, and onFinishedRequest turns that code's result
 * into a toast. syncUsers builds a client list with loadUsers, asks the server which clients need
 * upload, zips their log and per-user files, and posts them through uploadZips in batches. The
 * users array and zips list are shared state: loadUsers must fill users before syncUsers indexes
 * it, and uploadZips sends whatever zips holds at that moment.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.ModuleAlert;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementActivity extends AJAX_Activity implements View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Rebuilt by loadUsers on each sync or restore, with an optional test object user at index 0;
	 * syncUsers looks entries up by ID here, and a successful sync sets it back to null.
	 */
	private User[] users;
	/**
	 * Number of users whose zip or batch upload failed in the current syncUsers run; reset at the
	 * start of syncUsers and restoreUsers, and shown in a toast when positive.
	 */
	private short failCount = 0;
	/**
	 * Archives queued for the next uploadZips call; syncUsers adds each zip it builds, then
	 * deletes the files and clears the list after every batch.
	 */
	private final ArrayList<File> zips = new ArrayList<File>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_management);

		findViewById(R.id.btn_buyDBs).setOnClickListener(this);
		findViewById(R.id.btn_explanation).setOnClickListener(this);
		findViewById(R.id.btn_haftung).setOnClickListener(this);
		findViewById(R.id.btn_imprint).setOnClickListener(this);
		findViewById(R.id.btn_feedback).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);

		// While the module is inactive the hue button is hidden and gets no listener, so onClick
		// never sees its ID.
		if (!Modules.hue.isActivated())
			findViewById(R.id.btn_conf_hue).setVisibility(View.GONE);
		else
			findViewById(R.id.btn_conf_hue).setOnClickListener(this);

		// Sync and restore stay usable when the module is active or when it can be paid with
		// credits.
		if (Modules.synchronization.isActivated() || Modules.synchronization.useCredits()) {
			findViewById(R.id.btn_sync).setOnClickListener(this);
			findViewById(R.id.btn_restore).setOnClickListener(this);
		}
		else {
			findViewById(R.id.btn_sync).setVisibility(View.GONE);
			findViewById(R.id.btn_restore).setVisibility(View.GONE);
		}

		if (Features.canSetScheduleTimes())
			findViewById(R.id.btn_open_cal).setOnClickListener(this);
		else
			findViewById(R.id.btn_open_cal).setVisibility(View.GONE);

		// Warns before the backup module expires; the user export check below does the same with
		// its own argument.
		if (Modules.synchronization.runsOutSoon())
			new ModuleAlert(this, getString(R.string.mod_backup), 3,
										  ModuleAlert.Bookable.MODULE, null).show();

		findViewById(R.id.btn_news).setOnClickListener(this);

		if (Modules.userExport.isActivated())
			findViewById(R.id.btn_user_export).setOnClickListener(this);
		else
			findViewById(R.id.btn_user_export).setVisibility(View.GONE);

		if (Modules.userExport.runsOutSoon())
			new ModuleAlert(this, getString(R.string.mod_user_export), 12,
										  ModuleAlert.Bookable.MODULE, null).show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume rather than once in onCreate, so returning to this screen
		// reflects the current news state.
		if (!IO_Util.hasNews(this))
			findViewById(R.id.btn_news).setVisibility(View.GONE);
		else
			findViewById(R.id.btn_news).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Hides the menu entry that would open this same screen.
		menu.findItem(R.id.action_manage).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(final View v) {
		// Any ID without its own case falls to default, which hands the view ID to WebViewActivity
		// as the task; the buy, explanation, liability and imprint buttons take that path.
		switch (v.getId()) {
		case R.id.btn_share:
			// Share and feedback open the same EmailActivity and differ only in the mode extra.
			final Intent shareIntent = new Intent(getApplicationContext(), EmailActivity.class);
			shareIntent.putExtra("mode", "share");
			startActivity(shareIntent);
			break;

		case R.id.btn_feedback:
			final Intent feedbackIntent = new Intent(getApplicationContext(), EmailActivity.class);
			feedbackIntent.putExtra("mode", "feedback");
			startActivity(feedbackIntent);
			break;

		case R.id.btn_news:
			String news = null;
			try {
				// A read failure leaves news null, so after the error toast no dialog appears.
				news = FS_Utility.fileGetCache("news.html", this);
			}
			catch (final IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
			}
			if (news != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.news);
				builder.setMessage(NetworkUtility.parseHTML(news));
				builder.setNeutralButton(R.string.OK, null);

				final AlertDialog alert = builder.create();
				// The message TextView can only be looked up after show(), so links in the parsed
				// HTML are made tappable after this call.
				alert.show();

				((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
			break;

		case R.id.btn_conf_hue:
			startActivity(new Intent(getApplicationContext(), HueConfigActivity.class));
			break;

		case R.id.btn_open_cal:
			final Intent calIntent = new Intent(getApplicationContext(), SendLogActivity.class);
			calIntent.putExtra(SendLogActivity.EXTRA_ANONYMOUS, true);
			startActivity(calIntent);
			break;

		case R.id.btn_sync:
			// Checks run in order: configured offline mode, no network, no session ID, then Wi-Fi;
			// only the last two branches start the sync task.
			if (Config.offline)
				Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
			else if (!NetworkUtility.isOnline(getApplicationContext())) // check
																		// for
																		// internet
																		// connection
				Toast.makeText(getApplicationContext(), getString(R.string.connect_to_internet), Toast.LENGTH_SHORT).show();
			else if (DataSingleton.get().SID.isEmpty()) // is logged in?
				Toast.makeText(getApplicationContext(), getString(R.string.please_login), Toast.LENGTH_SHORT).show();
			else if (NetworkUtility.isWifiConnected(getApplicationContext())) { // Wifi
																				// available?
				final ProgressDialog dialog = PopupController.getProgressDialog(this, getString(R.string.syncing));
				// Task code 18 is the one onFinishedRequest reacts to; the mobile data
				// confirmation starts the same task.
				new NetworkUtility((byte) 18).setDialog(dialog).execute(new String[0]);
			}
			else {
				// no WIFI connected: ask whether to continue with mobile data
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.attention);
				// The positive button routes to this activity's dialog onClick, which starts the
				// sync; cancel does nothing.
				builder.setPositiveButton(R.string.proceed_anyway, this);
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
			break;

		case R.id.btn_restore:
			Toast.makeText(getApplicationContext(), R.string.not_yet_implemented, Toast.LENGTH_LONG).show();
			break;

		case R.id.btn_user_export:
			// An IOException counts as a failed export (false), not as "no data yet" (null).
			Boolean exp = null;
			try {
				exp = FS_Utility.exportUserData(this);
			}
			catch (final IOException e1) {
				e1.printStackTrace();
				DebugUtility.logException(e1);
				exp = false;
			}

			// Three outcomes: null means nothing to export, true success, false any failure
			// including the IOException above.
			if (exp == null)
				Toast.makeText(getApplicationContext(), R.string.no_data_yet, Toast.LENGTH_SHORT).show();
			else if (exp)
				Toast.makeText(getApplicationContext(), R.string.job_done, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
			break;

		default:
			final Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("task", v.getId());
			startActivity(intent);
			break;
		}
	}

	/** zips and uploads the user data and logs the server asks for */
	public Boolean syncUsers(final ProgressDialog dialog) throws IOException {
		// Reset here because the field outlives a single run.
		failCount = 0; // reset counter

		// loadUsers also refills users, which the loop below indexes; null means the stored users
		// could not be parsed and the method returns null.
		final JSONArray list = loadUsers();
		if (list == null)
			return null;

		String answer = null;
		try {
			// Java always supports UTF-8, so the empty catch is not reached in practice; a null
			// answer from the request falls through to return null.
			answer = NetworkUtility.execRequest(Const.getServiceURL() + "/sync/?appkey=" + "YOUR_APP_KEY" + "&api="
										   + 3 + "&sid=" + DataSingleton.get().SID + "&mode=getClients4Upload"
										   + "&clientList=" + URLEncoder.encode(list.toString(), "UTF-8"), this);
		}
		catch (final UnsupportedEncodingException e1) {}

		if (answer != null) {
			try {
				final JSONObject json = new JSONObject(answer);

				// A positive error_no shows the server message and ends in the final return null.
				if (json.getInt("error_no") > 0)
					runOnUiThread(new AsyncToast(getApplicationContext(), json.getString("error_msg")));
				else {
					final JSONArray users2Upload = json.getJSONObject("data").getJSONArray("clientList2Upload");
					// false means the server listed no clients, distinct from true for a finished
					// upload and null for any error.
					if (users2Upload.length() == 0)
						return false;

					// The bar is sized by the listed clients and advanced by userCnt after each
					// batch.
					dialog.setMax(users2Upload.length());
					int totalSize = 0;
					final ArrayList<File> files = new ArrayList<File>();
					JSONArray userList = new JSONArray();
					short userCnt = 0;

					for (short i = 0; i < users2Upload.length(); i++) {
						files.clear();
						// Maps the server's client ID back to the local user through its index in
						// users.
						final User user2Upload = users[IO_Util.getUserIndexByID(users2Upload.getJSONObject(i).getInt("id"),
																				 users)];

						// The data flag sends the user's JSON record; the log flag, handled below,
						// sends files.
						if (users2Upload.getJSONObject(i).getBoolean("data"))
							userList.put(user2Upload.toJSON());

						// userCnt counts clients in the current batch that need anything, used
						// both for progress and for failCount when the batch fails.
						if (users2Upload.getJSONObject(i).getBoolean("data") || users2Upload.getJSONObject(i).getBoolean("log"))
							userCnt++;

						if (users2Upload.getJSONObject(i).getBoolean("log")) {
							// zip user logs and data
							final File logFile = new File(FS_Utility.getExternalDir(this),
														  IO_Util.generateLogFilename(user2Upload.getID()));
							files.add(logFile);

							// The log file is only sent when this per-user directory exists, since
							// the zip is built inside this branch.
							final File userDir = new File(FS_Utility.getExternalDir(this),
														  String.valueOf(user2Upload.getID()));
							if (userDir.exists()) {
								final File[] userFiles = userDir.listFiles();
								for (final File userFile : userFiles)
									if (userFile.isFile())
										files.add(userFile);

								// Named after the user ID, for example 7.zip for user 7, in the
								// external directory.
								final File zip = new File(FS_Utility.getExternalDir(this),
														  String.valueOf(user2Upload.getID()) + ".zip");
								// Queued before zipping so a failed archive can be taken out again
								// right after.
								zips.add(zip);
								if (!FS_Utility.zip(files.toArray(new File[files.size()]), zip)) {
									// count failure and drop the broken archive
									failCount++;
									zips.remove(zip);
								}
								else
									totalSize += zip.length();
							}
						}

						// upload in chunks of 16 MB
						if (totalSize > 16 * 1024 * 1024) {
							// Flush after the client that pushes the batch past 16 MB (16777216
							// bytes): zips of 10, 5 and 3 MB reach 18 MB, so all three go up with
							// userList, progress moves by 3 and the counters restart.
							if (!uploadZips(userList))
								failCount += userCnt;
							dialog.incrementProgressBy(userCnt);
							for (final File zip : zips)
								zip.delete();
							userCnt = 0;
							userList = new JSONArray();
							totalSize = 0;
							zips.clear();
						}
					}// end of loop through user2upload

					// upload zips
					if (!uploadZips(userList))
						failCount += userCnt;
					// Progress and cleanup mirror the in-loop flush, so the bar ends at the number
					// of clients that needed anything, which can be below its maximum.
					dialog.incrementProgressBy(userCnt);
					for (final File zip : zips)
						zip.delete();
					zips.clear();

					// true only when no zip or batch failed; otherwise the count is shown and null
					// returned.
					if (failCount <= 0)
						return true;
					runOnUiThread(new AsyncToast(getApplicationContext(), getString(R.string.failed_for_users1) + " "
															 + failCount + " " + getString(R.string.failed_for_users2)));
				}
			}
			catch (final JSONException e) {
				runOnUiThread(new AsyncToast(getApplicationContext(), getString(R.string.error_flawed_server_response)));
				e.printStackTrace();
				DebugUtility.logException(e);
			}
		}
		// null covers a missing answer, a server error, failed users and a malformed response.
		return null;
	}

	/**
	 * Posts the JSON records in userList with every file in zips attached, returning true only
	 * when the server answers with error_no 0 or below; an IOException goes to
	 * processNetworkException, and it and a missing or malformed answer yield false. Deleting and
	 * clearing zips is left to the caller.
	 */
	public boolean uploadZips(final JSONArray userList) {
		String encoded = "";
		try {
			encoded = URLEncoder.encode(userList.toString(), "UTF-8");
		}
		catch (final UnsupportedEncodingException e1) {}

		String answer = null;
		try {
			answer = NetworkUtility._execPostRequest(Const.getServiceURL() + "/sync/?mode=uploadClientData" + "&api="
											   + 3 + "&sid=" + DataSingleton.get().SID + "&appkey="
											   + "YOUR_APP_KEY" + "&clientData=" + encoded,
													 zips.toArray(new File[zips.size()]), this);
		}
		catch (final IOException e) {
			e.printStackTrace();
			processNetworkException(e, null);
		}

		if (answer != null) {
			try {
				final JSONObject json = new JSONObject(answer);
				if (json.getInt("error_no") > 0) {
					runOnUiThread(new AsyncToast(getApplicationContext(), json.getString("error_msg")));
					return false;
				}
				return true;
			}
			catch (final JSONException e) {
				runOnUiThread(new AsyncToast(getApplicationContext(), getString(R.string.error_flawed_server_response)));
				e.printStackTrace();
				DebugUtility.logException(e);
			}
		}
		return false;
	}

	/**
	 * Same request pattern as syncUsers but asking which clients to download; returns null on
	 * error and false when the server lists none, after resetting failCount and loading users.
	 */
	public Boolean restoreUsers(final ProgressDialog dialog) throws IOException {
		failCount = 0; // reset counter

		final JSONArray list = loadUsers();
		if (list == null)
			return null;

		String answer = null;
		try {
			answer = NetworkUtility.execRequest(Const.getServiceURL() + "/sync/?appkey=" + "YOUR_APP_KEY" + "&api="
										   + 3 + "&sid=" + DataSingleton.get().SID + "&mode=getClients4Download"
										   + "&clientList=" + URLEncoder.encode(list.toString(), "UTF-8"), this);
		}
		catch (final UnsupportedEncodingException e1) {}

		if (answer != null) {
			try {
				final JSONObject json = new JSONObject(answer);

				if (json.getInt("error_no") > 0)
					runOnUiThread(new AsyncToast(getApplicationContext(), json.getString("error_msg")));
				else {
					final JSONArray users2Download = json.getJSONObject("data").getJSONArray("clientList2Download");
					if (users2Download.length() == 0)
						return false;
					else
						dialog.setMax(users2Download.length());

					// IMPLEMENT
				}

			}
			catch (final JSONException e) {
				runOnUiThread(new AsyncToast(getApplicationContext(), getString(R.string.error_flawed_server_response)));
				e.printStackTrace();
				DebugUtility.logException(e);
			}
		}

		return null;
	}

	/**
	 * Puts the test object user with ID -1 at index 0 when that feature is on and shifts stored
	 * users up by start: with the test user and two stored users, users has length 3 and stored
	 * entries land at 1 and 2. A JSON failure returns null; an IO failure shows a toast and keeps
	 * only the test user, if any.
	 */
	private JSONArray loadUsers() {
		// load user data and create JSON
		byte start = 0;
		if (Features.hasTestObjectUser()) {
			users = new User[1];
			users[0] = new User(-1, User.Type.OBJECT, getString(R.string.object_user1), getString(R.string.object_user2));
			start = 1;
		}
		else
			users = new User[0];

		try {
			final JSONArray usersJSON = IO_Util.loadUsers(this);
			if (usersJSON.length() > 0) {
				if (users.length == 0)
					users = new User[usersJSON.length()];
				else {
					final User temp = users[0];
					users = new User[usersJSON.length() + 1];
					users[0] = temp;
				}
				for (short i = 0; i < usersJSON.length(); i++)
					users[i + start] = new User((JSONObject) usersJSON.get(i));
			}
		}
		catch (final JSONException e1) {
			e1.printStackTrace();
			DebugUtility.logException(e1);
			return null;
		}
		catch (final IOException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_io_read));
		}

		// Each entry carries id and ts_user, plus ts_log when that user's log file exists.
		final JSONArray list = new JSONArray();
		for (short i = 0; i < users.length; i++) {
			final JSONObject user = new JSONObject();
			try {
				user.put("id", users[i].getID());
				user.put("ts_user", users[i].getLastChange());
			}
			catch (final JSONException e) {
				DebugUtility.logException(e);
			}

			// timestamp of the log file (sec)
			final File logFile = new File(FS_Utility.getExternalDir(this), IO_Util.generateLogFilename(users[i].getID()));
			if (logFile.exists())
				try {
					// lastModified is in milliseconds, so 12345 ms becomes 12 seconds.
					user.put("ts_log", logFile.lastModified() / 1000L);
				}
				catch (final JSONException e) {
					DebugUtility.logException(e);
				}

			list.put(user);
		}
		return list;
	}

	@Override
	public void onFinishedRequest(final byte task, final Boolean success, final Object resultData) {
		// Only task 18 with a non-null result shows a toast; a null result shows nothing here.
		if (task == 18 && success != null) {
			if (success) {
				// Cleared so the next sync reloads users through loadUsers.
				users = null;
				Toast.makeText(getApplicationContext(), getString(R.string.users_success), Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(getApplicationContext(), getString(R.string.already_up_to_date), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Only the positive button of the mobile data question uses this listener, so it starts
		// the same sync task as the Wi-Fi branch.
		final ProgressDialog popup = PopupController.getProgressDialog(this, getString(R.string.syncing));
		new NetworkUtility((byte) 18).setDialog(popup).execute(new String[0]);
	}
}
