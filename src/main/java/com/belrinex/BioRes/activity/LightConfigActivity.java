/*
 * Sets up and starts a treatment on either one Hue lamp or the screen. onCreate reads the light
 * index, where LIGHT_INDEX_DISPLAY means the screen, and the colour strings. When Hue is ready, it
 * asks the bridge for its light list over HTTP, and onResume later chooses prepareLight or
 * prepareDisplay. The on/off toggle and brightness bar write lamp state straight to the bridge.
 * The start button checks duration and repetition, then either opens DisplayLightActivity with
 * colour and timing or turns the lamp on and gives a task to LightService. Const.backToSelection
 * unwinds the activity chain.
 */
package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.services.LightService;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Modules;
import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LightConfigActivity extends AbstractActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, PHHTTPListener {

	public final static String EXTRA_LIGHT_INDEX = "index";
	public final static String EXTRA_COLORS = "colors";
	public final static short LIGHT_INDEX_DISPLAY = -1;

	private ToggleButton onOff;
	private SeekBar brightness;
	private SeekBar durationHours;
	private SeekBar durationMinutes;
	private TextView durationTextHours;
	private TextView durationTextMinutes;
	private ToggleButton repeat;
	private EditText loops;
	private boolean onOffInCodeTB = false; // distinguish between actual user
											// input for ToggleButtonOnOff and
											// setting it in code
	private boolean onOffInCodeSB = false; // distinguish between actual user
											// input for SeekBarBrightness and
											// setting it in code
	private boolean lightPrepared = false;
	/**
	 * Time in milliseconds of the last brightness write. Because it starts at 0, the first drag
	 * event always passes the 250 ms throttle. With events at t, t+100 and t+260, only t and t+260
	 * are sent.
	 */
	private long lastBrightnessUpdate = 0;
	/**
	 * Unique ids in bridge light-number order: index i holds light number i+1. It stays empty
	 * until the readLights reply is parsed.
	 */
	private String[] lights = {};
	private PHLight selectedLight = null;
	private short selectedLightIndex = -1;
	/**
	 * Element 0 is "hue,sat" and element 1 is "r,g,b", both comma-separated.
	 */
	private String[] colors;

	private PHHueSDK sdk = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives LIGHT_INDEX_DISPLAY, which means screen mode.
		this.selectedLightIndex = getIntent().getShortExtra(EXTRA_LIGHT_INDEX,
				LIGHT_INDEX_DISPLAY);
		this.colors = getIntent().getStringArrayExtra(EXTRA_COLORS);
		setContentView(R.layout.activity_light_config);
		// Without Hue, sdk stays null and lights stays empty, so onResume always takes
		// prepareDisplay.
		if (Modules.hue.isHueReady()) {
			this.sdk = PHHueSDK.create();
			readLights();
		}

		this.onOff = (ToggleButton) findViewById(R.id.tb_on_off);
		this.onOff.setOnCheckedChangeListener(this);
		this.brightness = (SeekBar) findViewById(R.id.sb_brightness);
		this.brightness.setOnSeekBarChangeListener(this);
		this.durationHours = (SeekBar) findViewById(R.id.sb_duration_hours);
		this.durationHours.setOnSeekBarChangeListener(this);
		this.durationMinutes = (SeekBar) findViewById(R.id.sb_duration_minutes);
		this.durationMinutes.setOnSeekBarChangeListener(this);
		this.durationTextHours = (TextView) findViewById(R.id.tv_duration_hours);
		this.durationTextHours.setText("0 " + getString(R.string.hours));
		this.durationTextMinutes = (TextView) findViewById(R.id.tv_duration_minutes);
		this.durationTextMinutes.setText("0 " + getString(R.string.minutes));
		this.repeat = (ToggleButton) findViewById(R.id.tb_repeat);
		this.repeat.setOnCheckedChangeListener(this);
		this.loops = (EditText) findViewById(R.id.et_loops);
		((Button) findViewById(R.id.btn_startLight)).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(Const.backToSelection) finish();
		else if (this.sdk != null) readLights();
		// The HTTP reply may not have arrived on the first resume. In that case prepareDisplay
		// runs, and the readLights callback prepares the lamp later.
		if (this.selectedLightIndex > -1 && this.lights.length > 0) {
			// The index is the position in the resource-cache list that the selection screen
			// showed.
			this.selectedLight = this.sdk.getSelectedBridge()
					.getResourceCache().getAllLights()
					.get(selectedLightIndex);
			prepareLight();
		}
		else prepareDisplay();
	}

	public String[] getLights() {
		return this.lights;
	}

	// onSeekBarChanged --> brightness
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.sb_brightness:
			// Skips the single event that prepareLight's setProgress causes, so that code change
			// isn't sent back to the bridge.
			if (onOffInCodeSB) {
				onOffInCodeSB = false;
				break;
			}
			long now = new Date().getTime();
			// Limits writes while dragging to one every 250 ms. onStopTrackingTouch sends the
			// final value.
			if (lastBrightnessUpdate + 250 <= now) {
				this.selectedLight = this.sdk.getSelectedBridge().getResourceCache()
						.getAllLights()
						.get(this.selectedLightIndex);
				PHLightState lightState = selectedLight
						.getLastKnownLightState();
				lightState.setBrightness(progress);
				this.sdk.getSelectedBridge().updateLightState(
						selectedLight, lightState);
				this.lastBrightnessUpdate = now;
			}
			break;
		case R.id.sb_duration_hours:
			this.durationTextHours.setText(progress + " "
					+ getString(R.string.hours));
			break;
		case R.id.sb_duration_minutes:
			this.durationTextMinutes.setText(progress + " "
					+ getString(R.string.minutes));
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends unconditionally so the last drag position reaches the lamp even if the throttle
		// dropped it.
		if (seekBar.getId() == R.id.sb_brightness) {
			// when the user stops touching, the new value has to be transmitted
			this.selectedLight = this.sdk.getSelectedBridge().getResourceCache()
					.getAllLights()
					.get(this.selectedLightIndex);
			PHLightState lightState = selectedLight.getLastKnownLightState();
			lightState.setBrightness(seekBar.getProgress());
			DebugUtility.log(seekBar.getProgress() + "%");
			this.sdk.getSelectedBridge().updateLightState(selectedLight,
					lightState);
			this.lastBrightnessUpdate = new Date().getTime();
		}
	}

	// onCheckBoxChanged --> on/off
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tb_on_off:
			// Skips the event that prepareLight's setChecked causes, so only real user toggles
			// switch the lamp.
			if (this.onOffInCodeTB) {
				this.onOffInCodeTB = false;
				break;
			}
			this.selectedLight = this.sdk.getSelectedBridge().getResourceCache()
					.getAllLights()
					.get(selectedLightIndex);
			PHLightState lightState = this.selectedLight
					.getLastKnownLightState();
			lightState.setOn(isChecked);
			this.sdk.getSelectedBridge().updateLightState(selectedLight,
					lightState);
			break;
		case R.id.tb_repeat:
			this.loops.setEnabled(isChecked);
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Duration is in seconds: 1 h 30 min gives 1800 + 3600 = 5400. The loops field is in
		// minutes, so with 5400 s, entering 90 gives 5400 >= 5400 and is rejected, while 89 is
		// accepted.
		int duration = 0;
		duration += this.durationMinutes.getProgress() * 60;
		duration += this.durationHours.getProgress() * 3600;
		if (duration == 0) // if the duration hasn't changed from 0
			Toast.makeText(getApplicationContext(), R.string.too_short,
					Toast.LENGTH_LONG).show();
		else if (this.repeat.isEnabled()
				&& this.repeat.isChecked()
				&& (this.loops.getText().length() == 0
						|| (Integer.parseInt(this.loops.getText().toString()) * 60) >= duration))
			Toast.makeText(getApplicationContext(),
					R.string.error_repetition, Toast.LENGTH_LONG).show();
		else addTaskToService(duration);
	}

	private void addTaskToService(int duration) {
		// A null lamp means screen mode, and the screen activity does the timing.
		if (this.selectedLight == null) {
			Intent displayLight = new Intent(getApplicationContext(),
					DisplayLightActivity.class);
			displayLight.putExtra(DisplayLightActivity.INTENT_EXTRA_DURATION, duration);
			
			// Parses the "r,g,b" string into three ints for Color.rgb. For example, "255,0,128"
			// gives red 255, green 0, blue 128.
			String[] rgbStrings = this.colors[1].split(",");
			int[] rgb = new int[3];
			for(int i = 0; i < 3; i++) {
				rgb[i] = Integer.parseInt(rgbStrings[i]);
			}
			displayLight.putExtra(DisplayLightActivity.INTENT_EXTRA_COLOR, Color.rgb(rgb[0], rgb[1], rgb[2]));
			if (this.repeat.isChecked()) {
				// onClick keeps loops * 60 below the duration, at most 8 h 59 min = 32340 s, so it
				// fits the short.
				int loops = Integer.parseInt(this.loops.getText().toString());
				displayLight.putExtra(DisplayLightActivity.INTENT_EXTRA_REPEAT,
						(short) (loops * 60));
			}
			startActivity(displayLight);
		} else {
			this.selectedLight = this.sdk.getSelectedBridge().getResourceCache()
					.getAllLights()
					.get(this.selectedLightIndex);
			PHLightState lightState = this.selectedLight
					.getLastKnownLightState();
			// The lamp is switched on before the task is handed off, so the treatment starts lit.
			lightState.setOn(true);
			this.sdk.getSelectedBridge().updateLightState(selectedLight,
					lightState);
			final Intent lightService = new Intent(getApplicationContext(),
					LightService.class);
			lightService.putExtra("duration", (short) duration);
			lightService.putExtra(LightService.EXTRA_LIGHT_INDEX,
					this.selectedLightIndex);
			// A running service gets the same intent through execute on a new thread rather than a
			// second startService call.
			if (!DataUtility.isServiceRunning(this, LightService.class)) {
				DebugUtility.log("service not running");
				this.startService(lightService);
			} else {
				DebugUtility.log("service already running");
				new Thread(new Runnable() { public void run() { LightService.getInstance().execute(lightService); } }).start();
			}
			// The flag plus back press closes this screen and, through their onResume checks, the
			// selection screens too.
			Const.backToSelection = true;
			onBackPressed();
		}
	}
	
	/**
	 * Returns the 1-based bridge light number whose unique id matches, or 0 if none does. With
	 * lights = {"a","b"}, "b" gives 2.
	 */
	private byte getLightIndex(String uniqueid){
		DebugUtility.log("get Light index");
		byte ret = 0;
		for(byte i = 0; i < this.lights.length; i++){
			if(uniqueid.equals(this.lights[i])){
				ret = (byte) (i + 1);
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Sets lightPrepared first, so the readLights callback won't prepare the lamp again. Both
	 * in-code flags are raised just before setChecked and setProgress, so their listeners ignore
	 * those changes.
	 */
	void prepareLight(){
		this.lightPrepared = true;
		if (this.selectedLight != null) {
			this.onOff.setEnabled(true);
			((Button) findViewById(R.id.btn_startLight)).setEnabled(true);
			this.loops.setEnabled(false);
		}
		this.onOffInCodeTB = true;
		this.onOff.setChecked(true);
		this.repeat.setEnabled(false);
		this.onOffInCodeSB = true;
		this.brightness.setEnabled(true);
		this.brightness.setProgress(this.selectedLight
				.getLastKnownLightState().getBrightness());
		// Hue is sent unchanged. Saturation is scaled by 2.54, so an input of 50 becomes 127 and
		// 100 becomes 254.
		String[] hueSat = this.colors[0].split(",");
		sdk.getSelectedBridge().doHTTPPut(
				"http://"
						+ Modules.hue.bridges.get(Modules.hue.selected_bridge).IP
						+ "/api/"
						+ Modules.hue.bridges.get(Modules.hue.selected_bridge).username
						+ "/lights/"
						+ getLightIndex(this.selectedLight.getUniqueId())
						+ "/state",
				"{\"on\":true,\"hue\":" + hueSat[0] + ", \"sat\":"
						+ (int) (Integer.parseInt(hueSat[1]) * 2.54) + "}",
				this);
	}
	
	/**
	 * In screen mode the lamp controls are disabled and only the start button is left enabled.
	 */
	private void prepareDisplay(){
		this.onOff.setEnabled(false);
		((Button) findViewById(R.id.btn_startLight)).setEnabled(true);
		this.brightness.setEnabled(false);
	}
	
	/**
	 * Fetches the bridge's lights object to map each light number to its unique id, which
	 * getLightIndex later needs for the state URL.
	 */
	private void readLights(){
		sdk.getSelectedBridge()
		.doHTTPGet(
				"http://"
						+ Modules.hue.bridges.get(
								Modules.hue.selected_bridge).IP
						+ "/api/"
						+ Modules.hue.bridges.get(
								Modules.hue.selected_bridge).username
						+ "/lights", new PHHTTPListener() {
					
					@Override
					public void onHTTPResponse(String response) {
						Runnable ui = new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										R.string.error_loading_lights, Toast.LENGTH_LONG)
										.show();
								Const.backToSelection = true; 
								finish();
							}
						};
						try {
							// A reply starting with "[" is treated as a failure: it shows a toast
							// and finishes the chain on the UI thread.
							if(response.startsWith("[")) runOnUiThread(ui);
							else {
								// The array is sized from the cached light count, and keys "1" to
								// "n" are read in order.
								setLights(new String[getSdk().getSelectedBridge().getResourceCache().getAllLights().size()]);
								JSONObject obj = new JSONObject(response);
								for(byte i = 0; i < getLights().length; i++){
									getLights()[i] = obj.getJSONObject(i+1 + "").getString("uniqueid");
								}
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
							runOnUiThread(ui);
							DebugUtility.logException(e);
						}
						// Covers the case where onResume ran before the light list arrived.
						if (!isLightPrepared() && getSelectedLightIndex() > -1) {
							setSelectedLight(getSdk().getSelectedBridge().getResourceCache()
									.getAllLights()
									.get(getSelectedLightIndex()));
							// The check is repeated on the UI thread because onResume may have
							// prepared the lamp since the callback checked.
							runOnUiThread(new Runnable() { public void run() { if (!isLightPrepared()) prepareLight(); } });
						}
					}
				});
	}
	
	public boolean isLightPrepared(){
		return this.lightPrepared;
	}
	
	public void setLights(String[] lights){
		this.lights = lights;
	}
	
	public void setSelectedLight(PHLight selectedLight){
		this.selectedLight = selectedLight;
	}
	
	short getSelectedLightIndex(){
		return this.selectedLightIndex;
	}
	
	PHHueSDK getSdk(){
		return this.sdk;
	}

	/**
	 * Replies to the state PUT in prepareLight are only logged.
	 */
	@Override
	public void onHTTPResponse(String returnString) {
		DebugUtility.log(returnString);
	}
}
