/*
 * Records mono 16-bit PCM audio from the microphone into a local file, but only while a wired
 * headset is plugged in, and on Android M and later only after the audio permission is granted.
 * The start/stop button calls startRecording. That method creates the AudioRecord, sets the
 * volatile recording flag and starts a writer thread, which runs writeData and keeps appending
 * chunks to targetFile until the flag is cleared. Stopping goes through cancelRecording: it clears
 * the flag, joins the writer and only then releases the recorder. publishRecording does the same
 * and then returns RESULT_OK. When manual wave length is off, the button is hidden and a Counter
 * counts down remaining_seconds on tv_clock, then publishes on its own.
 */
package com.belrinex.BioRes.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Klasse zur Aufnahme des Tones über das Interface
 *
 */
public class RecordActivity extends AbstractActivity implements View.OnClickListener {
	// Audio Encoding
	public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final int SAMPLING_RATE = 44100;
	public static final int CHANNEL_CONF = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Twenty times the platform minimum for these settings; writeData asks for half of it per
	 * read. If the minimum were 3584 bytes, the buffer would be 71680 bytes and each read 35840
	 * bytes.
	 */
	public static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLING_RATE,
			CHANNEL_CONF, ENCODING)
			* 20;
	/**
	 * Above RESULT_FIRST_USER, so they cannot clash with RESULT_OK or RESULT_CANCELED; writeData
	 * returns them when the file cannot be opened or written.
	 */
	public static final byte RESULT_OPEN_FAILED = RESULT_FIRST_USER + 1;
	public static final byte RESULT_IO_ERROR = RESULT_FIRST_USER + 2;

	private File targetFile;
	/**
	 * Volatile because the UI thread clears it while the writer thread polls it in its loop.
	 */
	private volatile boolean recording = false;
	private AudioRecord recorder = null;
	private Thread recordingThread = null;

	/**
	 * Starting value for the countdown, handed to Counter as its only parameter; Counter counts
	 * down its own copy, so this field stays unchanged.
	 */
	private byte remaining_seconds = 60;
	private Counter counter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);

		findViewById(R.id.btn_start_stop_recording).setOnClickListener(this);
		findViewById(R.id.btn_cancel_recording).setOnClickListener(this);

		targetFile = IO_Util.generateLocalWaveFilename(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancelRecording();
	}

	/**
	 * Returns true only with a wired headset connected; in that case Bluetooth SCO and
	 * speakerphone are switched off before recording starts.
	 */
	private boolean configureInput(AudioManager am) {
		boolean inputReady = false;
		if (!am.isWiredHeadsetOn()) {
			Toast.makeText(getApplicationContext(), R.string.connect_diode, Toast.LENGTH_LONG).show();
		} else {
			am.setBluetoothScoOn(false);
			am.setSpeakerphoneOn(false);
			inputReady = true;
		}

		return inputReady;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_start_stop_recording:
			if (isRecording()) {
				publishRecording();
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					startRecording();
				} else {
					if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						startRecording();
					} else {
						// Request code 3 is the one onRequestPermissionsResult checks for;
						// recording starts there once the permission is granted.
						requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
								3);
					}
				}
			}
			break;
		case R.id.btn_cancel_recording:
			// No result is set before finish, so the caller receives RESULT_CANCELED.
			view.setEnabled(false);
			cancelRecording();
			finish();
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// An empty permissions array means the request was interrupted, and nothing is done. A
		// denial closes the activity with RESULT_CANCELED.
		if (requestCode == 3 && permissions.length != 0) {
			if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
				startRecording();
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_record_permission, Toast.LENGTH_LONG)
						.show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	private void startRecording() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (configureInput(am)) {
			try {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE,
						CHANNEL_CONF, ENCODING, BUFFER_SIZE);
				// The constructor can return an unusable recorder without throwing, so that case
				// is rethrown into the same catch: both paths show the toast and leave recorder
				// null.
				if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					recorder.release();
					recorder = null;
					throw new IllegalArgumentException("Unknown initialization error");
				}
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.init_failed, Toast.LENGTH_LONG).show();
				DebugUtility.logException(iae);
				return;
			}
			recorder.startRecording();
			// The flag is set before the writer thread starts; otherwise writeData could find it
			// false and leave at once.
			setRecording(true);
			recordingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					writeData();
				}
			});
			recordingThread.start();
			if (Features.hasManualWaveLength()) {
				((Button) findViewById(R.id.btn_start_stop_recording))
						.setText(R.string.stop_recording);
			} else {
				findViewById(R.id.btn_start_stop_recording).setVisibility(View.GONE);
				counter = new Counter(this);
				counter.execute(remaining_seconds);
			}
		}
	}

	/**
	 * cancelRecording joins the writer first, so the file is fully written before RESULT_OK goes
	 * back with the launching intent.
	 */
	void publishRecording() {
		cancelRecording();
		setResult(RESULT_OK, this.getIntent());
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause cancels any recording, so each resumed session counts down the full 60 seconds.
		remaining_seconds = 60;
	}

	void writeData() {
		byte[] data = new byte[BUFFER_SIZE / 2];
		FileOutputStream os;

		try {
			os = new FileOutputStream(targetFile);
		} catch (final FileNotFoundException e) {
			// The button and the recorder belong to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setResult(RESULT_OPEN_FAILED, getIntent());
					cancelRecording();
					DebugUtility.logException(e);
					finish();
				}
			});
			return;
		}
		int read;
		while (isRecording()) {
			// Blocks until audio arrives; recorder.stop in cancelRecording ends a pending read.
			read = recorder.read(data, 0, BUFFER_SIZE / 2);
			DebugUtility.log("bytes", "" + read);
			try {
				// read returns a negative code on error; clamping to zero turns that into an empty
				// write.
				os.write(data, 0, Math.max(read, 0));
			} catch (final IOException e) {
				// Posted rather than run here, because cancelRecording joins this thread; the
				// break lets the thread close the stream and finish.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancelRecording();
						setResult(RESULT_IO_ERROR, getIntent());
						DebugUtility.logException(e);
						finish();
					}
				});
				break;
			}
		}
		try {
			os.close();
		} catch (IOException | NullPointerException e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while recording so that an unfinished file is not left behind.
		if (!isRecording()) {
			setResult(RESULT_CANCELED, this.getIntent());
			finish();
		} else {
			Toast.makeText(getApplicationContext(), R.string.recording_now, Toast.LENGTH_LONG).show();
		}
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Call only on the UI thread, since it also touches the cancel button; that button is enabled
	 * exactly while recording runs.
	 */
	public void setRecording(boolean recording) {
		this.recording = recording;
		((Button) findViewById(R.id.btn_cancel_recording)).setEnabled(recording);

	}

	/**
	 * Can be called repeatedly: counter and recorder are nulled after use, so later calls only
	 * clear the flag and button. The flag is cleared first so the writer loop stops. Runs on the
	 * UI thread and waits for the writer to leave its loop before the recorder is released.
	 */
	private void cancelRecording() {
		setRecording(false);
		if (counter != null) {
			// cancel(true) interrupts the sleep. A cancelled AsyncTask skips onPostExecute, so
			// publishRecording is not triggered a second time.
			counter.cancel(true);
			counter = null;
		}
		if (recorder != null) {
			// stop also ends a read the writer is waiting in
			recorder.stop();
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Counts down once per second on a background thread and posts mm:ss to tv_clock. A countdown
	 * that runs out calls parent.publishRecording.
	 */
	static class Counter extends AsyncTask<Byte, Void, Void> {

		TextView clock;
		private RecordActivity parent;

		Counter(RecordActivity parent) {
			this.parent = parent;
			clock = (TextView) this.parent.findViewById(R.id.tv_clock);
		}

		@Override
		protected Void doInBackground(Byte... params) {
			byte remaining = params[0];
			while (remaining > 0 && !isCancelled()) {
				remaining--;
				// The value is decremented before it is shown: a start of 60 first shows 00:59 and
				// ends at 00:00, and 64 remaining shows 01:04.
				final byte minutes = (byte) (Math.floor(remaining / 60f) % 60);
				final byte seconds = (byte) (remaining % 60);
				parent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clock.setText((minutes > 9 ? "" : "0") + minutes + (seconds > 9 ? ":" : ":0")
								+ seconds);
					}

				});
				DebugUtility.log("noch " + remaining + " Sekunden");
				try {
					// An interrupt from cancel(true) cuts the sleep short; the loop condition then
					// sees isCancelled.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so it can stop the recorder and finish the activity.
			parent.publishRecording();
		}
	}
}
