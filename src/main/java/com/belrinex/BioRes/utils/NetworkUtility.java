package com.belrinex.BioRes.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.interfaces.OnFinishedListener;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
				activity.processNetworkException(e, null);
			else
				DebugUtility.logException(e);
			return false;
		}
	}

	private Boolean runTask(String... params) throws Exception {
		switch (task) {
			default:
				return false;
		}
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
