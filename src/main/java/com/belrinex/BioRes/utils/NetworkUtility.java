package com.belrinex.BioRes.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.HueConfigActivity;
import com.belrinex.BioRes.activity.LoginActivity;
import com.belrinex.BioRes.activity.ManagementActivity;
import com.belrinex.BioRes.interfaces.OnFinishedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMonoData;
import com.belrinex.BioRes.model.WebViewConfig;
import com.belrinex.BioRes.view.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Runs one server task off the UI thread and hands its result to the activity that started it,
 * on the UI thread, through onFinishedRequest.
 */
public class NetworkUtility extends AsyncTask<String, Integer, Boolean> {

	/** Use only Wi-Fi for server calls. */
	public static boolean onlyWLAN = false;

	private final byte task;
	private final BaseActivity activity;
	private ProgressDialog dialog;
	private Object inputData;
	private Object resultData;
	/** The session and the request base, taken when the task is made (logout runs after the start screen is gone). */
	private final String sid = DataSingleton.get().SID;
	private final String base = Const.getServiceURL() + "?api=3&appkey=YOUR_APP_KEY&sid=" + sid;
	/** The last answer with an error_no. */
	private JSONObject error;

	public NetworkUtility(byte task) {
		this.task = task;
		this.activity = FlowController.currentActivity;
	}

	public NetworkUtility setDialog(ProgressDialog dialog) {
		this.dialog = dialog;
		return this;
	}

	public NetworkUtility setInputData(Object data) {
		this.inputData = data;
		return this;
	}

	@Override
	protected void onPreExecute() {
		if (dialog != null && activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			return runTask(params);
		} catch (Exception e) {
			if (activity != null)
				activity.processNetworkException(e, activity.getString(e instanceof JSONException
						? R.string.error_flawed_server_response : R.string.error_no_answer));
			else
				DebugUtility.logException(e);
			return task == 18 ? null : false;
		}
	}

	private Boolean runTask(String... params) throws Exception {
		JSONObject data;
		switch (task) {
			case 2:
				DB[] dbs = IO_Util.parseDatabases(execRequest(base + "&mode=dblist", activity), activity);
				if (dbs != null)
					DataSingleton.get().setDBs(dbs);
				return dbs != null;
			case 4:
				if ((data = call("&mode=entries&db_ids=" + params[0])) == null)
					return false;
				Result[] results = new Result[data.getJSONArray("entries").length()];
				for (int i = 0; i < results.length; i++)
					results[i] = result(data.getJSONArray("entries").getJSONObject(i));
				resultData = results;
				return true;
			case 5:
				return login(params);
			case 6:
				return ((LoginActivity) activity).changeLogin(params[0], params[1]);
			case 7:
				execRequest(base + "&mode=logout", activity);
				if (DataSingleton.get().SID.equals(sid))
					DataSingleton.get().SID = "";
				return true;
			case 8:
				if ((data = call("&mode=resetPwd&email=" + URLEncoder.encode(params[0], "UTF-8"))) == null)
					return false;
				activity.runOnUiThread(new AsyncToast(activity.getApplicationContext(), data.getString("msg")));
				return true;
			case 9:
				return send((Result[]) inputData, Boolean.parseBoolean(params[0]));
			case 10:
				if ((data = call("&mode=details&db_id=" + params[0] + "&item_id=" + params[1])) == null)
					return false;
				resultData = result(data.getJSONObject("entry"));
				return true;
			case 11:
				if ((data = call("&mode=news")) == null)
					return false;
				FS_Utility.filePutCache(data.getString("html"), "news.html", activity);
				return !data.getString("html").isEmpty();
			case 12:
				if (call("&mode=register&email=" + URLEncoder.encode(params[0], "UTF-8") + "&pwd=" + DataUtility.MD5(params[1])) == null)
					return false;
				Config.contactEmail = params[0];
				Config.pwd = params[1];
				return true;
			case 13:
				return IO_Util.getBridgeIP((HueConfigActivity) activity);
			case 14:
				return download(params[0], new File(params[1]));
			case 15:
				if ((data = call("&mode=pdf&visit=" + URLEncoder.encode(params[0], "UTF-8"))) == null)
					return false;
				try (OutputStream out = new FileOutputStream(IO_Util.getPDF(DataSingleton.get().currentUser.getID(), (Long) inputData, activity))) {
					out.write(Base64.decode(data.getString("pdf"), Base64.DEFAULT));
				}
				return true;
			case 17:
				SendData send = (SendData) inputData;
				return sound("&mode=wave&colors=" + IO_Util.generateColorList(send) + "&pre=" + IO_Util.generatePreColorList(send),
						new File(activity.getCacheDir(), "orgon.wav"));
			case 18:
				return ((ManagementActivity) activity).syncUsers(dialog);
			case 20:
				if ((data = call("&mode=cache")) == null)
					return false;
				for (Iterator<String> it = data.getJSONObject("dbs").keys(); it.hasNext(); ) {
					String id = it.next();
					FS_Utility.filePutCache(data.getJSONObject("dbs").getJSONArray(id).toString(), "DB_" + id + ".json", activity);
				}
				return true;
			case 21:
				if ((data = call("&mode=search&q=" + URLEncoder.encode(params[0], "UTF-8"))) == null)
					return false;
				for (DB db : DataSingleton.get().getDBs())
					db.setSearchResult("");
				for (int i = 0; i < data.getJSONArray("matches").length(); i++) {
					DB db = DataSingleton.get().getDBbyID(data.getJSONArray("matches").getJSONObject(i).getInt("db_id"));
					if (db != null)
						db.setSearchResult(data.getJSONArray("matches").getJSONObject(i).getString("text"));
				}
				return true;
			case 22:
				return move(FS_Utility.getPublicExternalDir(), FS_Utility.getExternalDir(activity, false));
			case 23:
				return sound("&mode=music&item_id=" + params[0], FS_Utility.getSoundFile(Integer.parseInt(params[0]), "wav", activity));
			case 24:
				Result[] chosen = (Result[]) inputData;
				return sound("&mode=musicTest&base=" + params[0] + "&test_id=" + params[1] + "&items=" + IO_Util.generateItemIDList(chosen),
						FS_Utility.getSoundFile(DataSingleton.get().currentUser.getID(), Long.parseLong(params[1]),
								IO_Util.generateItemNameList(chosen), "wav", activity));
			default:
				return false;
		}
	}

