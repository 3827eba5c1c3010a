/*
 * Shows and edits the app's global settings on one screen. onCreate fills each control from the
 * static Config and NetworkUtility fields and hides controls whose module or feature is off.
 * Checkboxes write their value into Config and save it at once in onCheckedChanged. Radio groups,
 * the search-engine URL and the night times are read and saved only when OK is pressed. The
 * night-time check may open a confirmation dialog, and its positive button reaches the dialog
 * onClick, which commits the times stored earlier by readTimes. Other buttons open rules, login,
 * account or calibration screens, or start a cache update whose result comes back in
 * onFinishedRequest.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.LanguageAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.GraphType;
import com.belrinex.BioRes.model.Percentage;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestDataSource;
import com.belrinex.BioRes.model.Time;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.utils.Receiver;
import com.belrinex.BioRes.view.AsyncErrorAlert;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.json.JSONException;

/**
 * The activity is its own listener for checkboxes, buttons and the confirmation dialog, so each
 * callback must dispatch on the view id or the dialog button.
 */
public class SettingsActivity extends AJAX_Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, DialogInterface.OnClickListener{
	/**
	 * Kept as a field because onCheckedChanged toggles its visibility and the OK handler reads its
	 * text.
	 */
	private EditText et_customSE;
	private Spinner spinner;
	
	/**
	 * Filled by readTimes during the OK click and read later by commitTimeChanges, possibly from
	 * the dialog callback; they stay null until the first readTimes.
	 */
	private Time newStart = null, newEnd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// version
		((TextView)findViewById(R.id.tv_version)).setText(getString(R.string.version_number) + " " + DataUtility.getAppVersion(getApplicationContext()));
		
