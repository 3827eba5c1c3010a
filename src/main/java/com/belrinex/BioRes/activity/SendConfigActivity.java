package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.SendData;
import com.belrinex.BioRes.model.SendMode;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.ModuleAlert;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;

/**
 * This activity lets the user start sending.
 * @see #onClick(View)
 * @see #getDuration()
 */
public class SendConfigActivity extends AJAX_Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener,
		DialogInterface.OnClickListener {
	
	public static final String EXTRA_RESULTS = null;
	static final String EXTRA_CONFIG_PARAMS = "sendConfig";
	private RadioGroup rgRep;
	private RadioButton rbFull, rbGrid, rbRepeat, rbMono, rbNow;
	private RadioButton rbOrgon;
	private CheckBox airplane, useBreaks;
	private EditText et_start, et_repeat, et_repeatFor;
	private Button pressedButton;
	private Button repExpl;
	private Spinner selectRepeat, selectRepeatFor;
	private com.belrinex.BioRes.model.Result[] results;
	private Spinner durationSpinner;
	private boolean showUseRep;
	DateFormat dateFormat;
		
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// load data from bundle
		results = (com.belrinex.BioRes.model.Result[]) getIntent().getExtras().get(EXTRA_RESULTS);
		SendConfig config = (SendConfig) getIntent().getExtras().get(EXTRA_CONFIG_PARAMS);
		// Read by toggleRepeatCB; while false, repetition is always disabled and "now" is forced.
		showUseRep = (Features.hasSendSchedule() && !isSpecialTest() && getTestType() != TestType.MUSIC && !forceMusicOutput());

		setContentView(R.layout.activity_send_config);
		et_start = (EditText) findViewById(R.id.et_start);
		et_repeat = (EditText) findViewById(R.id.et_repeat);
		et_repeatFor = (EditText) findViewById(R.id.et_repeat_for);
		
		selectRepeat = (Spinner) findViewById(R.id.select_repeat);
		selectRepeatFor = (Spinner) findViewById(R.id.select_repeat_for);
		
		Button btn_expl = (Button) findViewById(R.id.btn_airplane_expl);
		btn_expl.setText("?");
		btn_expl.setOnClickListener(this);
		repExpl = (Button) findViewById(R.id.btn_repetition_expl);
		
		airplane = (CheckBox) findViewById(R.id.cb_airplane_mode);
		airplane.setOnCheckedChangeListener(this);
		rbNow = (RadioButton) findViewById(R.id.rb_now);
		rbRepeat = (RadioButton) findViewById(R.id.rb_repeat);
		rgRep = (RadioGroup) findViewById(R.id.rg_repetition);
		rbRepeat.setOnCheckedChangeListener(this);
		useBreaks = (CheckBox) findViewById(R.id.cb_useInterruption);
		useBreaks.setOnCheckedChangeListener(this);
		
		rbOrgon = (RadioButton) findViewById(R.id.rb_orgon);
		rbMono = (RadioButton) findViewById(R.id.rb_mono);
		rbFull = (RadioButton) findViewById(R.id.rb_fullscreen);
		rbGrid = (RadioButton) findViewById(R.id.rb_grid);
		
		if (!Features.hasMonochromeSending()) {
			rbMono.setVisibility(View.GONE);
		}
		
		dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		// Reset on every start of this screen.
		Const.forceSend = false;
		
		// prepare buttons
		if(!Features.hasSendToPerson())
			findViewById(R.id.btn_sendNowPerson).setVisibility(View.GONE);
		else 
			findViewById(R.id.btn_sendNowPerson).setOnClickListener(this);
		
		findViewById(R.id.btn_sendNowObject).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		if (DataSingleton.get().mali) {
			Button btn = (Button)findViewById(R.id.btn_sendNowMali);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}
		
		if (DataSingleton.get().uta){
			Button btn = (Button) findViewById(R.id.btn_sendNowUta);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}
		
		// prepare duration spinner
		durationSpinner = (Spinner)findViewById(R.id.sel_duration);
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> durationsAdapter = new ArrayAdapter<String>(this, R.layout.listitem_simple);
		durationsAdapter.setDropDownViewResource(R.layout.listitem_simple);
		durationSpinner.setAdapter(durationsAdapter);
		// A byte index; it is enough only while Const.durations has at most 127 entries.
		byte i;
		for (i = 0; i < Const.durations.length; i++) {
			String unit;
			float length;
			// Each label is built from a duration in minutes. Under 60 it is shown as minutes, 60
			// as one hour, and 61 to 1439 as hours; for example, 90 becomes "1.5 hours". Anything
			// of 1440 or more is labelled one day.
			if (Const.durations[i] == 1f) {
				unit = getString(R.string.minute);
				length = 1f;
			}
			else if (Const.durations[i] > 1f && Const.durations[i] < 60f) {
				unit = getString(R.string.minutes);
				length = Const.durations[i];
			}
			else if (Const.durations[i] == 60f) {
				unit = getString(R.string.hour);
				length = 1f;
			}
			else if (Const.durations[i] >60f && Const.durations[i] < 1440f) {
				unit = getString(R.string.hours);
				length = Const.durations[i] / 60f;
			}
			else {
				unit = getString(R.string.day);
				length = 1f;
			}
			// Whole numbers are printed without decimals, for example "2 hours" rather than "2.0
			// hours".
			if ((int)length == length) {
				durationsAdapter.add(new StringBuilder().append(String.format("%.0f", length)).append(" ").append(unit).toString());
			}
			else {
				durationsAdapter.add(new StringBuilder().append(String.format("%.1f", length)).append(" ").append(unit).toString());
			}
		}
		
		if (config != null) {
			// find suitable entry for this duration
			byte index = -1;
			// config.duration is divided by 60 to compare against Const.durations, which hold
			// minutes. The float comparison is exact. If no entry matches, the spinner keeps its
			// initial selection.
			float duration = config.duration / 60f;
			int len = Const.durations.length;
			for (i = 0; i < len; i++) {
				if (Const.durations[i] == duration) {
					index = i;
					break;
				}
			}
			if (index > -1) {
				durationSpinner.setSelection(index);
			}
		}
		else {
			// set default value
			durationSpinner.setSelection(0);
		}
		durationSpinner.setOnItemSelectedListener(this);
		RadioGroup group = (RadioGroup) findViewById(R.id.rg_size);
		
		if (getTestType() == TestType.MUSIC || isSpecialTest() ||
				forceMusicOutput()) { 
			disableOutputSelection(group);
		}
		else {
			// some test types need sound (break not possible)
			toggleSoundRBs();
			// some test types support image/text representations
			group.setOnCheckedChangeListener(this);
			// option modules are needed:
			if ((Modules.sendMore.isActivated() || Modules.sendMore.useCredits()) &&
					getTestType() != TestType.ORGON) {
				Point size = DataUtility.getScreenSize(this);
				SendOptions opts = DataUtility.getSendOptions(size.x, size.y);
				DebugUtility.logError("res", size.x+"x"+size.y);
				if (opts != null) {
					// activate fullscreen, if supported
					if (opts.isFullscreenAllowed()) {
						rbFull.setEnabled(true);
						// isCalibrated throws unless fullscreen is allowed, so it may only be
						// called inside this check.
						if(!isCalibrated()) {
							FlowController.startCalibration(this);
						}
					}
					// activate grid, if supported
					if (opts.isGridAllowed()) {
						rbGrid.setEnabled(true);
					}
				}
			}
		}
		// single text box always available -> if there's nothing else, remove entire group
		if (onlyHasSingleBox()) {
			disableOutputSelection(group);
		}
		// Stays null when no config was passed. The config summary below relies on that to tell
		// the cases apart.
		RadioButton btn = null;
		// select correct radiobutton
		if (config != null) {
			switch (config.mode) {
			case GRID: btn = rbGrid; break;
			case FULL: btn = rbFull; break;
			case MONO: btn = rbMono; break;
			case ORGON: btn = rbOrgon; break;
			default: btn = (RadioButton)findViewById(R.id.rb_single);
			}
			// A preselected output that is unavailable on this device is not checked. The summary
			// then lists it as a tested setting.
			if (btn.isEnabled()) {
				group.check(btn.getId());
			}
		}
		else {
			group.check(R.id.rb_single);
		}
		
		// init repetition mode
		// only allow Repetition with non-special Tests (Cells, Zappers, ...)
		// not available for music either
		if (Features.hasSendSchedule() && !isSpecialTest() && getTestType() != TestType.MUSIC && DataSingleton.get().currentUser.getID() > -1) {
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapter.addAll(
					new String[] { getString(R.string.days), getString(R.string.weeks) });
			selectRepeat.setAdapter(adapter);

			ArrayAdapter<String> repeatForAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			repeatForAdapter.addAll(
					new String[] { getString(R.string.days), getString(R.string.weeks) });
			selectRepeatFor.setAdapter(repeatForAdapter);

			Date now = new Date();
			// When today's start-of-night has already passed, tomorrow is proposed as the first
			// start date. 24*3600*1000 = 86,400,000 ms still fits in an int.
			if (Config.startNight.isBefore(new Time(now))) {
				et_start.setText(
						dateFormat.format(
								new Date(
										now.getTime() +
										24*3600*1000
										)
								)
						);
			} else {
				et_start.setText(dateFormat.format(now));
			}
			// properly select radiobutton
			if (config != null && config.repetition > 1) {
				rbRepeat.setChecked(true);
				et_repeat.setText(config.interval + "");
				et_repeatFor.setText(config.repetition + "");
			}
		
			// initialize visibility
			toggleRepeatCB();

			repExpl.setText("?");
			repExpl.setOnClickListener(this);
		}
		// repetition not supported
		else {
			findViewById(R.id.ll_repetition).setVisibility(View.GONE);
			rgRep.setVisibility(View.GONE);
			repExpl.setVisibility(View.GONE);
		}
		// select "now" by default
		if (config == null || config.repetition < 2)
		{
			rbNow.setChecked(true);
		}
		// check remaining counts for modules
		if (Modules.send.runsOutSoon()) {
			new ModuleAlert(
				this, 
				getString(R.string.mod_send_simple),
				1, 
				ModuleAlert.Bookable.MODULE,
				null).show();
		}
		
		// This runs after the radio buttons are set, because it reads rbRepeat and rbOrgon.
		toggleBreakCB();

		// show configuration, if any exists
		if (config != null) {
			TextView tv = (TextView)findViewById(R.id.tv_tested_settings);
			StringBuilder text = new StringBuilder();
			boolean couldHaveRepeat = (Features.isSendScheduleSupported() && !Features.hasSendSchedule());
			// show repetition info for clients which support but can't use scheduling
			if ((couldHaveRepeat || config.mode == SendMode.ORGON) && config.repetition > 1) {
				text.append(getString(R.string.repetition) + " ")
				.append(getString(R.string.every))
				.append(' ')
				.append(config.interval)
				.append(' ')
				.append(getString(R.string.days))
				.append(' ')
				.append(getString(R.string.for_))
				.append(' ')
				.append(config.repetition)
				.append(' ')
				.append(getString(R.string.days))
				.append('\n');
			}
			if (Modules.sendMore.isSupported()) {
				if (btn == null) {
					text.append(getString(R.string.outputSettings)).append(": ")
					.append(config.mode.name()).append('\n');
				}
				else if (!btn.isEnabled()) {
					// show output configuration for tested parameters, but only if the selected output can't
					// be achieved with the latest button selection
					text.append(getString(R.string.outputSettings)).append(": ")
					.append(btn.getText()).append('\n');
				}
			}
			if (text.length() > 0 ) {
				// The header is added only when at least one detail line was written.
				text.insert(0, getString(R.string.more_parameters)+"\n");
			}
			tv.setText(text);
		}
	}

	/**
	 * Decides if this test has sending multiple images possible, or if it's just a single text view.
	 * If all output options are deactivated (for example because of repetition or interruption),
	 * it is not possible to show two different textboxes.
	 * @param group the RadioGroup that needs to be hidden, if state of user input is single text field
	 */
	private void disableOutputSelection(RadioGroup group) {
		group.setVisibility(View.GONE);
		findViewById(R.id.tv_output).setVisibility(View.GONE);
		useBreaks.setVisibility(View.GONE);
	}

	/**
	 * @return true if this device is not able to send anything but a simple text
	 */
	private boolean onlyHasSingleBox() {
		return 
				!Features.hasMonochromeSending() &&
				!rbOrgon.isEnabled() &&
				!rbFull.isEnabled() &&
				!rbGrid.isEnabled();
	}
	
	private boolean forceMusicOutput() {
		return results.length > 0 && results[0].getDbID() == 78986;
	}

	/**
	 * Kills this activity, if {@link Const#backToSelection}
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set by onBackPressed, so every activity in this back chain finishes on resume until the
		// flag is cleared elsewhere.
		if(Const.backToSelection) 
			finish();
	}
	
	@Override
	public void onBackPressed() {

		if(Features.showTestResults(this) || !Config.skipSendExplanation) {
			super.onBackPressed();
		} else {
			Const.backToSelection = true;
			finish();
		}
	}
	
	/**
	 * This listener takes care for clicks on send buttons and on info buttons.
	 * If "back" is clicked, the activity is terminated.
	 * If an info button is clicked, a dialog with information on the selected option is displayed.
	 * If a send button is clicked, the button is saved and a permission request is sent to the server.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			// we're done here
			onBackPressed();
			break;
		case R.id.btn_airplane_expl:
		case R.id.btn_repetition_expl:
			// on info button, create appropriate message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if(R.id.btn_repetition_expl == v.getId())
				builder.setMessage(R.string.repetition_expl);
			else
				builder.setMessage(R.string.airplane_expl);
			
			// show dialog
			builder.setNeutralButton(R.string.OK, null).create().show();
			break;
		default:
			// Music tests play locally, so they skip the online and login checks.
			if (getTestType() != TestType.MUSIC && !NetworkUtility.isOnline(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
				break;
			}
			if(getTestType() != TestType.MUSIC && DataSingleton.get().SID.isEmpty()) {
				Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
				break;
			}
			
			showPermissionWindows();
			
			// save pressed button, unless it's the info button
			pressedButton = (Button)v;
			if (forceMusicOutput()) {
				NetworkUtility util = new NetworkUtility((byte) 23);
				util.setDialog(PopupController.getProgressDialog(SendConfigActivity.this)).execute(results[0].getItemID()+"");
			}
			else if(getTestType() == TestType.MUSIC) {
				FlowController.launchPlayback(getIntent().getExtras(), getDuration(),
						airplane.isEnabled() && airplane.isChecked(), SendConfigActivity.this);
			}
			else {
				RadioGroup radios = (RadioGroup)findViewById(R.id.rg_size);
				// check for selected size on available option
				if (radios.getVisibility() == View.VISIBLE && radios.getCheckedRadioButtonId() == -1) {
					Toast.makeText(getApplicationContext(), R.string.error_no_size_selected, Toast.LENGTH_SHORT).show();
				} else {
					// start of first repetition has to be entered
					if (rbRepeat.isChecked()) {
						if (et_start.getText().toString().isEmpty()) {
							Toast.makeText(getApplicationContext(), R.string.no_start_date, Toast.LENGTH_LONG).show();
							break;
						} else {
							// If the battery settings screen was opened, sending stops here and
							// the user has to press send again afterwards.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
								try {
									if (FlowController.openBatteryScreenIfRequired(this)) {
										break;
									}
								} catch (ActivityNotFoundException e) {
									DebugUtility.logException(e);
								}
							}
						}
					}
					// broadcasts in immediate sending should not interfere with night schedule
					else {
						Time now = new Time();
						if (now.isBefore(Config.startNight)) {
							// Sending has to end more than a minute before night starts. For
							// example, a 30-minute send with 31 minutes left is refused.
							int minutesLeft = Config.startNight.compareTo(now);
							// there's more than one minute available but that still isn't required duration
							if (minutesLeft <= getDuration() + 1) {
								Toast.makeText(this, R.string.schedule_interference, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}
					// rb_fullscreen can only be checked while fullscreen is allowed, which meets
					// the precondition of isCalibrated.
					if (radios.getCheckedRadioButtonId() == R.id.rb_fullscreen &&
						!isCalibrated()) {
						FlowController.startCalibration(this);
					}
					else {
						checkSendPermission();
					}
				}
			}
			break;
		}
	}

	private void checkSendPermission() {
		// request sending permission
		NetworkUtility util = new NetworkUtility((byte) 9);
		util.setDialog(PopupController.getProgressDialog(this)).setInputData(results).execute(rbMono.isChecked()+"");
	}
	
	/**
	 * Throws IllegalStateException when this screen size has no send options or does not allow
	 * fullscreen. A calibration is valid only for the same device ID and the same fullscreen pixel
	 * count.
	 */
	private boolean isCalibrated() {
		Point size = DataUtility.getScreenSize(this);
		String deviceID = DataUtility.getDeviceID(this);
		SendOptions options = DataUtility.getSendOptions(size.x, size.y);
		if (options == null)
			throw new IllegalStateException("Can't check calibration, when there are no options for "+size.x+"x"+size.y);
		if (!options.isFullscreenAllowed())
			throw new IllegalStateException("Can't check calibration, when full screen is not allowed for "+size.x+"x"+size.y);
		int pixels = options.fullscreenWidth * options.fullscreenHeight;
		return (Config.calibration != null &&
				Config.calibration.getDeviceID().compareTo(deviceID) == 0 &&
				Config.calibration.getPixels() == pixels);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean showPermissionWindows() {
		boolean notifiedUser = false;
		// request "special permissions" for repetitions
		if (!rbRepeat.isChecked() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			// do nothing
		}
		else if (!Settings.canDrawOverlays(this)) {
			Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			try {
				startActivity(permissionIntent);
			} catch (RuntimeException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			notifiedUser = true;
		}
		return notifiedUser;
	}
		
	
	@Override
	public void onFinishedRequest(byte requestCode, Boolean success, final Object data) {
		// results of the sound requests (17 and 23) start playback, all others are send permission checks
		if (requestCode != 17 && requestCode != 23) {
			// A null result ends the flow without any message.
			if (success == null) {
				// nothing
			}
			else if (success) {
				// create and execute task for:
				// 1) saving the job
				// 2) launching transmission
				new AsyncTask<Void, Void, Boolean>() {
					// Created when the task is constructed on the UI thread, before execute is
					// called.
					private ProgressDialog dialog = PopupController.getProgressDialog(SendConfigActivity.this, R.string.please_wait);

					@Override
					protected void onPreExecute() {
						dialog.show();
					};

					@Override
					protected Boolean doInBackground(Void... pars) {
						boolean useOrgon = getTestType() == TestType.ORGON; 
						// get value out of radio buttons
						SendMode mode = SendMode.BOX;
						RadioGroup radios = (RadioGroup)findViewById(R.id.rg_size);
						if (radios.getVisibility() == View.VISIBLE) {
							switch (radios.getCheckedRadioButtonId()) {
							case R.id.rb_fullscreen:
								mode = SendMode.FULL;
								break;
							case R.id.rb_grid: 
								mode = SendMode.GRID;
								break;
							case R.id.rb_orgon:
								useOrgon = true;
								mode = SendMode.ORGON;
								break;
							case R.id.rb_mono:
								mode = SendMode.MONO;
								break;
							}
						}
						float duration = getDuration();
						RepetitionJob job = null;
						SendData sendData = (SendData) data;
						if (rbRepeat.isChecked()) {
							Date start, today;
							try {
								start = dateFormat.parse(et_start.getText()
										.toString());
								// prepare today's midnight to see if dates make sense
								today = dateFormat.parse(dateFormat.format(new Date()));
							} catch (ParseException e) {
								e.printStackTrace();
								runOnUiThread(new AsyncToast(getApplicationContext(), R.string.no_start_date));
								DebugUtility.logException(e);
								return false;
							}
							// is it in the past? Not late enough for scheduling?
							if (
								start.getTime() < today.getTime() ||
								(
									start.getTime() == today.getTime() &&
									today.getTime() + Config.startNight.getHour() * 3600l * 1000l +
									Config.startNight.getMinute() * 60 * 1000 <
									(new Date()).getTime()
								)
							) {
								runOnUiThread(new AsyncToast(getApplicationContext(), R.string.illegal_start_date));
								return false;
							}

							// Byte.parseByte accepts only -128..127. Empty, non-numeric or
							// out-of-range text throws, leaving that field and any later field at
							// 0.
							byte repeat = 0;
							byte length = 0;
							try {
								repeat = Byte.parseByte(et_repeat.getText().toString());
								length = Byte.parseByte(et_repeatFor.getText().toString());
							} catch (NumberFormatException e) {
								// repeat and length stay 0 -> caught by the check for too short repetitions
							}
							
							// Converts to milliseconds and multiplies by 7 when weeks are
							// selected. For example, 2 weeks = 2 * 86,400,000 * 7 = 1,209,600,000
							// ms.
							long repeat_every = 24 * 3600 * 1000L * repeat;
							repeat_every *= selectRepeat.getSelectedItemPosition() == 0 ? 1 : 7;
							long repeat_for = 24 * 3600 * 1000L * length;
							repeat_for *= selectRepeatFor.getSelectedItemPosition() == 0 ? 1 : 7;
							// prevent too long repetitions
							if (repeat_every > 28 * 24 * 3600 * 1000L || repeat_for > 28 * 24 * 3600 * 1000L) {
								runOnUiThread(new AsyncToast(
										getApplicationContext(),
										R.string.too_long_repetition));
								return false;
							}
							// prevent impossible repetitions
							if (repeat_every > repeat_for) {
								runOnUiThread(new AsyncToast(
										getApplicationContext(),
										R.string.illegal_repetition));
								return false;
							}
							
							// From milliseconds to a count of days. For example, 2 weeks gives 14.
							// From here on repeat_every is in ms and repeat_for is in days.
							repeat_for /= 24 * 3600 * 1000;
							
							// prevent too short repetitions
							if (repeat_every <= 0 || repeat_for <= 0) {
								runOnUiThread(new AsyncToast(
										getApplicationContext(),
										R.string.too_short_repetition));
								return false;
							}
							
							job = new RepetitionJob(start.getTime(), duration, repeat_every,
									(byte) repeat_for, sendData.sendColors, sendData.preColors, sendData.postColors,
									Arrays.copyOf(results, results.length), mode);
						}
						// create one-time job to log unscheduled sending
						else if (Features.logUnscheduledJobs()) {
							job = RepetitionJob.getNewOneTimeJob(duration, sendData.sendColors, sendData.preColors,
									sendData.postColors, Arrays.copyOf(results, results.length), mode);
						}
						if (job != null) {
							try {
								Boolean added = null;
								try {
									added = IO_Util.addJob(job,
											DataSingleton.get().currentUser.getID(), SendConfigActivity.this);
								} catch (IOException e) {
									e.printStackTrace();
									DebugUtility.logException(e);
								}
								if(added == null) {
									runOnUiThread(new AsyncToast(
											getApplicationContext(),
											R.string.error_while_saving));
									return false;
								}
								if(!added) {
									runOnUiThread(new AsyncToast(
											getApplicationContext(),
													R.string.jobs_full));
									return false;
								}
								// on success, is it a repetition?
								if (rbRepeat.isChecked()) {

									// Only a saved repetition returns true, which shows the
									// success dialog. Its OK button finishes this activity through
									// onClick(DialogInterface, int).
									return true;
								}
							} catch (JSONException e) {
								runOnUiThread(new AsyncToast(
										getApplicationContext(),
										R.string.damaged_jobs));
								DebugUtility.logException(e);
								return false;
							}
						}
						// A one-time job has already been logged if the feature is on. Immediate
						// sending still happens afterwards.
						if (!rbRepeat.isChecked()) { // immediate mode:
							// From here duration is in seconds, matching what
							// getInterruptionByDuration and SendActivity expect. For example, 1.5
							// min becomes 90 s.
							duration *= 60; // min to s
							if (useOrgon) {
								// prepare audio manager and check headphones
								if (prepareAudioManager(R.string.please_connect_orgon_device)) {
									// prepare downloading wave, as Orgon needs sound files
									// AsyncTask from now on, started on the UI thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ProgressDialog dialog = PopupController.getProgressDialog(SendConfigActivity.this,
													getString(R.string.downloading_wave));
											new NetworkUtility((byte) 17).setDialog(dialog).setInputData(sendData).execute();
										}
									});
								}
							}
							else {
								// send using color data transfer
								if (useBreaks.isChecked()) {
									// load suitable break times by duration of sending
									sendData.interrupt = DataSingleton.get().getInterruptionByDuration((int) duration);
								}
								Intent intent = new Intent(getApplicationContext(),
										SendActivity.class);
								intent.putExtra(SendActivity.EXTRA_DURATION, (int) Math.ceil(duration));
								intent.putExtra(SendActivity.EXTRA_TARGET, pressedButton.getId());
								intent.putExtra(SendActivity.EXTRA_SEND_DATA, sendData);
								intent.putExtra(SendActivity.EXTRA_SEND_MODE, mode);
								// disableRays is set only for immediate sending, because the
								// airplane checkbox is disabled while repeating.
								if (airplane.isEnabled())
									intent.putExtra(SendActivity.EXTRA_DISABLE_RAYS, airplane.isChecked());
								startActivity(intent);
							}
						}
						// Null means no success dialog. onPostExecute then only dismisses the
						// progress dialog.
						return null;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						dialog.dismiss();
						if (result != null && result) {
							new AlertDialog.Builder(SendConfigActivity.this)
								.setMessage(R.string.users_success)
								.setNeutralButton(R.string.OK, SendConfigActivity.this).show();
						}
					}
				}.execute();
			} else {
				// no success -> webview allows user to change perms at website
				WebViewActivity.loadURLforDeniedPermission(this, requestCode, (SendData) data);
			}
		}
		// only use sound, if it could be checked
		else if (success) {
			FlowController.launchPlayback((Bundle)data, getDuration(),
					airplane.isEnabled() && airplane.isChecked(), SendConfigActivity.this);
		}
	}
	
	/**
	 * Sets maximum volume and turns off bluetooth and speaker output, if a wired headset is available.
	 * @param toastID displayed message if headset is unavailable
	 * @return true if headset could be connected
	 */
	private boolean prepareAudioManager(int toastID) {
		boolean connected = false;
		AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The volume is raised to maximum even when no wired headset is found.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		if (!am.isWiredHeadsetOn()) {
			runOnUiThread(new AsyncToast(getApplicationContext(), toastID));
		}
		else {
			am.setBluetoothScoOn(false);
			am.setSpeakerphoneOn(false);
			connected = true;
		}
		return connected;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Repeats the same permission request as checkSendPermission.
		if (requestCode == 9 && resultCode == 2) {
			// Retry sending process
			NetworkUtility util = new NetworkUtility((byte) 9);
			util.setDialog(PopupController.getProgressDialog(this)).setInputData(results).execute(rbMono.isChecked()+"");
		}
	}
	
	/**
	 * @return duration to send for in minutes
	 */
	public float getDuration() {
		byte index = (byte) durationSpinner.getSelectedItemPosition();
		float duration = Const.durations[index];
		DebugUtility.log("Dauer: "+duration);
		return duration;
	}
	
	/**
	 * This listener checks the repetition-CB's current state and decides if the interruption-CB is activated.
	 * Note that the interruption-CB is deactivated for the time of sending for repetitive transfer.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		toggleRepeatCB();
		toggleBreakCB();
		
		// deactivate repetition settings if one-time sending is set
		findViewById(R.id.ll_repetition).setVisibility(rbRepeat.isChecked() ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * This listener detects clicked checkboxes and changes repetition radiobutton and LL with EditTexts accordingly.
	 * @see #toggleBreakCB()
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId())
		{
		case R.id.cb_useInterruption:
			toggleRepeatCB();
			toggleSoundRBs();
			break;
		case R.id.cb_airplane_mode:
			// check for mobile data
			if (isChecked && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && IO_Util.isMobileDataEnabled(this)) {
				Toast.makeText(this, R.string.warning_mobile_data, Toast.LENGTH_LONG).show();
			}
			break;
		//enable the send Button
		case R.id.rb_repeat:
			// Keeps one option of the repetition group checked when "repeat" is unchecked.
			if (!isChecked && !rbNow.isChecked()) // possible to click on a checked checkbox -> state doesn't change -> nothing is set
				rbNow.setChecked(true);
			findViewById(R.id.btn_sendNowObject).setEnabled(!isChecked);
			// airplane only for immediate send
			airplane.setEnabled(!isChecked);
			findViewById(R.id.ll_repetition).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			// disable other options
			findViewById(R.id.rg_size).setEnabled(!isChecked);
			
			// Airplane mode is cleared because its checkbox is disabled while repeating, and
			// playback reads it only when enabled.
			if (isChecked) {
				// forbid airplane in repetitions
				airplane.setChecked(false);
				// check for lacking credits
				if (Modules.sendMore.runsOutSoon()) {
					new ModuleAlert(
						SendConfigActivity.this, 
						getString(R.string.mod_send_more), 
						8, 
						ModuleAlert.Bookable.MODULE,
						null).show();
				}
			}
			
			toggleBreakCB();
			// repetitive sending not available on orgon
			toggleSoundRBs();
			// Mirrors toggleRepeatCB, which forces "now" while mono is checked, so mono and
			// repetition are never combined.
			rbMono.setEnabled(!isChecked);
			break;
		default:
			DebugUtility.logError("CB not implemented!");
			break;
		}
	}

	/**
	 * Checks repetition-CB's current state and decides if the interruption-CB is activated.
	 * Note that the repetition-CB is deactivated for the time of sending for non-repetitive transfer.
	 */
	private void toggleRepeatCB() {
		// Repetition cannot be combined with breaks, orgon or mono, nor used when scheduling is
		// unavailable. In these cases "now" is forced.
		boolean wrongOutput = rbOrgon.isChecked() || rbMono.isChecked();
		if (useBreaks.isChecked() || wrongOutput || !showUseRep) {
			rbNow.setChecked(true);
			rbRepeat.setEnabled(false);
		}
		else {
			rbRepeat.setEnabled(true);
		}
	}
	

	/**
	 * Activates or deactivates the interruption feature, depending on duration, repetition and orgon being selected.
	 */
	private void toggleBreakCB() {
		// The duration is converted to seconds, for example 1.5 min becomes 90, matching what
		// getInterruptionByDuration is given when sending.
		int duration = (int) (getDuration()*60);
		int[] times = DataSingleton.get().getInterruptionByDuration(duration);
		// If the selected duration has no break times, the checkbox is cleared so that a hidden
		// choice is never used.
		if (times == null && useBreaks.isChecked())
			useBreaks.setChecked(false);
		if (times != null && !rbRepeat.isChecked() && !rbOrgon.isChecked() && !isSpecialTest() &&
				getTestType() != TestType.MUSIC && !forceMusicOutput()) {
			useBreaks.setEnabled(true);
		}
		else {
			useBreaks.setEnabled(false);
		}
	}
	
	/**
	 * Toggles orgon package, if break is required or the user chooses to repeat.
	 * These options aren't possible for orgon.
	 */
	private void toggleSoundRBs() {
		if (!useBreaks.isChecked() && !rbRepeat.isChecked()) {
			// Orgon is offered only when its module is activated or can be paid with credits.
			rbOrgon.setEnabled(Modules.orgon.isActivated() || Modules.orgon.useCredits());
		}
		else {
			rbOrgon.setEnabled(false);
		}
	}
	
	/**
	 * Toggles "interruption" checkbox according to selected duration 
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		toggleBreakCB();
	}

	/**
	 * As no selection also means that option is too long to have a break, deactivate checkbox.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		useBreaks.setEnabled(false);
	}

	/**
	 * Kills this activity.
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		finish();
	}
}