	/** Task 5: logs in by device hash or e-mail and password, then keeps and applies what the server sends. */
	private Boolean login(String... params) throws Exception {
		DataSingleton.get().gotWrongPwd = false;
		JSONObject data = call("&mode=login&device=" + DataUtility.getDeviceID(activity) + "&version=" + DataUtility.getAppVersion(activity)
				+ (params.length == 2 ? "&email=" + URLEncoder.encode(params[0], "UTF-8") + "&pwd=" + DataUtility.MD5(params[1])
				: "&hash=" + IO_Util.getHash()));
		if (data == null) {
			DataSingleton.get().gotWrongPwd = error.getInt("error_no") == LoginActivity.ERROR_WRONG_PASSWORD;
			return false;
		}
		DataSingleton.get().SID = data.getString("sid");
		IO_Util.setHash(data.getString("hash"), activity);
		if (params.length == 2) {
			Config.contactEmail = params[0];
			Config.pwd = params[1];
		}
		// the same order as IO_Util.loadConfig: the modules decide which parts of conf apply
		JSONObject conf = data.getJSONObject("conf");
		FS_Utility.filePutContent(data.getJSONArray("mods").toString(), "mods", activity);
		FS_Utility.filePutContent(conf.toString(), "conf", activity);
		IO_Util.loadModules(data.getJSONArray("mods"), activity);
		DataSingleton ds = DataSingleton.get();
		ds.mali = conf.optInt("sendMali", -1) == 1;
		ds.uta = conf.optInt("sendUta", -1) == 1;
		ds.subHeadTestStd = conf.getJSONObject("test_subtitle").getString("std");
		ds.credits_send = (byte) conf.getInt("credits_send");
		ds.recommendHTML = conf.optString("recommendationHTML", activity.getString(R.string.share_text));
		IO_Util.loadBatchTests(conf.getJSONArray("batchTests"));
		IO_Util.loadDBSets(conf.getJSONObject("dbsets"));
		if (Modules.sendMore.isActivated() || Modules.sendMore.useCredits()) {
			IO_Util.loadSendOptions(conf.optJSONArray("sendOptions"));
			IO_Util.loadInterruptions(conf.optJSONArray("sendInterruption"));
		}
		if (Modules.splitDBs.isActivated())
			IO_Util.loadTabs(conf.getJSONObject("tabcfg"));
		resultData = IO_Util.parseWebView(data.optJSONObject("webview"), activity);
		if (!(resultData instanceof WebViewConfig && ((WebViewConfig) resultData).block))
			FS_Utility.deleteFile("webview", activity);
		JSONObject update = data.optJSONObject("update");
		Const.updateVersion = update == null ? "" : update.getString("version");
		Const.updateURL = update == null ? "" : update.getString("url");
		Const.updateLimit = update == null ? 0 : update.getLong("limit");
		return true;
	}

