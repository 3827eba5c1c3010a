/*
 * Shows a loading dialog, then a background task computes the calendar's minutes per day and, for
 * a signed-in user, loads that user's repetition jobs into a job list adapter and a repetitions
 * adapter. Once loading succeeds, the layout is inflated on the UI thread and a second task sets
 * the calendar range and hides the dialog. Selecting a job fills the repetition list. The skip and
 * cancel actions rewrite entry states in the selected job, and saveChanges writes every job back
 * to the user's job file and refreshes the calendar. Regaining window focus rebuilds the activity
 * when the minutes-per-day value has changed since loading.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.CalendarAdapter;
import com.belrinex.BioRes.adapter.JobListAdapter;
import com.belrinex.BioRes.adapter.RepetitionsAdapter;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.CalendarView;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class SendLogActivity extends AbstractActivity implements CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnClickListener {
	private JobListAdapter jobsAdapter;
	private RepetitionsAdapter adapter;
	ViewSwitcher switcher;
	ProgressDialog dialog;
	public static final String EXTRA_ANONYMOUS = "anonymous";
	
	/**
	 * Stays 0 until the loading task has run. Once set, onWindowFocusChanged compares it against
	 * a fresh value.
	 */
	private volatile int minutesPerDay = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog stays up across both background tasks and is hidden only in the calendar
		// task's onPostExecute.
		dialog = PopupController.getProgressDialog(this, R.string.loading);
		dialog.show();
		
		// The job list and its toggle are used only when the anonymous extra is absent or false
		// and a current user with an ID other than -1 exists; otherwise the switcher jumps
		// straight to its second view.
		final boolean showBothScreens = 
				!getIntent().getBooleanExtra(EXTRA_ANONYMOUS, false)
				&& DataSingleton.get().currentUser != null
				&& DataSingleton.get().currentUser.getID() != -1; 

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Stored before the job load, so onWindowFocusChanged has a reference value even
				// when no jobs are loaded.
				minutesPerDay = CalendarAdapter.calcMinutesPerDay();
				if (showBothScreens) {
					RepetitionJob[] jobs = null;
					try {
						jobs = IO_Util.getJobs(SendLogActivity.this, DataSingleton.get().currentUser.getID(), true);
					} catch (JSONException e) {
						e.printStackTrace();
						// toasts must be shown on the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.damaged_jobs, 
										Toast.LENGTH_LONG).show();
							}
						});
						DebugUtility.logException(e);
					} catch (IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.error_io_read, 
										Toast.LENGTH_LONG).show();
							}
						});
						DebugUtility.logException(e);
					}
					// Both catch blocks leave jobs null, so a read or parse failure closes the
					// activity and returns false, which skips all layout setup in onPostExecute.
					if (jobs == null) {
						finish();
						return false;
					}
					jobsAdapter = new JobListAdapter(jobs);
					adapter = new RepetitionsAdapter(SendLogActivity.this);
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
			
				if (result) {
					setContentView(R.layout.activity_send_log);
					switcher = (ViewSwitcher) findViewById(R.id.switcher);
					switcher.setInAnimation(SendLogActivity.this, android.R.anim.fade_in);
					switcher.setOutAnimation(SendLogActivity.this, android.R.anim.fade_out);
					
					ToggleButton tb = (ToggleButton) findViewById(R.id.tb_send_log);

					// Adapters and listeners are attached only in this branch; adapter and
					// jobsAdapter stay null otherwise, so the list and button handlers are never
					// wired in that case.
					if (showBothScreens) {
						tb.setOnCheckedChangeListener(SendLogActivity.this);
						
						ListView repetitionList = (ListView) findViewById(R.id.lv_repetitions);
						repetitionList.setAdapter(adapter);
						
						ListView jobList = (ListView) findViewById(R.id.lv_jobs);
						jobList.setAdapter(jobsAdapter);
						jobList.setOnItemClickListener(SendLogActivity.this);
						
						// Preselects the first job so the repetition list is filled on entry. An
						// empty job list leaves nothing selected, and skip and details, which need
						// a selected job, stay disabled.
						boolean hasJobs = jobsAdapter.getCount() > 0;
						if (hasJobs)
							onItemClick(jobList, null, 0, jobsAdapter.getItemId(0));
						
						Button btnSkip = (Button) findViewById(R.id.btn_skip);
						btnSkip.setOnClickListener(SendLogActivity.this);
						btnSkip.setEnabled(hasJobs);
						Button btnCancel = (Button) findViewById(R.id.btn_cancel);
						btnCancel.setOnClickListener(SendLogActivity.this);
						Button btnShow = (Button) findViewById(R.id.btn_show);
						btnShow.setOnClickListener(SendLogActivity.this);
						btnShow.setEnabled(hasJobs);
					} else {
						tb.setVisibility(View.GONE);
						switcher.showNext();
					}
					// calendar range: today until 28 days from now
					AsyncTask<Void, Void, Void> calendarTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// The calendar view and its adapter belong to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CalendarView cal = (CalendarView) findViewById(R.id.cal);
									cal.setStart(new Date());
									// 86400 s × 28 × 1000 = 2,419,200,000 ms, more than an int can
									// hold, so the long suffixes keep the product from
									// overflowing.
									long ms = new Date().getTime() + (86400l * 28l * 1000l);
									cal.setEnd(new Date(ms));
								}
							});
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							dialog.hide();
						}
					};
					calendarTask.execute();
				}
			}
		};
		
		task.execute();
	}
	
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The nonzero check waits for the loading task. A later mismatch, for example 1440 at load
		// and a different value now, recreates the activity so the layout and adapters are rebuilt
		// with the new value.
		if (hasFocus && minutesPerDay != 0 && minutesPerDay != CalendarAdapter.calcMinutesPerDay()) {
			recreate();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking the toggle moves the switcher from its first view to its second, and unchecking
		// moves it back.
		if (isChecked)
			switcher.showNext();
		else
			switcher.showPrevious();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the position is used, so the preselect call from onPostExecute can pass a null
		// view.
		RepetitionJob job = jobsAdapter.getItem(position);
		adapter.setJob(job);
		adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_show:
			// Duration is in milliseconds and integer division gives whole minutes. For example,
			// 150000 / 60000 = 2, while 90000 / 60000 = 1 picks the singular word below.
			String content = getString(R.string.duration) + ": " 
							+ (adapter.getJob().getDuration() / 60000) + " ";
			if (adapter.getJob().getDuration() / 60000 == 1)
				content += getString(R.string.minute);
			else
				content += getString(R.string.minutes);
			content += "\n";
			switch (adapter.getJob().getMode()) {
			case FULL:
				content += getString(R.string.fullscreen);
				break;
			case GRID:
				content += getString(R.string.grid);
				break;
			case MONO:
				content += getString(R.string.monochrome);
				break;
			// Calibration jobs add no mode text, leaving an empty line before the results.
			case CALIBRATE:
				break;
			case ORGON:
				content += getString(R.string.orgon_device);
				break;
			default:
				content += getString(R.string.single_box);
				break;
			}
			content += "\n\n";
			// Titles and potencies are read as parallel arrays by index. An empty potency prints
			// the title alone; otherwise the potency follows in parentheses.
			for (short i = 0; i < adapter.getJob().getResultTitles().length; i++) {
				String title = adapter.getJob().getResultTitles()[i];
				String potency = adapter.getJob().getResultPotencies()[i];
				content += title + (potency.isEmpty() ? "" : "(" + potency + ")") + "\n";
			}
			new AlertDialog.Builder(this).setNeutralButton(R.string.OK, null)
				.setTitle(R.string.details)
				.setMessage(content).show();
			break;
		case R.id.btn_cancel:
			new AlertDialog.Builder(this).setPositiveButton(R.string.yes, this)
			.setNegativeButton(R.string.no, null)
			.setMessage(R.string.really_cancel_job).show();
			break;
		case R.id.btn_skip:
			// With nothing selected, the user is asked to pick an entry and no state changes.
			if (adapter.getSelectionCount() == 0) {
				Toast.makeText(getApplicationContext(), R.string.please_pick_one_item, 
						Toast.LENGTH_LONG).show();
				break;
			}
			// Done and cancelled entries stop the loop. Skipped, aborted and started entries are left
			// as they are, and every other selected entry becomes skipped.
			int changed = 0;
			// set every checked to skipped
			for (int i = 0; i < adapter.getSelected().length; i++) {
				// The selection index matches the repetition index, so the same i addresses the
				// adapter item and the job's state array.
				if (adapter.getSelected()[i]) {
					byte state = adapter.getItem(i);
					if (state == RepetitionJob.JOB_DONE) {
						Toast.makeText(getApplicationContext(), R.string.job_already_done, 
								Toast.LENGTH_LONG).show();
						// Stops at this entry. Entries already set to skipped earlier in this loop are
						// saved below.
						break;
					}
					if (state == RepetitionJob.JOB_CANCELLED) {
						Toast.makeText(getApplicationContext(), R.string.job_already_cancelled, 
								Toast.LENGTH_LONG).show();
						break;
					}
					
					if (state == RepetitionJob.JOB_SKIPPED 
							|| state == RepetitionJob.JOB_ABORTED 
							|| state == RepetitionJob.JOB_STARTED) 
						continue;
					
					adapter.getJob().getJobs()[i] = RepetitionJob.JOB_SKIPPED;
					changed++;
				}
			}
			// Saving and redrawing happen only when at least one entry became skipped.
			if (changed > 0) {
				saveChanges();
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			DebugUtility.log("not implemented");
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs when the cancel confirmation is answered yes, since only the positive button has
		// this listener.
		int changed = 0;
		// Walks every repetition in order. Done, skipped, aborted and started entries are kept,
		// the first already-cancelled entry ends the walk, and each other entry before it becomes
		// cancelled.
		for (int i = 0; i < adapter.getCount(); i++) {
			byte state = adapter.getItem(i);
			if (state == RepetitionJob.JOB_DONE 
					|| state == RepetitionJob.JOB_SKIPPED 
					|| state == RepetitionJob.JOB_ABORTED 
					|| state == RepetitionJob.JOB_STARTED)
				continue;
			if (state == RepetitionJob.JOB_CANCELLED) 
				break;
			
			adapter.getJob().getJobs()[i] = RepetitionJob.JOB_CANCELLED;
			changed++;
		}
		// The job list is also refreshed here, unlike after skipping.
		if (changed > 0) {
			adapter.notifyDataSetChanged();
			saveChanges();
			jobsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Serialises every job in jobsAdapter, not just the selected one, into one JSON array and
	 * writes it to the current user's job file. A false return or an IOException only shows a
	 * toast, and the calendar adapter is refreshed either way.
	 */
	private void saveChanges() {
		JSONArray array =  new JSONArray();
		for (int i = 0; i < jobsAdapter.getCount(); i++) {
			array.put(jobsAdapter.getItem(i).toJSON());
		}
		try {
			if (!FS_Utility.filePutContentExternal(array.toString() , 
					IO_Util.getJobFilename(DataSingleton.get().currentUser.getID()), 
					false,
					SendLogActivity.this)) {
				Toast.makeText(SendLogActivity.this, R.string.error_while_saving, 
						Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(SendLogActivity.this, R.string.error_while_saving, 
					Toast.LENGTH_SHORT).show();
		}
		// update the calendar
		((CalendarAdapter) ((CalendarView) findViewById(R.id.cal)).getAdapter()).notifyDataSetChanged();
	}
}