		// change UserData
		if(App.MAX_USERS == 1 && !Config.userDataChanged)
			findViewById(R.id.btn_changeUserData).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.btn_changeUserData).setVisibility(View.GONE);
		
		// WLAN only
		CheckBox cb = (CheckBox)findViewById(R.id.cb_wifi);
		cb.setChecked(NetworkUtility.onlyWLAN);
		// Most boxes get their listener after setChecked, so filling in the initial value does not
		// fire a save.
		cb.setOnCheckedChangeListener(this);
		
		// show intro
		cb = (CheckBox)findViewById(R.id.cb_intro);
		cb.setChecked(!Config.skipIntro);
		cb.setOnCheckedChangeListener(this);
		
		// show test rules
		cb = (CheckBox)findViewById(R.id.cb_testRules);
		cb.setChecked(!Config.skipTestRules);
		cb.setOnCheckedChangeListener(this);
		
		// show use individual lists
		cb = (CheckBox)findViewById(R.id.cb_useUserLists);
		// The box stays hidden unless more than one checklist is allowed and the setting exists; a
		// null Boolean means the option does not apply.
		if(Features.getMaxChecklists() > 1 && Config.useIndividualCheckListNames != null){
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(Config.useIndividualCheckListNames.booleanValue());
			cb.setOnCheckedChangeListener(this);
		}
		
		// show use groups
		cb = (CheckBox)findViewById(R.id.cb_useGroups);
		cb.setChecked(Config.useGroups);
		// The box is hidden only when the client-management module is neither activated nor
		// available through credits.
		if(!Modules.clientManagement.isActivated() && !Modules.clientManagement.useCredits())
			cb.setVisibility(View.GONE);
		else
			cb.setVisibility(View.VISIBLE);
		cb.setOnCheckedChangeListener(this);
		
		// show open test rules
		findViewById(R.id.btn_open_test_rules).setOnClickListener(this);
        
		// show send rules
		cb = (CheckBox)findViewById(R.id.cb_sendRules);
		if(Features.hasManualSendingAndChecklist()){
			cb.setChecked(!Config.skipSendRules);
			cb.setOnCheckedChangeListener(this);
			findViewById(R.id.btn_open_send_rules).setOnClickListener(this);
		}else{
			cb.setVisibility(View.GONE);
			findViewById(R.id.btn_open_send_rules).setVisibility(View.GONE);
		}

		// show send explanation
		cb = (CheckBox)findViewById(R.id.cb_sendExpl);
		if(Features.hasSending()){
			cb.setChecked(!Config.skipSendExplanation);
			cb.setOnCheckedChangeListener(this);
			findViewById(R.id.btn_open_send_expl).setOnClickListener(this);
		}else{
			cb.setVisibility(View.GONE);
			findViewById(R.id.btn_open_send_expl).setVisibility(View.GONE);
		}
		
		// split databases
		cb = (CheckBox)findViewById(R.id.cb_splitDBs);
		if(Modules.splitDBs.isActivated()){
			cb.setChecked(Config.splitDBs());
			cb.setOnCheckedChangeListener(this);
		}else
			cb.setVisibility(View.GONE);
		
		// backup
		cb = (CheckBox)findViewById(R.id.cb_doBackup);
		if(Modules.synchronization.isActivated()){
			cb.setChecked(Config.activateBackup);
			cb.setOnCheckedChangeListener(this);
		}else
			cb.setVisibility(View.GONE);
		
		// visitPerDay
		cb = (CheckBox)findViewById(R.id.cb_visitPerDay);
		if(!Modules.clientManagement.isActivated())
			cb.setVisibility(View.GONE);
		else{
			cb.setChecked(Config.saveVisitPerDay);
			cb.setOnCheckedChangeListener(this);
		}
		
		// offline mode
		cb = (CheckBox)findViewById(R.id.cb_offline);
		cb.setChecked(Config.offline);
		// Offline mode and the cache-update button share one condition: the module is activated or
		// usable through credits.
		if(!Modules.offlineMode.isActivated() && !Modules.offlineMode.useCredits()){
			cb.setVisibility(View.GONE);
			findViewById(R.id.btn_update_cache).setVisibility(View.GONE);
		}else{
			cb.setOnCheckedChangeListener(this);
			findViewById(R.id.btn_update_cache).setOnClickListener(this);
		}
		
		// custom search engine
		et_customSE = (EditText)findViewById(R.id.et_customSE);
		et_customSE.setText(Config.customSearchEngine);
		CheckBox cb_customSE = (CheckBox)findViewById(R.id.cb_customSE);
		// This listener is attached before setChecked, so a stored true value fires
		// onCheckedChanged and reveals the URL field; no save happens, because that case returns
		// early.
		cb_customSE.setOnCheckedChangeListener(this);
		cb_customSE.setChecked(Config.useCustomSearchEngine);
		Button btn = (Button)findViewById(R.id.btn_customSE_expl);
		btn.setOnClickListener(this);
		btn.setText("?");
		
		// data source
		if(Modules.diode.isActivated())
			switch (Config.source) {
				case FOTO:
					((RadioButton)findViewById(R.id.rb_foto)).setChecked(true);
					break;
				case DIODE:
					((RadioButton)findViewById(R.id.rb_diode)).setChecked(true);
					break;
				default:
					DebugUtility.logError("Unbekannte Datenquelle!");
			}
		else
			findViewById(R.id.ll_data_source).setVisibility(View.GONE);

		// graph type
		if(Modules.clientManagement.isActivated())
			switch(Config.graphType){
				case CALENDAR:
					((RadioButton)findViewById(R.id.rb_cal)).setChecked(true);
					break;
				case WAVE_POSITIVE:
					((RadioButton)findViewById(R.id.rb_pos_wave)).setChecked(true);
					break;
				case WAVE_NEGATIV:
					((RadioButton)findViewById(R.id.rb_neg_wave)).setChecked(true);
					break;
				case SINUS:
					((RadioButton)findViewById(R.id.rb_sine)).setChecked(true);
					break;
				default:
					DebugUtility.logError("Unknown graph type!");
			}
		else
			findViewById(R.id.ll_graph).setVisibility(View.GONE);
		
		// percentage type
		if(Features.hasPercentageSettings())
			switch(Config.perc){
				case NONE:
					((RadioButton)findViewById(R.id.rb_none)).setChecked(true);
					break;
				case NUMBER:
					((RadioButton)findViewById(R.id.rb_show_number)).setChecked(true);
					break;
				case GRAPH:
					((RadioButton)findViewById(R.id.rb_show_graph)).setChecked(true);
					break;
				case BOTH:
					((RadioButton)findViewById(R.id.rb_show_both)).setChecked(true);
					break;
				default:
					DebugUtility.logError("Unbekannter Wert " + Config.perc);
			}
		else
			findViewById(R.id.ll_percentage).setVisibility(View.GONE);
		
		// schedule times
		if(Features.canSetScheduleTimes())
			setTimes();
		else
			findViewById(R.id.ll_night).setVisibility(View.GONE);
		
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_recalibrate_full).setOnClickListener(this);
		
		// change login/register
		if(Config.contactEmail.isEmpty()){
			findViewById(R.id.btn_changeLogin).setVisibility(View.GONE);
			((Button)findViewById(R.id.btn_changeAccount)).setText(getString(R.string.existingAccount));
			findViewById(R.id.btn_register).setOnClickListener(this);
		}else{
			findViewById(R.id.btn_changeLogin).setOnClickListener(this);
			findViewById(R.id.btn_register).setVisibility(View.GONE);
		}
		findViewById(R.id.btn_changeAccount).setOnClickListener(this);
		findViewById(R.id.btn_changeUserData).setOnClickListener(this);

		// languages
		spinner = (Spinner)findViewById(R.id.sp_languages);
		spinner.setAdapter(new LanguageAdapter(this));
		// With no stored language, the first adapter entry is selected; otherwise the position of
		// Config.lang in LanguageAdapter.locales is used.
		if(Config.lang == null)
			spinner.setSelection(0, false);
		else
			spinner.setSelection(DataUtility.indexOf(Config.lang, LanguageAdapter.locales), false);
		// The listener is attached after the initial selection has been set.
		spinner.setOnItemSelectedListener(FlowController.languageSelectedListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// show recalibrate full
		Button btn = (Button)findViewById(R.id.btn_recalibrate_full);
		// This is evaluated on every resume rather than once in onCreate, so the button reflects
		// the current module state and screen size.
		if(Modules.sendMore.isActivated() || Modules.sendMore.useCredits()){
			Point size = DataUtility.getScreenSize(this);
			// Send options depend on the screen's pixel size; a null result or one without
			// fullscreen permission hides the recalibration button.
			SendOptions opts = DataUtility.getSendOptions(size.x,size.y);
			if(opts != null && opts.isFullscreenAllowed())
				btn.setVisibility(View.VISIBLE);
			else
				btn.setVisibility(View.GONE);
		}else
			btn.setVisibility(View.GONE);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void setTimes(){
		TimePicker timePicker = (TimePicker)findViewById(R.id.tp_start);
		boolean h24 = DateFormat.is24HourFormat(this);
		
		timePicker.setIs24HourView(h24);
		// Below API level M only the older setCurrentHour and setCurrentMinute exist, so both
		// branches set the same values through the API the device provides.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			timePicker.setCurrentHour((int)Config.startNight.getHour());
			timePicker.setCurrentMinute((int)Config.startNight.getMinute());
		}else{
			timePicker.setHour(Config.startNight.getHour());
			timePicker.setMinute(Config.startNight.getMinute());
		}
		
		// The end picker is set the same way, from Config.endNight.
		timePicker = (TimePicker)findViewById(R.id.tp_end);
		timePicker.setIs24HourView(h24);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			timePicker.setCurrentHour((int)Config.endNight.getHour());
			timePicker.setCurrentMinute((int)Config.endNight.getMinute());
		}else{
			timePicker.setHour(Config.endNight.getHour());
			timePicker.setMinute(Config.endNight.getMinute());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void readTimes(){
		// Hours and minutes are narrowed to bytes for the Time constructor; picker values (0 to
		// 23, 0 to 59) fit a byte.
		byte hourStart,hourEnd,minuteStart,minuteEnd;
		TimePicker picker = (TimePicker)findViewById(R.id.tp_start);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			minuteStart = picker.getCurrentMinute().byteValue();
			hourStart = picker.getCurrentHour().byteValue();
		}else{
			minuteStart = (byte)picker.getMinute();
			hourStart = (byte)picker.getHour();
		}
		
		picker = (TimePicker)findViewById(R.id.tp_end);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			hourEnd = picker.getCurrentHour().byteValue();
			minuteEnd = picker.getCurrentMinute().byteValue();
		}else{
			hourEnd = (byte)picker.getHour();
			minuteEnd = (byte)picker.getMinute();
		}
		
		// Stores the result in fields instead of returning it, because the dialog callback needs
		// the same values after the OK handler has returned.
		newStart = new Time(hourStart,minuteStart);
		newEnd = new Time(hourEnd,minuteEnd);
	}

	/**
	 * Returning false means no options menu is shown for this screen.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {return false;}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each case updates Config or NetworkUtility and falls through to one shared saveConfig
		// call; cases that end in return skip the save.
		switch(buttonView.getId()){
		case R.id.cb_wifi:	
			NetworkUtility.onlyWLAN = isChecked;
			break;
		case R.id.cb_customSE:
			et_customSE.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			// Toggling the search engine only shows or hides the URL field; the choice is applied
			// and saved when OK is pressed.
			return;
		case R.id.cb_offline:
			if(isChecked){
				// Counts the cache files whose names match the offline cache pattern; offline mode
				// needs at least one.
				File[] cacheFiles = getCacheDir().listFiles(new FileFilter() {
					@Override public boolean accept(File pathname) {
						return pathname.isFile() && Modules.OfflineMode.DB_CACHE_PATTERN.matcher(pathname.getName()).matches();
					}
				});
				if(cacheFiles.length == 0){
					new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.empty_db_cache)
					.setNeutralButton(R.string.OK, null)
					.show();
					// Unchecking fires this handler again with false, which stores Config.offline
					// = false and saves. The return keeps this call from storing true.
					buttonView.setChecked(false);
					return;
				}else if(DataSingleton.get().getDBs().length > cacheFiles.length*1.1){
					new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.incomplete_cache)
					.setNeutralButton(R.string.OK, null)
					.show();
				}
			}
			Config.offline = isChecked;
			break;
		case R.id.cb_intro:
			// Checkbox labels describe showing something, while Config stores a skip flag, so the
			// value is inverted.
			Config.skipIntro = !isChecked;
			break;
		case R.id.cb_testRules:
			Config.skipTestRules = !isChecked;
			break;
		case R.id.cb_sendRules:
			Config.skipSendRules = !isChecked;
			break;
		case R.id.cb_sendExpl:
			Config.skipSendExplanation = !isChecked;
			break;
		case R.id.cb_splitDBs:
			Config.setSplitDBs(isChecked);
			break;
		case R.id.cb_useGroups:
			Config.useGroups = isChecked;
			break;
		case R.id.cb_visitPerDay:
			Config.saveVisitPerDay = isChecked;
			break;
		case R.id.cb_useUserLists:
			Config.useIndividualCheckListNames = Boolean.valueOf(isChecked);
			break;
		case R.id.cb_doBackup:
			Config.activateBackup = isChecked;
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
			return;
		}
		// A failed save keeps the in-memory change, logs the exception and tells the user with a
		// short toast.
		try {
			IO_Util.saveConfig(getApplicationContext());
		} catch (JSONException | IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_customSE_expl:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNeutralButton(R.string.OK, null).setMessage(R.string.custom_SE_expl).show();
			break;
		case R.id.btn_update_cache:
			// The cache update requires, in this order: not in offline mode, a network connection,
			// and a non-empty session id. Only the first failing check is reported.
			if(Config.offline)
				Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
			else if(!NetworkUtility.isOnline(getApplicationContext()))
				Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
			else if(DataSingleton.get().SID.isEmpty())
				Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
			else{
				ProgressDialog dialog = PopupController.getProgressDialog(this, getString(R.string.updating_cache));
				// Task code 20 is the code that onFinishedRequest checks for this request; the
				// progress dialog is handed to the task.
				new NetworkUtility((byte)20).setDialog(dialog).execute();
			}
			break;
		case R.id.btn_open_test_rules:
		case R.id.btn_open_send_rules:
		case R.id.btn_open_send_expl:
			// All three buttons open RulesActivity without a next step, with the type string
			// chosen from the clicked button.
			Intent rules = new Intent(getApplicationContext(),RulesActivity.class);
			rules.putExtra(RulesActivity.EXTRA_NO_NEXT, true);
			String type;
			if(v.getId() == R.id.btn_open_send_expl)
				type = "sendExpl";
			else if(v.getId() == R.id.btn_open_send_rules)
				type = "send";
			else
				type = "test";
			rules.putExtra(RulesActivity.EXTRA_TYPE, type);
			startActivity(rules);
			break;
		case R.id.btn_ok:
			// new data source
			if(findViewById(R.id.ll_data_source).getVisibility() == View.VISIBLE){
				RadioGroup groupSource = (RadioGroup)findViewById(R.id.rg_dataSource);
				switch(groupSource.getCheckedRadioButtonId()){
				case R.id.rb_foto:
					Config.source = TestDataSource.FOTO;
					break;
				case R.id.rb_diode:
					Config.source = TestDataSource.DIODE;
					break;
				default:
					DebugUtility.log("Unbekannte RB-ID (input)!");
				}
			}
			// new search engine
			boolean customSE = ((CheckBox)findViewById(R.id.cb_customSE)).isChecked();
			if(customSE){
				String se = et_customSE.getText().toString().trim();
				short index = (short)se.indexOf("%s");
				if(index == -1 || se.substring(index+2).indexOf("%s") != -1){
					new AsyncErrorAlert(R.string.no_placeholder,this).run();
					// An invalid URL leaves the screen open without saving, so the user can
					// correct the text; the data source already copied above stays in Config.
					break;
				}else if(!se.matches("^https?://.+")){
					new AsyncErrorAlert(R.string.no_protocoll,this).run();
					break;
				}else{
					Config.customSearchEngine = se;
					Config.useCustomSearchEngine = true;
				}
			}else
				Config.useCustomSearchEngine = false;
			// new percentage type
			if(findViewById(R.id.ll_percentage).getVisibility() == View.VISIBLE){
				RadioGroup groupPercentage = (RadioGroup)findViewById(R.id.rg_percentage);
				// Starts from the stored value, so an unknown radio id leaves the setting
				// unchanged.
				Percentage newPerc = Config.perc;
				switch(groupPercentage.getCheckedRadioButtonId()){
				case R.id.rb_none:
					newPerc = Percentage.NONE;
					break;
				case R.id.rb_show_number:
					newPerc = Percentage.NUMBER;
					break;
				case R.id.rb_show_graph:
					newPerc = Percentage.GRAPH;
					break;
				case R.id.rb_show_both:
					newPerc = Percentage.BOTH;
					break;
				default:
					DebugUtility.log("Unbekannte RB-ID (perc)!");
				}
				// Only a real change sets Const.updateChecklistView, which marks the checklist
				// view for an update.
				if(newPerc != Config.perc){
					Const.updateChecklistView = true;
					Config.perc = newPerc;
				}
			}
			// graph type
			if(findViewById(R.id.ll_graph).getVisibility() == View.VISIBLE){
				RadioGroup groupGraph = (RadioGroup)findViewById(R.id.rg_graph);
				switch(groupGraph.getCheckedRadioButtonId()){
				case R.id.rb_pos_wave:
					Config.graphType = GraphType.WAVE_POSITIVE;
					break;
				case R.id.rb_neg_wave:
					Config.graphType = GraphType.WAVE_NEGATIV;
					break;
				case R.id.rb_cal:
					Config.graphType = GraphType.CALENDAR;
					break;
				case R.id.rb_sine:
					Config.graphType = GraphType.SINUS;
					break;
				default:
					DebugUtility.log("Unbekannte RB-ID (graph)!");
				}
			}
			// schedule times
			if(findViewById(R.id.ll_night).getVisibility() == View.VISIBLE){
				readTimes();
				Time now = new Time();
				// Equal start and end times are rejected with an error, and nothing is saved.
				if(newStart.equals(newEnd))
					new AlertDialog.Builder(this)
					.setNeutralButton(R.string.OK, null)
					.setTitle(R.string.error)
					.setMessage(R.string.start_end_equal)
					.create().show();
				else if(newStart.equals(Config.startNight) || !Config.startNight.isAfter(now) || !newStart.isBefore(now)){
					commitTimeChanges();
					try {
						IO_Util.saveConfig(getApplicationContext());
						// The screen closes only after a successful save; on failure it stays
						// open.
						finish();
					} catch (JSONException | IOException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
						DebugUtility.logException(e);
					}
				}else{
					new AlertDialog.Builder(this)
					.setPositiveButton(R.string.yes, this)
					.setTitle(R.string.warning)
					.setNegativeButton(R.string.no, null)
					.setMessage(R.string.start_too_early)
					.create().show();
				}
			}else
				try {
					IO_Util.saveConfig(getApplicationContext());
					finish();
				} catch (JSONException | IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
					DebugUtility.logException(e);
				}
			break;
		case R.id.btn_recalibrate_full:
			FlowController.startCalibration(this);
			break;
		case R.id.btn_changeLogin:
			Intent loginIntent = new Intent(getApplicationContext(),LoginActivity.class);
			loginIntent.putExtra(LoginActivity.EXTRA_MODE, LoginActivity.MODE_CHANGE_LOGIN);
			startActivity(loginIntent);
			break;
		case R.id.btn_changeAccount:
			startActivity(new Intent(getApplicationContext(),SwitchAccountActivity.class));
			break;
		case R.id.btn_register:
			Intent regIntent = new Intent(getApplicationContext(),LoginActivity.class);
			regIntent.putExtra(LoginActivity.EXTRA_MODE, LoginActivity.MODE_REGISTER);
			// REQ_REGISTER is matched in onActivityResult.
			startActivityForResult(regIntent, REQ_REGISTER);
			break;
		case R.id.btn_changeUserData:
			startActivity(new Intent(getApplicationContext(),ChangeDataActivity.class));
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful registration triggers recreate, which rebuilds the screen so that the
		// login-dependent buttons from onCreate are shown again.
		if(requestCode == REQ_REGISTER && resultCode == RESULT_OK)
			recreate(); // reload page with new data and menu
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) { // confirmation that the new start time may lie before now
		// Reached only from the start-too-early warning; newStart and newEnd still hold the values
		// read by the OK click that opened the dialog.
		if(which == DialogInterface.BUTTON_POSITIVE){
			commitTimeChanges();
			try {
				IO_Util.saveConfig(getApplicationContext());
				finish();
			} catch (JSONException | IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
			}
		}
	}
	
	private void commitTimeChanges(){
		// Config is written and the schedule is refreshed only when the start or end time actually
		// changed.
		if(!newStart.equals(Config.startNight) || !Config.endNight.equals(newEnd)){
			Config.startNight = newStart;
			Config.endNight = newEnd;
			
			// The schedule is re-armed only if job files exist, so the new night times take effect
			// right away.
			if(IO_Util.getJobFiles(this).length > 0)
				Receiver.activateSchedule(this);
		}
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData) {
		// Code 20 matches the cache-update task started in onClick; a failure is reported with a
		// long toast, and success needs no message.
		if(task == 20){
			if(!success)
				Toast.makeText(getApplicationContext(), R.string.error_flawed_server_response, Toast.LENGTH_LONG).show();
		}else
			DebugUtility.logError("unimplemented task");
	}
}