	/** Task 9: the colours to send the results with, or the page that tells why they may not be sent. */
	private Boolean send(Result[] results, boolean mono) throws Exception {
		SendData send = mono ? new SendMonoData() : new SendData();
		resultData = send;
		JSONObject data = call("&mode=send&items=" + IO_Util.generateItemIDList(results) + "&potencies="
				+ URLEncoder.encode(IO_Util.generateItemPotenzList(results), "UTF-8") + "&mono=" + mono);
		if (data == null) {
			if (error.optJSONObject("data") == null)
				return null;
			send.URLforDeniedPermission = error.getJSONObject("data").getString("url");
			return false;
		}
		send.preColors = DataUtility.textToColors(data.getString("pre"), activity);
		send.sendColors = DataUtility.textToColors(data.getString("send"), activity);
		send.postColors = DataUtility.textToColors(data.getString("post"), activity);
		send.sendOffset = (short) data.getInt("offset");
		if (mono)
			((SendMonoData) send).delay = (short) data.getInt("delay");
		return true;
	}

	/** GET of base + args: the answer's data, or null after showing the server's error. */
	private JSONObject call(String args) throws IOException, JSONException {
		String answer = execRequest(base + args, activity);
		if (answer == null)
			throw new IOException("no answer to " + args);
		JSONObject json = new JSONObject(answer);
		if (json.getInt("error_no") == 0)
			return json.optJSONObject("data") == null ? new JSONObject() : json.getJSONObject("data");
		error = json;
		activity.runOnUiThread(new AsyncToast(activity.getApplicationContext(), json.getString("error_msg")));
		return null;
	}

	/** An entry of the server in the form of a test result. */
	private static Result result(JSONObject entry) throws JSONException {
		return new Result(entry.getInt("db_id"), entry.getInt("item_id"), entry.getString("title"), entry.optString("subtitle"), entry.getString("text"),
				entry.optString("group", ""), entry.getString("url"), entry.getString("source"), entry.getString("description"),
				entry.getString("send").equals("1"), entry.getString("potenz").equals("1"), entry.optString("potency"),
				entry.isNull("percent") ? null : Float.valueOf(entry.getString("percent")), entry.isNull("intensity") ? null : entry.getInt("intensity"),
				entry.optString("subtest_id", ""), entry.optString("subtest_text", ""), null, null);
	}

	/** Downloads a sound into the file; the result is the Bundle PlaybackActivity reads. */
	private Boolean sound(String args, File file) throws IOException {
		if (!download(base + args, file))
			return false;
		Bundle bundle = new Bundle();
		bundle.putString("file", file.getAbsolutePath());
		bundle.putInt("length", Math.round(IO_Util.getAudioLength(file)));
		resultData = bundle;
		return true;
	}

	private static boolean download(String url, File file) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try (OutputStream out = con.getResponseCode() >= 400 ? null : new FileOutputStream(file)) {
			if (out != null)
				copy(con.getInputStream(), out);
			return out != null;
		} finally {
			con.disconnect();
		}
	}

	/** Moves the files of a folder into another one and removes the emptied folder. */
	private static boolean move(File from, File to) {
		boolean moved = to.exists() || to.mkdirs();
		for (File f : from.listFiles())
			moved &= f.isDirectory() ? move(f, new File(to, f.getName())) : f.renameTo(new File(to, f.getName()));
		return moved && from.delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (task != 7 && activity instanceof OnFinishedListener)
			((OnFinishedListener) activity).onFinishedRequest(task, success, resultData);
	}

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		return !onlyWLAN || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static CharSequence parseHTML(String html) {
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
	}

	public static String extractDomain(String url) {
		String host = url == null ? null : Uri.parse(url).getHost();
		return host == null ? "" : host;
	}

	/** GET of the URL; the answer's body, or null when the server answered with an error. */
	public static String execRequest(String url, BaseActivity act) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			return readAnswer(con);
		} finally {
			con.disconnect();
		}
	}

	/** POST of the files as multipart form data to the URL, which carries all other parameters. */
	public static String _execPostRequest(String url, File[] files, BaseActivity act) throws IOException {
		String boundary = "----BioRes" + System.currentTimeMillis();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			for (int i = 0; i < files.length; i++) {
				out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
						+ files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				copy(new FileInputStream(files[i]), out);
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + boundary + "--\r\n");
			out.close();
			return readAnswer(con);
		} finally {
			con.disconnect();
		}
	}

	private static String readAnswer(HttpURLConnection con) throws IOException {
		if (con.getResponseCode() >= 400)
			return null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		copy(con.getInputStream(), buffer);
		return buffer.toString("UTF-8");
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		int n;
		try {
			while ((n = in.read(b)) > 0)
				out.write(b, 0, n);
		} finally {
			in.close();
		}
	}
}
