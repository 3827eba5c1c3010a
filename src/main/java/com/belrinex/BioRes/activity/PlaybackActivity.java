/*
 * Plays one sound file through a single-stream SoundPool, looping it to cover a requested
 * duration, while Counter counts that duration down on a background thread and shows it as
 * h:mm:ss. Pausing and resuming the activity pause and resume the stream and countdown together.
 * Back press asks for confirmation while playback runs and is not done. A file outside a /sounds/
 * path counts as orgon mode: volume down and mute are blocked and the file is deleted on destroy.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.File;

public class PlaybackActivity extends AbstractActivity implements DialogInterface.OnClickListener,
		SoundPool.OnLoadCompleteListener {

	public static final String	EXTRA_FILE		= "file";
	public static final String	EXTRA_LENGTH	= "length"; // original length of sound file (sec)

	/**
	 * 0 means no stream: not yet loaded, play failed or stopped after confirmation.
	 */
	private int					streamID		= 0;
	private Counter				counter			= null;
	/**
	 * Set by Counter when the countdown finishes, after which back press leaves without asking.
	 */
	boolean						done			= false;
	private boolean				orgonMode		= false;
	private final SoundPool		pool;

	/** constructs a new soundPool, respects all API levels even the outdated ones */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PlaybackActivity() {
		// Both branches limit the pool to one stream; only the construction API differs by level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		else {
			final SoundPool.Builder builder = new SoundPool.Builder();
			final AudioAttributes.Builder atts = new AudioAttributes.Builder();
			atts.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
			builder.setMaxStreams(1).setAudioAttributes(atts.build());
			pool = builder.build();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("disableRays", false))
			IO_Util.disableEverything(this);

		setContentView(R.layout.activity_orgon);

		counter = new Counter(this);
		pool.setOnLoadCompleteListener(this);

		final String filePath = getIntent().getStringExtra(EXTRA_FILE);
		// Any path without /sounds/ switches on orgon mode.
		orgonMode = !filePath.contains("/sounds/");
		// Loading is asynchronous; playback and the countdown start in onLoadComplete.
		pool.load(filePath, 1);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (streamID > 0) {
			pool.pause(streamID);
			counter.setPaused(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (streamID > 0) {
			pool.resume(streamID);
			counter.setPaused(false);
		}
	}

	@Override
	protected void onDestroy() {
		// In orgon mode the played file is removed once the screen goes away.
		if (orgonMode)
			new File(getIntent().getStringExtra(EXTRA_FILE)).delete();
		counter.cancel(true);
		counter = null;
		pool.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// block volume mute / volume down in orgon mode
		if (orgonMode && (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			Toast.makeText(getApplicationContext(), R.string.temporarily_not_available, Toast.LENGTH_SHORT).show();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Asks only while a stream exists and the countdown has not finished.
		if (streamID > 0 && !done) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmation);
			builder.setMessage(R.string.really_cancel);
			builder.setNegativeButton(R.string.no, this);
			builder.setPositiveButton(R.string.yes, this);
			builder.show();
		}
		else {
			Const.backToSelection = true;
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// streamID is zeroed after stopping so the following onBackPressed takes the leaving
			// branch instead of asking again.
			pool.stop(streamID);
			streamID = 0;
			onBackPressed();
		}
	}

	@Override
	public void onLoadComplete(final SoundPool soundPool, final int sampleId, final int status) {
		// Rounds plays up to cover the duration: 120 s with a 50 s file gives 2.4, rounded to 3
		// plays, so loop is 2; 100 s gives exactly 2 plays and loop 1.
		float duration = getIntent().getIntExtra("duration", 120);
		DebugUtility.log("Dauer", String.valueOf(duration));
		DebugUtility.log("Dauer", String.valueOf(getIntent().getIntExtra(EXTRA_LENGTH, 0)));
		float loops = duration / getIntent().getIntExtra(EXTRA_LENGTH, 0);

		if (loops != (int) loops)
			loops = (int) (loops + 1);
		DebugUtility.log("Dauer", String.valueOf(loops));

		// loop counts the repeats after the first pass
		streamID = soundPool.play(sampleId, 1, 1, 0, (int) loops - 1, 1);
		if (streamID == 0) {
			Toast.makeText(getApplicationContext(), R.string.cant_play_sound_file, Toast.LENGTH_LONG).show();
			onBackPressed();
		}
		else
			counter.execute((int) duration);
	}

	private class Counter extends AsyncTask<Integer, Void, Void> {

		TextView				clock;
		private PlaybackActivity	parent;
		private boolean			paused;

		Counter(final PlaybackActivity parent) {
			this.parent = parent;
			clock = (TextView) this.parent.findViewById(R.id.tv_clock);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(final Integer... params) {
			// Decrements before drawing, so 3725 first shows 3724 as 1:02:04; the one-second sleep
			// also runs while paused, so paused time is not counted.
			int duration = params[0]; // sec
			while (duration > 0 && !isCancelled()) {
				if (!isPaused()) {
					duration--;
					final byte hours = (byte) Math.floor(duration / 3600f);
					final byte minutes = (byte) (Math.floor(duration / 60f) % 60);
					final byte seconds = (byte) (duration % 60);

					parent.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							clock.setText(hours + (minutes > 9 ? ":" : ":0") + minutes + (seconds > 9 ? ":" : ":0") + seconds);
						}
					});
				}
				try {
					Thread.sleep(1000);
				}
				catch (final InterruptedException e) {}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the UI thread only when the loop ends uncancelled, so done is never set
			// after cancel.
			done = true;
			clock.setText(R.string.done);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
}
