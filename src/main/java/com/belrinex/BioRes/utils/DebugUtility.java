package com.belrinex.BioRes.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.belrinex.BioRes.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * class to write into logcat and static access to the stack trace
 */
public class DebugUtility implements Thread.UncaughtExceptionHandler {

	/**
	 * Only the two info-level log methods check this flag; logError and logException always write.
	 */
	public static boolean debug = false;
	/**
	 * Handler to pass uncaught exceptions on to after logging; when null, the process exits with
	 * status 2 instead.
	 */
	private final Thread.UncaughtExceptionHandler handler;
	
	public DebugUtility(Thread.UncaughtExceptionHandler handler) {
		this.handler = handler;
	}

	/**
	 * write text into logcat
	 * @param msg text to write
	 */
	public static void log(String msg) {
		if (debug)
			Log.i("Debug", msg == null ? "NULL" : msg);
	}

	/**
	 * write text into logcat
	 * @param tag tag to mark message in logcat
	 * @param msg text to write
	 */
	public static void log(String tag, String msg) {
		if (debug)
			Log.i(tag, msg == null ? "NULL" : msg);
	}

	/**
	 * write text into the error stream
	 * @param msg text to write
	 */
	public static void logError(String msg) {
		System.err.println(msg);
	}

	/**
	 * write text into logcat
	 * @param tag tag to mark message in logcat
	 * @param msg text to write
	 */
	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * read logcat and write content into string
	 * @return logcat content
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getLogCat() {
		StringBuilder log = new StringBuilder();
		String line;

		Process process = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d");
			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				while ((line = br.readLine()) != null)
					log.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			return null;
		} finally {
			if (process != null)
				process.destroy();
		}
		// Fields are not zero-padded here, unlike the "dd.MM.yyyy HH:mm:ss" entries in error.log.
		// Returns null when logcat cannot be started.
		return new SimpleDateFormat("d.M.y H:m:s").format(new Date()) + "\n" + log.toString() + "\n";
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logged first, with isCrash true so the entry has no "caught " prefix, because the
		// delegate may end the process.
		logException(thread, ex, true);
		if (handler == null)
			System.exit(2);
		else
			handler.uncaughtException(thread, ex);
	}
	
	public static boolean hasLoggedExceptions(BaseActivity act) {
		File log = new File(FS_Utility.getExternalDir(act), "error.log");
		// An existing but empty error.log counts as having no logged exceptions.
		return log.isFile() && log.length() > 0;
	}
	
	public static boolean clearErrorLog(BaseActivity act) {
		return FS_Utility.deleteFileExternal("error.log", act);
	}
	
	/**
	 * write exception to the error log
	 * @param ex exception to log
	 */
	public static void logException(Throwable ex) {
		logException(Thread.currentThread(), ex);
	}

	/**
	 * write exception to the error log
	 * @param thr thread the exception occured on
	 * @param ex exception to log
	 */
	public static void logException(Thread thr, Throwable ex) {
		logException(thr, ex, false);
	}

	/**
	 * write exception to the error log
	 * @param thr thread exception occured on
	 * @param ex exception to log
	 * @param isCrash is exception fatal / does the application crash
	 */
	@SuppressLint("SimpleDateFormat")
	public static void logException(Thread thr, Throwable ex, boolean isCrash) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		
		// Entry layout: timestamp line, optional "caught ", stack trace, "on <thread name>", then
		// blank lines separating entries.
		StringBuilder b = new StringBuilder(sdf.format(new Date()));
		b.append('\n');
		
		if (!isCrash)
			b.append("caught ");
		b.append(result.toString()).append("\non ").append(thr.getName()).append("\n\n\n");
		printWriter.close();
		try {
			result.close();
		} catch (IOException e) {}
		
		try {
			// Appended to error.log in the external dir. IOException and RuntimeException are only
			// printed, so they never reach the caller, including uncaughtException.
			FS_Utility.filePutContentExternal(b.toString(), "error.log", true, FlowController.currentActivity);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}
	

}
