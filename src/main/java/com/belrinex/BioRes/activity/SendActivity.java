/*
 * Shows a reel of colours on screen for a counted-down duration, either as grids of rectangles
 * drawn by one or more DrawBoxView boxes or, in MONO mode, by recolouring the whole window from a
 * Renderer task. onCreate reads the intent extras and calls loadData, whose background task picks
 * the colours, fills colors through preRenderColors and then starts the boxes or the Renderer
 * together with a Counter. In scheduled runs loadData walks the job files user by user and picks a
 * pending repetition whose night window contains the current time. The colour index plays the pre
 * colours once, loops over the send colours until Counter sets isTimeUp, then plays the post
 * colours and ends through onDone, or through onBoxDone, which loads the next job. The UI thread,
 * the AsyncTasks and the executor thread share the pause state, lastStart, isTimeUp and the job
 * indices, and repetition status changes are written back to the user's job file by saveState.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.interfaces.UnstableActivity;
import com.belrinex.BioRes.model.CalibrationData;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.SendMonoData;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.utils.Receiver;
import com.belrinex.BioRes.utils.WakeLocker;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class SendActivity extends AbstractActivity implements View.OnClickListener, DialogInterface.OnClickListener,
		UnstableActivity {

	/**
	 * Intent extra keys read in onCreate; EXTRA_DURATION is also the key under which
	 * onSaveInstanceState stores the remaining seconds for a recreated activity.
	 */
	public static final String EXTRA_SEND_DATA = "send_data";

	public static final String EXTRA_DISABLE_RAYS = "disableRays";

	public static final String EXTRA_SCHEDULED = "scheduled";

	public static final String EXTRA_DURATION = "duration";

	public static final String EXTRA_SEND_MODE = "sendMode";

	public static final String EXTRA_TARGET = "target";

	/**
	 * Task that handles the countdown timer.
	 */
	private class Counter extends AsyncTask<Integer, Void, Void> {

		/**
		 * Read and written only through the synchronized accessors, because the invalidator thread
		 * and the Renderer call setPaused off the UI thread while doInBackground polls it.
		 */
		private boolean paused;

		/**
		 * Looked up when the Counter is constructed, which happens in loadData's onPostExecute
		 * after setContentView, so the view already exists.
		 */
		TextView clock = (TextView) findViewById(R.id.tv_clock);

		@Override
		protected Void doInBackground(final Integer... params) {

			// In CALIBRATE mode a separate thread lets onDraw count frames for five seconds,
			// starting after one second, and stores that count with the full-screen cell count as
			// the calibration.
			if (mode == SendMode.CALIBRATE) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							// While this flag is set, each DrawBoxView.onDraw increments
							// benchmarkCycles; in FULL mode buildDrawBoxes later derives sleepTime
							// from the saved count.
							setBenchmarkActive(true);
							Thread.sleep(5000);
							setBenchmarkActive(false);
							DebugUtility.log("benchmark", benchmarkCycles + " cycles");
							Config.calibration = new CalibrationData(DataUtility.getDeviceID(SendActivity.this), options.fullscreenWidth
									* options.fullscreenHeight, benchmarkCycles);
							// Persists the new calibration; a failure is reported on the UI
							// thread, since this runs on a plain thread.
							IO_Util.saveConfig(SendActivity.this);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						} catch (final JSONException | IOException e) {
							e.printStackTrace();
							runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_saving_conf));
							DebugUtility.logException(e);
						}
					}
				}).start();
			}

			// One second is taken off per loop pass; while paused the loop still sleeps but the
			// remaining time stays the same, so a pause lengthens the wall-clock run.
			int duration = params[0];
			while (duration > 0 && !this.isCancelled()) {
				if (!this.isPaused()) {
					duration--;
					// Mirrored into the activity so onSaveInstanceState keeps the remaining
					// seconds rather than the starting duration.
					SendActivity.this.duration = duration;
					// Example: 3725 remaining seconds gives hours 1, minutes floor(62.08) % 60 = 2
					// and seconds 5, so the clock reads "1:02:05"; minutes and seconds are
					// zero-padded, hours are not.
					final byte hours = (byte) Math.floor(duration / 3600f);
					final byte minutes = (byte) (Math.floor(duration / 60f) % 60);
					final byte seconds = (byte) (duration % 60);
					final String text = hours + (minutes > 9 ? ":" : ":0") + minutes + (seconds > 9 ? ":" : ":0") + seconds;
					// The TextView may only be touched on the UI thread, so the text is posted
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Counter.this.clock.setText(text);
						}
					});
					DebugUtility.log("noch " + duration + " Sekunden");
				}
				// cancel(true) interrupts this sleep; the exception is caught and the loop
				// condition then sees isCancelled and exits.
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			DebugUtility.log("lifecycle", "onPostExec");
			if (scheduled) {
				// This method is also called by hand from the dialog's neutral button right after
				// cancel, and isCancelled then reports true.
				if (this.isCancelled()) {
					// A cancelled countdown marks the repetition aborted, a finished one done.
					jobs[jobIndex].getJobs()[currentRepIndex] = RepetitionJob.JOB_ABORTED;
				} else {
					jobs[jobIndex].getJobs()[currentRepIndex] = RepetitionJob.JOB_DONE;
				}
				// Saved at once so the repetition's final status survives even if the app stops
				// before the next job.
				saveState(currentUserID);
			}
			// Switches DrawBoxView and Renderer from looping the send colours to playing the post
			// colours.
			isTimeUp = true;
			// The Renderer exists only in MONO mode; here it is stopped, the window background is
			// reset to white and onDone runs immediately.
			if (renderer != null) {
				renderer.cancel(false);
				renderer = null;
				tvSendHead.getRootView().setBackgroundColor(DataUtility.getColor(android.R.color.white, SendActivity.this));
				onDone();
			}
			// For scheduled runs, a time at or after endNight but with an hour before startNight's
			// hour ends the run. Example with endNight 06:30 and startNight 22:00: at 06:45 the
			// hour is 6, the minute 45 is at least 30 and 6 is below 22, so onDone runs; at 23:10
			// the hour is not below 22, so nothing happens.
			if (scheduled) {
				final Time now = new Time();
				if ((now.getHour() == Config.endNight.getHour() && now.getMinute() >= Config.endNight.getMinute())
						|| now.getHour() > Config.endNight.getHour()) {
					if (now.getHour() < Config.startNight.getHour()) {
						DebugUtility.log("Limit reached");
						onDone();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// lastStart is the reference for interrupt breaks: once data.interrupt[1] ms have
			// passed since it, drawing pauses for data.interrupt[2] ms.
			lastStart = new Date().getTime();
		}

		public synchronized boolean isPaused() {
			return this.paused;
		}

		/**
		 * Pausing appends a " ||" marker to the clock, and resuming strips every marker with
		 * replace, so several pauses are undone by a single resume.
		 */
		public synchronized void setPaused(final boolean paused) {
			this.paused = paused;
			if (paused) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						SendActivity.this.counter.clock.setText(SendActivity.this.counter.clock.getText() + " ||");

					}
				});
				DebugUtility.log("counter paused");
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						SendActivity.this.counter.clock.setText(SendActivity.this.counter.clock.getText().toString().replace(" ||", ""));

					}
				});
				DebugUtility.log("counter continued");
			}
		}
	}

	/**
	 * Fill the canvas and call listeners when done.
	 */
	private class DrawBoxView extends View {

		/**
		 * A single power-of-two flag that identifies this box in finishedBoxPattern when it
		 * reports completion through onBoxDone.
		 */
		private final int bit;

		/**
		 * Index into colors of the next colour to draw; it advances once per rectangle, so one
		 * frame shows consecutive colours across the cells.
		 */
		private int letterIndex = 0;

		private RectF[] mRectF;

		private int margin;

		/**
		 * Runs on the single executor thread after each onDraw: it waits sleepTime ms, then
		 * requests the next frame unless the counter is paused, so the view redraws in a loop. The
		 * second variant also enforces interrupt breaks, and both read data, which onCreate sets
		 * before any box is built.
		 */
		private Runnable invalidator = data.interrupt == null ? new Runnable() {

			@Override
			public void run() {
				try {
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
					}
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}

				// A paused counter ends the frame loop here; onResume restarts it by invalidating
				// every box.
				if (counter == null || !counter.isPaused()) {
					postInvalidate();
				}
			}

		} : new Runnable() {

			@Override
			public void run() {
				try {
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
					}
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
				// After data.interrupt[1] ms of drawing, the counter is paused and this thread
				// sleeps data.interrupt[2] ms, which halts both the countdown and the frame loop;
				// timing then restarts from now. Example: with 60000 and 10000, every minute of
				// drawing is followed by a ten-second break.
				if (new Date().getTime() > lastStart + data.interrupt[1]) {
					DebugUtility.log("breaker", "stopping " + Thread.currentThread().getName());
					counter.setPaused(true);
					try {
						Thread.sleep(data.interrupt[2]);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
					DebugUtility.log("breaker", "restarting");
					counter.setPaused(false);
					lastStart = new Date().getTime();
				}
				if (counter == null || !counter.isPaused()) {
					postInvalidate();
				}
			}
		};

		// size of a smallest rectangle

		private float width = 6 * IO_Util.getDensity(SendActivity.this);

		private float height = 6 * IO_Util.getDensity(SendActivity.this);

		/**
		 * Default grid of 34 by 34 cells; FULL and CALIBRATE modes replace it with the full-screen
		 * cell counts from options.
		 */
		private short rowCount = 34;

		private short colCount = 34;

		private int measuredHeight;

		private int measuredWidth;

		public DrawBoxView(final int bit) {
			super(SendActivity.this);

			this.bit = bit;

			// A 5 dp margin converted to pixels and applied as GridLayout margins in onLayout.
			this.margin = (int) (5 * IO_Util.getDensity(SendActivity.this));

			DebugUtility.log("margin", this.margin + " " + this);

			if (options != null) {
				this.width *= options.ratio;
				this.height *= options.ratio;
				if (mode == SendMode.FULL || mode == SendMode.CALIBRATE) {
					this.rowCount = options.fullscreenHeight;
					this.colCount = options.fullscreenWidth;
				}
			}

			// Example: the default 34 by 34 grid gives 1156 rectangles, and with density 2 and
			// ratio 1 each cell is 12 px, so the view measures 408 px square.
			final int num = this.rowCount * this.colCount;

			this.measuredHeight = Math.round(this.rowCount * this.height);

			this.measuredWidth = Math.round(this.colCount * this.width);

			this.mRectF = new RectF[num];

			int i = 0;
			for (int row = 0; row < this.rowCount; row++) {
				for (int col = 0; col < this.colCount; col++) {

					// Edges are rounded from multiples of the float cell size rather than
					// accumulated, so neighbouring cells share edges without gaps; a width of 7.5
					// gives columns 0–8, 8–15 and 15–23.
					final int left = Math.round(col * this.width);
					final int top = Math.round(row * this.height);
					final int right = Math.round((col + 1) * this.width);
					final int bottom = Math.round((row + 1) * this.height);
					this.mRectF[i] = new RectF(left, top, right, bottom);
					i++;
				}
			}
		}

		@Override
		protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
			// Only done when the layout changed, because setLayoutParams requests a new layout and
			// would otherwise trigger one on every pass. The cast holds because buildDrawBoxes
			// adds these views to a GridLayout.
			if (changed) {
				final GridLayout.LayoutParams margins = (GridLayout.LayoutParams) this.getLayoutParams();
				margins.setMargins(this.margin, this.margin, this.margin, this.margin);
				DebugUtility.log("lifecycle", "onLayout " + this.getLayoutParams());
				this.setLayoutParams(margins);
			}

		}

		/**
		 * Reports the fixed size computed in the constructor and ignores the parent's measure
		 * specs.
		 */
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			this.setMeasuredDimension(this.measuredWidth, this.measuredHeight);
		}

		@Override
		protected void onDraw(final Canvas canvas) {

			if (SendActivity.this.isBenchmarkActive()) {
				SendActivity.this.benchmarkCycles++;
			}
			// Once time is up, drawing continues from letterIndex through the rest of the send
			// colours and then the post colours. The frame that reaches the last colour reports
			// completion, to onBoxDone in scheduled runs so the next job waits for every box and
			// to onDone otherwise, and it leaves the remaining cells undrawn.
			if (SendActivity.this.isTimeUp) {
				for (int i = 0; i < this.mRectF.length; i++) {

					canvas.drawRect(this.mRectF[i], colors[this.letterIndex]);

					if (this.letterIndex < colors.length - 1) {
						this.letterIndex++;
					} else {
						if (scheduled) {
							SendActivity.this.onBoxDone(this.bit);
						} else {
							SendActivity.this.onDone();
						}
						break;
					}
				}
			} else {
				// While sending, if the whole frame fits below maxColorIndex the index simply
				// advances. Otherwise each cell wraps to pre_send_offset after maxColorIndex, so
				// the send colours loop and the pre colours play only once. Example: 10 pre, 100
				// send and 5 post colours give maxColorIndex 109, so with 1156 cells the index
				// wraps from 109 back to 10.
				if (this.letterIndex + this.mRectF.length < maxColorIndex) {
					for (int i = 0; i < this.mRectF.length; i++) {
						canvas.drawRect(this.mRectF[i], colors[this.letterIndex]);
						this.letterIndex++;
					}
				} else {
					for (int i = 0; i < this.mRectF.length; i++) {
						canvas.drawRect(this.mRectF[i], colors[this.letterIndex]);

						if (this.letterIndex < maxColorIndex) {
							this.letterIndex++;
						} else {
							this.letterIndex = pre_send_offset;
						}

					}
				}
			}
			// Schedules the next frame. Because the executor has a single thread, the sleeps of
			// several boxes run one after another, and buildDrawBoxes therefore divides the sleep
			// by boxCount to keep a whole round of boxes near options.sleep.
			executor.submit(this.invalidator);

		}
	}

	/**
	 * Smooth version only.
	 */
	private class Renderer extends AsyncTask<Void, Void, Void> {
		/**
		 * Set from onPause and onResume; while it is true the loop neither recolours nor advances
		 * letterIndex.
		 */
		private boolean paused = false;

		private int letterIndex = 0;

		@Override
		protected Void doInBackground(final Void... params) {
			while (!this.isCancelled()) {
				if (!this.isPaused()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each step paints the whole window in one colour by setting the root
							// view's background.
							tvSendHead.getRootView().setBackgroundColor(colors[Renderer.this.letterIndex].getColor());
						}
					});

					// Applies the same interrupt break as the DrawBoxView invalidator, pausing the
					// counter for data.interrupt[2] ms.
					if (data.interrupt != null && new Date().getTime() > lastStart + data.interrupt[1]) {
						DebugUtility.log("breaker", "stopping " + Thread.currentThread().getName());
						counter.setPaused(true);
						try {
							Thread.sleep(data.interrupt[2]);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
						DebugUtility.log("breaker", "restarting");
						counter.setPaused(false);
						lastStart = new Date().getTime();
					}
					// Uses the same index rules as DrawBoxView: the pre colours play once, the
					// send colours loop from pre_send_offset to maxColorIndex, and the post
					// colours play once after time is up.
					if (!isTimeUp) {
						if (this.letterIndex < maxColorIndex) {
							this.letterIndex++;
						} else {
							this.letterIndex = pre_send_offset;
						}
					} else {
						if (this.letterIndex < colors.length - 1) {
							this.letterIndex++;
						} else {

							// In scheduled runs the next job is loaded, and because loadData
							// creates a new Renderer and Counter, this task ends here.
							if (scheduled) {
								isTimeUp = false;
								jobIndex++;
								loadData(false);
								return null;
							} else {
								onDone();
							}
						}
					}

					try {
						// In MONO mode sleepTime comes from SendMonoData.delay.
						Thread.sleep(sleepTime);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		public boolean isPaused() {
			return this.paused;
		}

		public void setPaused(final boolean paused) {
			this.paused = paused;
			if (paused) {
				DebugUtility.log("renderer paused");
			} else {
				DebugUtility.log("renderer continued");
			}
		}
	}

	/**
	 * The full colour reel built by preRenderColors: pre colours, then the send colours from the
	 * offset on, then post colours. It stays null until the first load succeeds, and loadData
	 * checks this to choose between finish and onDone.
	 */
	Paint[] colors;

	/**
	 * Loading dialog; in scheduled runs it also shows job-file progress and is hidden rather than
	 * dismissed between jobs so it can be shown again.
	 */
	ProgressDialog dialog;

	private GridLayout grid;

	/** Thread that handles the countdown timer. */
	Counter counter = null;

	/** Thread that fills the canvas in the smooth version. */
	Renderer renderer = null;

	/** Layout options derived from the screen size. */
	SendOptions options = null;

	/** How many boxes are on the screen. */
	byte boxCount = 0;

	/** Mask for when every box is full */
	private int fullBoxPattern = 0;

	/** Mask to check whether all boxes finished drawing */
	private int finishedBoxPattern = 0;

	/**
	 * Delay in ms between frames. It comes from SendMonoData.delay in MONO, from the calibration
	 * in FULL, and from options.sleep or 80 divided by boxCount otherwise; in CALIBRATE mode it
	 * stays 0.
	 */
	short sleepTime = 0;

	private TextView tvSendHead;

	private TextView tvUserData;

	/**
	 * Index of the first send colour in colors; the send loop wraps back to it.
	 */
	int pre_send_offset = 0;

	/**
	 * Index of the last send colour; the post colours follow it.
	 */
	int maxColorIndex;

	/**
	 * Set by Counter when the countdown ends and read by the drawing and Renderer threads to
	 * switch to the post colours; onBoxDone and the Renderer clear it before loading the next job.
	 */
	boolean isTimeUp = false;

	/**
	 * Remaining seconds of the countdown; loadJob replaces it for each scheduled job.
	 */
	int duration;

	SendData data = null;

	/**
	 * Runs the DrawBoxView invalidators one at a time and is shut down in onDestroy.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	private boolean scheduled = false;

	long lastStart = 0;

	/**
	 * Number of onDraw calls counted while benchmarkActive is set.
	 */
	private short benchmarkCycles = 0;

	synchronized boolean isBenchmarkActive() {
		return this.benchmarkActive;
	}

	synchronized void setBenchmarkActive(final boolean benchmarkActive) {
		this.benchmarkActive = benchmarkActive;
	}

	private boolean benchmarkActive = false;

	/**
	 * Job files listed at a scheduled start; the list stays empty otherwise, and an empty list in
	 * a scheduled run ends the activity.
	 */
	File[] jobFiles = new File[0];

	/**
	 * -1 marks an unscheduled run. A scheduled onCreate raises it to 0, and loadData advances it
	 * as each file's jobs are used up until it reaches jobFiles.length.
	 */
	short jobFileIndex = -1;

	private SendMode mode;

	int jobIndex = 0;

	/**
	 * Jobs of the current user. In unscheduled logging runs the last entry is the tracked one, and
	 * its first repetition holds the status.
	 */
	RepetitionJob[] jobs = null;

	/**
	 * Counts job files that failed to load; onDone shows an error dialog when it is above zero.
	 */
	short failCount = 0;

	private User[] users = null;

	/**
	 * Parsed from the current job file's name and used to save status and to show the user's name.
	 */
	private int currentUserID = -1;

	/**
	 * Index of the repetition being sent in the current scheduled job; it is set by loadData and
	 * given its final status by Counter or by the cancel dialog.
	 */
	short currentRepIndex = -1;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// Wraps the default uncaught-exception handler in DebugUtility only once; the instanceof
		// check stops repeated wrapping when the activity is created again.
		final Thread.UncaughtExceptionHandler ueHandler = Thread.getDefaultUncaughtExceptionHandler();

		if (!(ueHandler instanceof DebugUtility)) {
			Thread.setDefaultUncaughtExceptionHandler(new DebugUtility(ueHandler));
		}

		super.onCreate(savedInstanceState);

		this.dialog = PopupController.getProgressDialog(this, R.string.loading);

		this.scheduled = getIntent().getBooleanExtra(EXTRA_SCHEDULED, false);
		final Handler handler = new Handler();
		// Removes the schedule notification two seconds after a scheduled start on Android 10 and later.
		if (this.scheduled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					((NotificationManager) SendActivity.this.getSystemService(NOTIFICATION_SERVICE)).cancel(Receiver.NOTE_ID_SCHEDULE);
				}
			}, 2000);
		}

		this.data = (SendData) getIntent().getExtras().get(EXTRA_SEND_DATA);
		if (this.data == null) {
			this.data = new SendData();
		}

		setContentView(R.layout.activity_send);

		this.mode = (SendMode) getIntent().getExtras().get(EXTRA_SEND_MODE);

		this.tvSendHead = (TextView) this.findViewById(R.id.tv_sendHead);

		this.tvUserData = (TextView) this.findViewById(R.id.tv_sendUserData);

		DebugUtility.log("lifecycle", "layout inflated");

		// Scheduled runs read all users so loadData can show the current user's name, and they
		// stop behind a dialog when either send module is not activated.
		if (this.scheduled) {
			try {
				this.users = IO_Util.readUsers(this);
			} catch (final IOException | JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
				finish();
				return;
			}
			if (!Modules.send.isActivated() || !Modules.sendMore.isActivated()) {
				new AlertDialog.Builder(this).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						SendActivity.this.finish();

					}
				}).setTitle(R.string.error).setCancelable(false).setMessage(R.string.mods_expired).show();
				return;
			}

			// The wake lock and the show-when-locked window let a scheduled start appear on a
			// locked screen; onStart releases the lock once the activity is started.
			WakeLocker.acquire(this);
			makeVisible();
			this.jobFiles = IO_Util.getJobFiles(this);
			// Moving from -1 to 0 is what makes loadData take the scheduled path.
			this.jobFileIndex++;
			this.dialog.setMax(this.jobFiles.length);
			this.dialog.setProgress(0);
			// horizontal progress bar
			this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Shows progress as the processed file count over the total, for example "2 / 5".
			this.dialog.setProgressNumberFormat("%1d / %2d");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Receiver.activateSchedule(SendActivity.this);
				}
			}, 3000);
			final Button info = (Button) this.findViewById(R.id.btn_info);
			info.setVisibility(View.VISIBLE);
			info.setOnClickListener(this);
		} else {
			// A recreated activity continues from the saved remaining seconds instead of the
			// intent's full duration.
			if (savedInstanceState != null) {
				this.duration = savedInstanceState.getInt(EXTRA_DURATION);
			} else {
				this.duration = getIntent().getExtras().getInt(EXTRA_DURATION);
			}

			// Only on first creation, so a recreated activity does not repeat it.
			if (getIntent().getBooleanExtra(EXTRA_DISABLE_RAYS, false) && savedInstanceState == null) {
				IO_Util.disableEverything(this);
			}

			// Unscheduled runs other than calibration log into the current user's job list, and
			// jobIndex points at its last entry, which loadData marks started.
			if (Features.logUnscheduledJobs() && this.mode != SendMode.CALIBRATE) {
				try {
					this.jobs = IO_Util.getJobs(this, DataSingleton.get().currentUser.getID(), true);
					this.jobIndex = this.jobs.length - 1;
				} catch (final JSONException | IOException e) {
					e.printStackTrace();
					DebugUtility.logException(e);
				}
			}
		}

		// A scheduled start with no job files ends at once and releases the wake lock.
		if (this.jobFiles.length == 0 && this.scheduled) {
			this.finish();
			WakeLocker.release();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			DebugUtility.log("lifecycle", "window flag set");

			// options stays null without the sendMore module or its credits, and the boxes then
			// use the 34 by 34 default in a single box.
			if (Modules.sendMore.isActivated() || Modules.sendMore.useCredits()) {
				final Point size = DataUtility.getScreenSize(this);
				this.options = DataUtility.getSendOptions(size.x, size.y);
			}

			if (this.mode == SendMode.CALIBRATE) {
				this.tvSendHead.setText(R.string.calibration);
			} else if (getIntent().getIntExtra(EXTRA_TARGET, 0) != R.id.btn_sendNowObject) {
				this.tvSendHead.setText(R.string.sendToPerson);
				if (!this.scheduled) {
					showUserName(DataSingleton.get().currentUser);
				}
			} else if (this.mode != SendMode.FULL) {
				this.tvSendHead.setText(R.string.sendToObject);
				this.tvUserData.setText(R.string.put_object_on_display);
			}
			// MONO shows colours over the whole window: the header and clock are hidden, a tap on
			// their parent shows them for 2.5 seconds through onClick's default branch, and the
			// data extra must be a SendMonoData for the cast.
			if (this.mode == SendMode.MONO) {
				loadData(savedInstanceState != null);
				this.sleepTime = ((SendMonoData) this.data).delay;
				this.tvSendHead.setVisibility(View.GONE);
				this.tvUserData.setVisibility(View.GONE);
				this.findViewById(R.id.tv_clock).setVisibility(View.GONE);
				((View) this.tvUserData.getParent()).setOnClickListener(this);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getActionBar().hide();
			} else {
				this.grid = (GridLayout) findViewById(R.id.gl_send);
				this.grid.setUseDefaultMargins(true);
				loadData(savedInstanceState != null);
			}

			DebugUtility.log("lifecycle", "onCreate done");
		}

	}

	/**
	 * Returning false shows no options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return false;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(EXTRA_DURATION, this.duration);
	}

	/**
	 * Before Android 8.1 the window flag is used; from 8.1 on setShowWhenLocked takes its place.
	 */
	@TargetApi(Build.VERSION_CODES.O_MR1)
	private void makeVisible() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			setShowWhenLocked(true);
		}

	}

	public boolean isScheduled() {
		return this.scheduled;
	}

	/**
	 * The formatted birthday is appended only when the stored value is non-zero.
	 */
	private void showUserName(final User user) {
		String userData = user.getFirstname() + " " + user.getLastname();
		if (user.getBirthday() != 0) {
			userData += ", " + DataUtility.getFormattedBirthday(user, this);
		}
		this.tvUserData.setText(userData);
	}

	/**
	 * Load a colour reel for a repetition job.
	 *
	 * @param resumed
	 *            true if the activity was restored from a saved state
	 */
	void loadData(final boolean resumed) {
		// The background step reports through its result: false means it has finished the
		// activity, called onDone or rescheduled itself for the next job file; true means the
		// colours are ready, and onPostExecute starts the drawing and the countdown.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				SendActivity.this.dialog.show();
			}

			@Override
			protected Boolean doInBackground(final Void... params) {
				// Only scheduled runs have a jobFileIndex above -1.
				if (SendActivity.this.jobFileIndex > -1) {
					DebugUtility.log("JobFileIndex: " + SendActivity.this.jobFileIndex);
					if (SendActivity.this.jobs != null) {
						while (SendActivity.this.jobIndex < SendActivity.this.jobs.length) {
							DebugUtility.log("job: " + SendActivity.this.jobIndex);
							final Date now = new Date();
							// Jobs that start in the future, do not start on a full hour or are
							// cancelled are skipped; for any other job a pending repetition whose
							// window contains now is searched for.
							if (now.getTime() < SendActivity.this.jobs[SendActivity.this.jobIndex].getStartdate()) {
								SendActivity.this.jobIndex++;
							} else if (SendActivity.this.jobs[SendActivity.this.jobIndex].getStartdate() % 3600000L > 0) {
								// skip jobs that do not start on a full hour
								SendActivity.this.jobIndex++;
							} else if (SendActivity.this.jobs[SendActivity.this.jobIndex].isCancelled()) {
								SendActivity.this.jobIndex++;
							} else {
								boolean found = false;
								short repIndex = 0;
								for (; repIndex < SendActivity.this.jobs[SendActivity.this.jobIndex].getTimes().length; repIndex++) {
									// Only repetitions still pending are considered, so a
									// repetition marked started, done or aborted is never picked again.
									if (SendActivity.this.jobs[SendActivity.this.jobIndex].getJobs()[repIndex] != RepetitionJob.JOB_PENDING) {
										continue;
									}
									// When startNight is after endNight the window crosses
									// midnight, so 24 hours are added to the end. Example: with
									// times entry T seconds, startNight 22:00 and endNight 06:00,
									// the window runs from T+22h to T+30h.
									final byte overNightAddition = (byte) (Config.startNight.isAfter(Config.endNight) ? 24 : 0);
									long start = SendActivity.this.jobs[SendActivity.this.jobIndex].getTimes()[repIndex] * 1000L;
									start += Config.startNight.getHour() * 3600L * 1000L;
									start += Config.startNight.getMinute() * 60 * 1000L;

									long end = SendActivity.this.jobs[SendActivity.this.jobIndex].getTimes()[repIndex] * 1000L;
									end += (Config.endNight.getHour() + overNightAddition) * 3600L * 1000L;
									end += Config.endNight.getMinute() * 60 * 1000L;

									// Both bounds are strict, so a repetition exactly at its start
									// or end time is not picked.
									if (start < now.getTime() && end > now.getTime()) {
										found = true;
										SendActivity.this.currentRepIndex = repIndex;
										// The started status is set and saved before any colour is shown, so
										// an aborted run does not leave the repetition pending.
										SendActivity.this.jobs[SendActivity.this.jobIndex].getJobs()[SendActivity.this.currentRepIndex] = RepetitionJob.JOB_STARTED;
										saveState(SendActivity.this.currentUserID);
										if (SendActivity.this.users != null) {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													final short index = IO_Util.getUserIndexByID(SendActivity.this.currentUserID,
															SendActivity.this.users);
													showUserName(SendActivity.this.users[index]);
												}
											});
										}

										break;
									}

								}
								// A match loads the job's colours and stops the search with
								// jobIndex left on it; otherwise the next job is tried.
								if (found) {
									loadJob();
									break;
								} else {
									SendActivity.this.jobIndex++;
								}
							}
						}
						// Every job in this file has been checked, so the next file is due and the
						// progress bar advances.
						if (SendActivity.this.jobIndex == SendActivity.this.jobs.length) {
							SendActivity.this.jobFileIndex++;
							SendActivity.this.dialog.incrementProgressBy(1);
						}
					}
					// When every file is used up, the activity finishes if nothing was shown yet
					// and shows the done screen otherwise.
					if (SendActivity.this.jobFileIndex == SendActivity.this.jobFiles.length) {
						if (SendActivity.this.colors == null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									SendActivity.this.finish();
								}
							});
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									SendActivity.this.onDone();
								}
							});
						}
						return false;
					} else if (SendActivity.this.jobs == null || SendActivity.this.jobIndex == SendActivity.this.jobs.length) {
						SendActivity.this.currentUserID = Integer.parseInt(SendActivity.this.jobFiles[SendActivity.this.jobFileIndex].getName().split("_")[0]);
						SendActivity.this.dialog.setProgress(SendActivity.this.jobFileIndex);
						try {
							SendActivity.this.jobs = IO_Util.getJobs(SendActivity.this, SendActivity.this.currentUserID, true);
							SendActivity.this.jobIndex = 0;
						} catch (final JSONException | IOException e) {
							SendActivity.this.failCount++;
							SendActivity.this.jobFileIndex++;
							SendActivity.this.jobs = null;
							e.printStackTrace();
							DebugUtility.logException(e);
						}
						// Restarts loadData on the UI thread rather than looping here, because
						// AsyncTask.execute must be called from the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								SendActivity.this.loadData(resumed);
							}
						});
						return false;
					}
				} else if (Features.logUnscheduledJobs() && SendActivity.this.jobs != null && !resumed) {

					SendActivity.this.jobs[SendActivity.this.jobIndex].getJobs()[0] = RepetitionJob.JOB_STARTED;
					saveState(DataSingleton.get().currentUser.getID());

				}

				preRenderColors();
				return true;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (result) {
					// Scheduled runs only hide the dialog so it can be shown again for the next
					// job.
					if (SendActivity.this.scheduled) {
						SendActivity.this.dialog.hide();
					} else {
						SendActivity.this.dialog.dismiss();
					}

					if (SendActivity.this.mode != SendMode.MONO) {
						buildDrawBoxes();
					} else {
						SendActivity.this.renderer = new Renderer();
						SendActivity.this.renderer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					// The countdown starts after the drawing, with duration set either by loadJob
					// or by onCreate.
					SendActivity.this.counter = new Counter();
					SendActivity.this.counter.execute(SendActivity.this.duration);
				}

			}
		}.execute();

	}

	/**
	 * Copies the chosen job's colours, mode and duration; the duration is converted from ms to
	 * seconds, so 1800000 becomes 1800.
	 */
	private void loadJob() {

		this.data.preColors = this.jobs[this.jobIndex].getPreColors();
		this.data.sendColors = this.jobs[this.jobIndex].getSendColors();
		this.data.postColors = this.jobs[this.jobIndex].getPostColors();
		this.duration = (int) (this.jobs[this.jobIndex].getDuration() / 1000);
		this.mode = this.jobs[this.jobIndex].getMode();
	}

	private void preRenderColors() {

		short offset = 0;
		// For an object target the first sendOffset send colours are skipped.
		if (getIntent().getIntExtra(EXTRA_TARGET, 0) == R.id.btn_sendNowObject) {
			offset = this.data.sendOffset;
		}
		DebugUtility.log("post colors: " + this.data.postColors.length);
		// Example: 2 pre, 5 send and 3 post colours with offset 1 give 9 entries, pre_send_offset
		// 2 and maxColorIndex 5; indexes 2–5 take send colours 1–4 and indexes 6–8 take post
		// colours 0–2.
		this.colors = new Paint[this.data.sendColors.length - offset + this.data.preColors.length + this.data.postColors.length];
		this.pre_send_offset = this.data.preColors.length;
		this.maxColorIndex = this.colors.length - 1 - this.data.postColors.length;

		DebugUtility.log("offset: " + offset);

		for (int i = 0; i < this.colors.length; i++) {
			this.colors[i] = new Paint();

			this.colors[i].setAntiAlias(false);
			this.colors[i].setStyle(Paint.Style.FILL);
			if (i < this.pre_send_offset) {
				this.colors[i].setColor(this.data.preColors[i]);
			} else if (i > this.maxColorIndex) {
				this.colors[i].setColor(this.data.postColors[i - this.maxColorIndex - 1]);

			} else {
				this.colors[i].setColor(this.data.sendColors[i + offset - this.pre_send_offset]);

			}

		}
	}

	private void buildDrawBoxes() {

		if (this.options == null || this.mode != SendMode.GRID) {
			// a single box unless grid options apply
			this.grid.setColumnCount(1);
			this.grid.setRowCount(1);
		} else {
			this.grid.setColumnCount(this.options.gridWidth);
			this.grid.setRowCount(this.options.gridHeight);
		}
		// A 1 by 1 grid gives a single box.
		this.boxCount = (byte) (this.grid.getRowCount() * this.grid.getColumnCount());

		this.fullBoxPattern = 0;
		this.finishedBoxPattern = 0;
		// Each box gets bit 2^i, so a 2 by 2 grid gives bits 1, 2, 4 and 8 and a fullBoxPattern of
		// 15.
		for (byte i = 0; i < this.boxCount; i++) {
			final int bit = (int) Math.pow(2, i);
			this.grid.addView(new DrawBoxView(bit));
			this.fullBoxPattern |= bit;
		}

		if (this.mode == SendMode.FULL) {
			if (Config.calibration != null) {
				// Example: 250 calibration cycles give 116 − 5000/250 = 96 ms. Without a
				// calibration sleepTime keeps its current value.
				this.sleepTime = (short) (116.0F - 5000.0F / Config.calibration.getCycles());
			}
			DebugUtility.log("sleep time", "" + this.sleepTime);
		} else if (this.mode != SendMode.CALIBRATE) {
			if (this.options != null) {
				// Example: options.sleep of 80 with 4 boxes gives 20 ms per box.
				this.sleepTime = (short) (this.options.sleep / this.boxCount);
			} else {
				this.sleepTime = (short) (80 / this.boxCount);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Releases the wake lock that a scheduled onCreate acquired, once the activity is visible.
		WakeLocker.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming the counter alone does not restart drawing, because the invalidator stops
		// requesting frames while paused; invalidating each box restarts its frame loop.
		if (this.counter != null) {
			this.counter.setPaused(false);
			for (byte i = 0; i < this.boxCount; i++) {
				this.grid.getChildAt(i).postInvalidate();
			}
		}
		if (this.renderer != null) {
			this.renderer.setPaused(false);
		}
	}

	@Override
	protected void onPause() {
		// Pausing the counter also stops the box frame loops, and the Renderer has its own flag.
		if (this.counter != null) {
			this.counter.setPaused(true);
		}

		if (this.renderer != null) {
			this.renderer.setPaused(true);
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// While sending, a confirmation dialog is shown first. Scheduled runs offer stopping
		// completely (positive) or skipping the current person (neutral), and unscheduled runs
		// offer yes or no.
		if (this.counter != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (this.scheduled) {
				builder.setMessage(R.string.cancel_send).setPositiveButton(R.string.completely, this).setNegativeButton(R.string.cancel, null)
						.setNeutralButton(R.string.person, this);
			} else {
				builder.setMessage(R.string.really_cancel).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, this)
						.setCancelable(false);
			}

			builder.setTitle(R.string.confirmation).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the frame loops; counter.cancel(true) interrupts its sleep, and onPostExecute then
		// does not run.
		this.executor.shutdown();
		if (this.counter != null) {
			this.counter.cancel(true);
			this.counter = null;
		}
		if (this.renderer != null)
			this.renderer.cancel(false);
		WakeLocker.release();
		super.onDestroy();
	}

	/**
	 * Ends a run: the boxes are hidden and the counter dropped, calibration finishes the activity,
	 * and otherwise an unscheduled log entry is marked done and the done button is shown.
	 */
	void onDone() {

		DebugUtility.log("lifecycle", "onDone");

		if (this.grid != null) {
			this.grid.setVisibility(View.GONE);
		}
		this.dialog.dismiss();
		this.counter = null;
		if (this.mode == SendMode.CALIBRATE) {
			this.finish();
		} else {
			if (!this.scheduled && Features.logUnscheduledJobs() && this.jobs != null) {
				this.jobs[this.jobIndex].getJobs()[0] = RepetitionJob.JOB_DONE;
				saveState(DataSingleton.get().currentUser.getID());
			}

			final Button done = (Button) findViewById(R.id.btn_done);
			done.setVisibility(View.VISIBLE);
			this.findViewById(R.id.tv_done).setVisibility(View.VISIBLE);
			done.setOnClickListener(this);
			this.findViewById(R.id.btn_info).setEnabled(false);
			// Lets the screen turn off again once sending has ended.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (this.failCount > 0) {
				new AlertDialog.Builder(this).setNeutralButton(R.string.OK, null).setMessage(R.string.error_send_log).show();
			}
		}
	}

	/**
	 * Writes the whole jobs array as JSON over the user's job file. It is also called from
	 * background threads, so failures are reported through AsyncToast on the UI thread.
	 */
	void saveState(final int userID) {
		final JSONArray array = new JSONArray();
		for (int i = 0; i < this.jobs.length; i++) {
			array.put(this.jobs[i].toJSON());
		}
		try {
			if (!FS_Utility.filePutContentExternal(array.toString(), IO_Util.getJobFilename(userID), false, this)) {
				runOnUiThread(new AsyncToast(this, R.string.error_while_saving));
			}
		} catch (final IOException e) {
			e.printStackTrace();
			runOnUiThread(new AsyncToast(this, R.string.error_while_saving));
			DebugUtility.logException(e);

		}
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		switch (id) {
			// The done button goes back directly, without the confirmation in onBackPressed.
			case R.id.btn_done:
				super.onBackPressed();
				break;
			case R.id.btn_info:
				// The duration is shown in whole minutes, using the singular only for exactly 1,
				// so 120000 ms shows "2 minutes"; each result title is followed by its potency in
				// parentheses when that is non-empty.
				String content = this.getString(R.string.duration) + ": " + this.jobs[this.jobIndex].getDuration() / 60000 + " ";
				if (this.jobs[this.jobIndex].getDuration() / 60000 == 1) {
					content += this.getString(R.string.minute);
				} else {
					content += this.getString(R.string.minutes);
				}
				content += "\n\n";

				for (short i = 0; i < this.jobs[this.jobIndex].getResultTitles().length; i++) {
					final String title = this.jobs[this.jobIndex].getResultTitles()[i];
					final String potency = this.jobs[this.jobIndex].getResultPotencies()[i];
					content += title + (potency.isEmpty() ? "" : "(" + potency + ")") + "\n";
				}

				new AlertDialog.Builder(this).setNeutralButton(R.string.OK, null).setTitle(R.string.details).setMessage(content).show();
				break;

			default:

				// A tap on the MONO screen shows the header, user data and clock, and a thread
				// hides them again after 2.5 seconds.
				this.tvSendHead.setVisibility(View.VISIBLE);
				this.tvUserData.setVisibility(View.VISIBLE);
				this.findViewById(R.id.tv_clock).setVisibility(View.VISIBLE);

				final Runnable reHide = new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(2500);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								SendActivity.this.tvSendHead.setVisibility(View.GONE);
								SendActivity.this.tvUserData.setVisibility(View.GONE);
								SendActivity.this.findViewById(R.id.tv_clock).setVisibility(View.GONE);
							}

						});
					}
				};

				new Thread(reHide).start();
				break;
		}
	}

	/**
	 * Collects finished-box bits and loads the next job once every box has reported; repeated
	 * reports from the same box do not change the pattern. Example: bits 1, 2 and 4 give 7, which
	 * does not match 15, and adding 8 gives 15 = fullBoxPattern.
	 */
	public synchronized void onBoxDone(final int bit) {
		this.finishedBoxPattern |= bit;
		if ((this.finishedBoxPattern & this.fullBoxPattern) == this.fullBoxPattern) {
			this.grid.removeAllViews();
			this.boxCount = 0;
			this.isTimeUp = false;
			this.jobIndex++;
			loadData(false);
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// The positive button cancels the countdown, sets Const.backToSelection and finishes; when
		// logging, the current repetition (or entry 0 when unscheduled) is marked aborted first.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (this.counter != null) {
				this.counter.cancel(true);
				this.counter = null;
				Const.backToSelection = true;
				if (Features.logUnscheduledJobs() && this.jobs != null) {
					this.jobs[this.jobIndex].getJobs()[this.scheduled ? this.currentRepIndex : 0] = RepetitionJob.JOB_ABORTED;
					saveState(this.scheduled ? this.currentUserID : DataSingleton.get().currentUser.getID());
				}
				this.finish();
			}
		} else {
			this.counter.cancel(true);
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the completion
			// path is run by hand. Since the task is cancelled, the repetition is marked aborted and the
			// post colours play before moving on.
			this.counter.onPostExecute(null);
		}

	}

}
