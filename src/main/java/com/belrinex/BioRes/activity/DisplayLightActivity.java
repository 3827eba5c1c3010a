/*
 * Fills the screen with one colour for a countdown and can re-test at fixed intervals with a
 * camera photo whose server answer sets the next colour. A Counter background task counts seconds
 * and pauses while a re-test is running. Its trigger opens the camera on the UI thread,
 * onPictureTaken saves and uploads the image with PostUtility, and onFinishedRequest parses the
 * answer, logs it, recolours the layout and resumes the count. The awaitingResult flag, shared
 * across these threads, keeps onResume from restarting the count before an answer arrives. The
 * activity ends when the count reaches zero, on a confirmed cancel or after an error; a cancel and
 * the popup for a bad answer also set Const.backToSelection.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.utils.PostUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayLightActivity extends AJAX_Activity implements
		DialogInterface.OnClickListener, Camera.PictureCallback {

	/**
	 * Intent extra keys: repeat is the interval in seconds between re-tests as a short, color is
	 * the starting ARGB colour, and length is the countdown in seconds.
	 */
	public static final String INTENT_EXTRA_REPEAT = "repeat";
	public static final String INTENT_EXTRA_COLOR = "color";
	public static final String INTENT_EXTRA_DURATION = "length";
	/**
	 * Seconds left, counted down by Counter once per unpaused second.
	 */
	int duration = 0;
	private int color = 0;
	private Counter counter = null;
	private short repeatInterval = 0;
	/**
	 * Photo of the latest re-test; it is uploaded and its relative path goes into the log entry.
	 */
	File lastImage = null;
	private ProgressDialog spinner = null;
	/** Set while a re-test's answer is awaited or its error shown; the countdown stays paused. */
	private volatile boolean awaitingResult = false;
	private LinearLayout layout;
	private SurfaceView surface;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for the whole countdown instead of letting it dim.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		duration = getIntent().getIntExtra(INTENT_EXTRA_DURATION, 0);
		color = getIntent().getIntExtra(INTENT_EXTRA_COLOR, 0);
		// Starts only with a positive duration and a negative colour. An ARGB int is negative when
		// the alpha's top bit is set, as with any opaque colour such as 0xFF000000. Anything else
		// closes the activity at once.
		if (duration > 0 && color < 0) {
			repeatInterval = getIntent().getShortExtra(INTENT_EXTRA_REPEAT, (short) 0);
			layout = new LinearLayout(this);
			layout.setBackgroundColor(color);
			surface = new SurfaceView(this);
			// The camera needs a preview surface before takePicture, so a 1x1 SurfaceView serves
			// as one without covering the colour.
			surface.setLayoutParams(new ViewGroup.LayoutParams(1, 1)); // auf Minimum
																// setzen
			layout.addView(surface);
			setContentView(layout);
			counter = new Counter();
			// THREAD_POOL_EXECUTOR runs this long loop in parallel instead of holding the default
			// serial AsyncTask executor for the whole countdown.
			counter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			spinner = PopupController.getProgressDialog(this,
					R.string.be_patient);
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The countdown stops while the screen is not visible and resumes on return, unless a
		// re-test's answer is still awaited.
		if (counter != null)
			counter.setPaused(true);
		// Cancelling only when finishing lets a paused count survive a trip to the background;
		// cancel(true) also interrupts the one-second sleep.
		if (counter != null && isFinishing())
			counter.cancel(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (counter != null && !awaitingResult)
			counter.setPaused(false);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// While a count exists, Back asks for confirmation; this activity handles both dialog
		// buttons.
		if (counter != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmation);
			builder.setMessage(R.string.really_cancel);
			builder.setNegativeButton(R.string.no, this);
			builder.setPositiveButton(R.string.yes, this);
			builder.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Only Yes stops the count; Const.backToSelection makes the checklist screen close on
		// resume. No just dismisses the dialog and leaves the count as it is.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			counter.cancel(true);
			counter = null;
			Const.backToSelection = true;
			finish();
		}
		dialog.dismiss();
	}

	short getRepeatInterval() {
		return repeatInterval;
	}

	ProgressDialog getSpinner() {
		return spinner;
	}

	public SurfaceView getSurface() {
		return surface;
	}

	/**
	 * Background countdown that ticks once per second; the paused flag is set from both the UI
	 * thread and this task.
	 */
	private class Counter extends AsyncTask<Void, Void, Void> {

		private volatile boolean paused;

		@Override
		protected Void doInBackground(final Void... params) {
			// The loop ticks every second even while paused, so a resume takes effect within a
			// second; only an unpaused tick uses up a second.
			while (duration > 0) {
				if (!isCancelled()) {
					if (!isPaused()) {
						duration--;
						DebugUtility.log("noch " + duration + " Sekunden");
						// A re-test fires when the remaining seconds hit a multiple of the
						// interval, but not at zero: 600 s with an interval of 120 fires at 480,
						// 360, 240 and 120 seconds left.
						if (getRepeatInterval() > 0
								&& duration % getRepeatInterval() == 0
								&& duration > 0) {
							DebugUtility.log("repeat now");
							// Pausing and setting awaitingResult before the UI work stops further
							// ticks until a valid answer in onFinishedRequest clears both.
							awaitingResult = true;
							setPaused(true);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									getSpinner().show();
									if (Camera.getNumberOfCameras() > 1)
										cam = Camera.open(1);
									else
										cam = Camera.open(0);
									try {
										cam.setPreviewDisplay(getSurface()
												.getHolder());
										cam.startPreview();
										// The third takePicture argument is the JPEG callback, so
										// onPictureTaken receives the compressed image and
										// releases the camera.
										cam.takePicture(null, null,
												DisplayLightActivity.this);
									} catch (final IOException e) {
										e.printStackTrace();
										Toast.makeText(
												getApplicationContext(),
												R.string.error_pic_flawed,
												Toast.LENGTH_LONG).show();
										DebugUtility.logException(e);
										// On failure the camera is released and the activity ends
										// while the count stays paused.
										cam.release();
										finish();
									}
								}
							});
						}
					}
				} else
					break;

				// sleep 1 s.
				try {
					// An interrupt from cancel(true) is swallowed; the next pass then sees
					// isCancelled and leaves the loop.
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs only when the loop ends without cancellation, that is when duration reaches
			// zero, because AsyncTask calls onCancelled instead after a cancel.
			finish();
		}

		public boolean isPaused() {
			return paused;
		}

		public void setPaused(final boolean paused) {
			this.paused = paused;
			if (paused)
				DebugUtility.log("counter paused");
			else
				DebugUtility.log("counter continued");
		}
	}

	/**
	 * Camera opened for a re-test; shared between the UI runnable and onPictureTaken, which
	 * releases it.
	 */
	Camera cam;

	@Override
	public void onFinishedRequest(final byte task, final Boolean success,
			final Object resultData) {
		// Acts only on task -1 with a known outcome; a failed request is treated like an empty
		// reply.
		if (task == -1 && success != null) {
			boolean showPopup = false;
			com.belrinex.BioRes.model.Result[] results = new com.belrinex.BioRes.model.Result[0];
			String popupMessage = "";

			final String jsonString = success ? (String) resultData : "";
			if (!jsonString.isEmpty()) {
				try {
					final JSONObject json = new JSONObject(jsonString);
					if (!json.isNull("data")) {
						final JSONArray resultsArray = json.getJSONObject(
								"data").getJSONArray("results");
						// The server's credit balance replaces the local one on every answer that
						// has data.
						DataSingleton.get().userCredits = (short) json
								.getJSONObject("data").getInt("avail_credits");
						if (resultsArray == null || resultsArray.length() == 0) {
							showPopup = true;
							popupMessage = getString(R.string.error_no_results);
						} else {
							JSONObject match;
							results = new com.belrinex.BioRes.model.Result[resultsArray.length()];
							final JSONObject result = new JSONObject();
							// Log entry fields: time in seconds, the text from
							// DataSingleton.extraText, the photo path from
							// FS_Utility.getRelativePath, and format version 3.
							result.put("time", new Date().getTime() / 1000);
							result.put("text", DataSingleton.get().extraText);
							result.put("img",
									FS_Utility.getRelativePath(lastImage, this));
							result.put("v", 3);
							final JSONArray resultsJSON = new JSONArray();
							for (int i = 0; i < resultsArray.length(); i++) {
								match = resultsArray.getJSONObject(i);
								resultsJSON.put(match.getString("title"));
								// Each match becomes a Result. Literal backslash-n pairs in the
								// description become line separators, and send and potenz are true
								// only for the string 1.
								results[i] = new com.belrinex.BioRes.model.Result(match.getInt("db_id"),
										match.getInt("item_id"),
										match.getString("title"),
										match.optString("subtitle"),
										match.getString("text"),
										match.optString("group"),
										match.getString("url"),
										match.getString("source"),
										match.getString("description")
												.replaceAll("\\\\n",
														System.getProperty("line.separator")),
										match.getString("send").equals("1"),
										match.getString("potenz").equals("1"),
										match.optString("potency"),
										match.isNull("percent") ? null
												: Float.valueOf(match
														.getString("percent")),
										match.isNull("intensity") ? null
												: Integer.valueOf(match
														.getInt("intensity")),
										match.optString("subtest_id"),
										match.optString("subtest_text"), null,
										new Date());
							}
							// The first title must read N,M;R,G,B, with N from 0 to 65999, M from
							// 10 to 100 and each colour part from 0 to 255, for example
							// 1200,85;255,128,0. Anything else throws a JSONException, so no log
							// entry is written and the flawed-results popup appears.
							final String component = "(0|[1-9][0-9]?|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
							if (results[0].getTitle().matches(
									"^(0|[1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-5][0-9]{3})"
											+ ",(100|[1-9][0-9]);("
											+ ((component + ",")) + "){2}" + component))
								result.put("db_IDs", IO_Util.generateDBList(
										DataSingleton.get().getDBs(),
										getTestType(), (short) -1));
							else
								throw new JSONException(
										"Result of lighttest has invalid structure!");
							result.put("DBs", getString(R.string.lightTest));
							try {
								IO_Util.makeLogEntry(result, this);
							} catch (final IOException e) {
								e.printStackTrace();
								Toast.makeText(getApplicationContext(),
										R.string.error_saving_log,
										Toast.LENGTH_SHORT).show();
								DebugUtility.logException(e);
							}
						}
					} else {
						// No data object means a server error; an empty or literal "null" message
						// falls back to the general error text.
						DebugUtility.logError("Server-Fehler:"
								+ json.getInt("error_no")
								+ "\nFehlertext: " + json.getString("error_msg"));
						showPopup = true;
						popupMessage = json.getString("error_msg");
						if (popupMessage.isEmpty()
								|| popupMessage.equalsIgnoreCase("null"))
							popupMessage = getString(R.string.error_general);
					}
				} catch (final JSONException e) {
					popupMessage = getString(R.string.flawed_results);
					showPopup = true;
					e.printStackTrace();
					DebugUtility.logException(e);
				}
			} else {
				showPopup = true;
				popupMessage = getString(R.string.error_flawed_server_response);
			}
			// The spinner closes in every outcome of this branch.
			spinner.dismiss();
			if (showPopup) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Errors stop here: the only button returns to the main selection, and the count
				// stays paused because awaitingResult remains set.
				builder.setNeutralButton(R.string.back_to_main_menu,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
								Const.backToSelection = true;
								finish();
							}
						});
				builder.setTitle("");
				builder.setMessage(popupMessage);
				builder.show();
			} else {
				// The part after ';' of the validated first title gives the new colour; for
				// example, 255,128,0 becomes Color.rgb(255,128,0). Clearing awaitingResult before
				// unpausing lets onResume resume the count again.
				final String[] values = results[0].getTitle().split(";")[1]
						.split(",");
				color = Color.rgb(Integer.parseInt(values[0]),
						Integer.parseInt(values[1]),
						Integer.parseInt(values[2]));
				layout.setBackgroundColor(color);
				awaitingResult = false;
				counter.setPaused(false);
			}
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		boolean error = true;
		// The camera is released first, so it is free before any file work or early exit.
		cam.release();
		try {
			File pictureFile = IO_Util.createImageFile(this);
			// Without an image file the activity leaves through the base Back handling, which
			// skips this class's confirmation dialog.
			if (pictureFile == null) {
				new AsyncToast(getApplicationContext(),
						getString(R.string.error_creating_pics_dir)).run();
				super.onBackPressed();
				return;
			}

			if (!pictureFile.exists()) {
				DebugUtility.logError("onPicTaken",
						"Error creating media file, check storage permissions");
			} else {
				lastImage = pictureFile;
				// The stream closes even if write throws; error is cleared only after the bytes
				// are written.
				try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
					fos.write(data);
				}
				error = false;
			}

		} catch (FileNotFoundException e) {
			DebugUtility.logError("onPicTaken",
					"File not found: " + e.getMessage());
			DebugUtility.logException(e);
		} catch (IOException e) {
			DebugUtility.logError("onPicTaken",
					"Error accessing file: " + e.getMessage());
			DebugUtility.logException(e);
		}
		// On any failure the user is told and the activity leaves without confirmation, with the
		// count still paused. Otherwise the photo is uploaded with DataSingleton's testID, and the
		// answer comes back through onFinishedRequest.
		if (error)
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							R.string.error_pic_flawed, Toast.LENGTH_LONG)
							.show();
					DisplayLightActivity.super.onBackPressed();
				}
			});
		else
			new PostUtility()
					.setListener(this)
					.setFiles(lastImage)
					.execute(
							Long.valueOf(DataSingleton.get().testID));
	}
}
