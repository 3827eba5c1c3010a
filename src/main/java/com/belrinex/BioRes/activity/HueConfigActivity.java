/*
 * Finds, connects to and configures a Hue bridge through the Hue SDK, then lets the user rename
 * the bridge, search for lamps, switch or dim single lamps and switch all lamps off. onCreate
 * registers the activity as SDK listener and reconnects to the bridge at
 * Modules.hue.selected_bridge; the SDK answers through the callbacks below, which update
 * Modules.hue, persist it and post view changes with runOnUiThread. The shared spinner is shown
 * before each connect, lamp search or rename and is dismissed by the callback that ends that step.
 * Modules.hue.selected_bridge must point at the bridge being connected before sdk.connect, because
 * onBridgeConnected reads the IP from that entry.
 */
package com.belrinex.BioRes.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.AccessPointListAdapter;
import com.belrinex.BioRes.adapter.LampListAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.HueBridge;
import com.belrinex.BioRes.services.LightService;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;
import com.philips.lighting.hue.listener.PHBridgeConfigurationListener;
import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HueConfigActivity extends AJAX_Activity implements PHSDKListener, View.OnClickListener, AdapterView.OnItemClickListener, PHLightListener, PHBridgeConfigurationListener, PHHTTPListener {

	/**
	 * SDK handle for the whole screen; after onBridgeConnected its selected bridge is the target
	 * of every lamp and rename command issued from onClick.
	 */
	private PHHueSDK sdk = PHHueSDK.create();
	private AccessPointListAdapter adapter;
	/**
	 * Modal, non-cancelable progress dialog shared by connect, lamp search and rename; it is only
	 * created on the online path of onCreate.
	 */
	private ProgressDialog spinner;
	/**
	 * Time in milliseconds of the last brightness command sent from the seek bar; starting at 0
	 * lets the first slider change through the 250 ms throttle.
	 */
	private long lastBrightnessUpdate = 0;
	
	// Memberwerte
	
	PHHueSDK getSdk() {
		return sdk;
	}

	AccessPointListAdapter getAdapter() {
		return adapter;
	}

	ProgressDialog getSpinner() {
		return spinner;
	}

	/**
	 * Read and written from the anonymous seek-bar listener to throttle brightness commands.
	 */
	long getLastBrightnessUpdate() {
		return lastBrightnessUpdate;
	}
	
	void setLastBrightnessUpdate(long lastBrightnessUpdate) {
		this.lastBrightnessUpdate = lastBrightnessUpdate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hue);
        
		findViewById(R.id.btn_changeName).setOnClickListener(this);
		findViewById(R.id.btn_searchLamps).setOnClickListener(this);
		findViewById(R.id.btn_showLamps).setOnClickListener(this);
		findViewById(R.id.btn_switchOffLamps).setOnClickListener(this);
		
		ListView list = (ListView) findViewById(R.id.lv_bridges);
		
		// Offline mode and missing network both end the screen at once; the branches are
		// exclusive, so no SDK setup happens after finish().
		if(Config.offline) {
			Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
			finish();
		} else if (NetworkUtility.isOnline(getApplicationContext())) {
			ProgressDialog dialog = PopupController.getProgressDialog(this, "Suche nach Hue Bridge...");
			new NetworkUtility((byte) 13).setDialog(dialog).execute(new String[0]);

			sdk.setAppName("BIORES personal");
			sdk.setDeviceName(Build.MODEL);
			sdk.getNotificationManager().registerSDKListener(this);
			
			adapter = new AccessPointListAdapter(this);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			spinner = new ProgressDialog(this);
			spinner.setCancelable(false);

			// A value of -1 means no bridge was chosen yet. A stored bridge that is not connected
			// is reconnected with its saved IP and username, and the spinner stays up until
			// onBridgeConnected, onAuthenticationRequired or onError; an already connected bridge
			// only reopens the config panel, and only if it is marked found.
			if(Modules.hue.selected_bridge > -1) {
				PHAccessPoint ap = new PHAccessPoint();
				ap.setIpAddress(Modules.hue.bridges.get(Modules.hue.selected_bridge).IP);
				ap.setUsername(Modules.hue.bridges.get(Modules.hue.selected_bridge).username);
				if (!sdk.isAccessPointConnected(ap)) {
	                spinner.setTitle(R.string.connecting);
	                spinner.show();
	                sdk.connect(ap);
	            } else if(Modules.hue.bridges.get(Modules.hue.selected_bridge).found) {
	            	adapter.selected_item = Modules.hue.selected_bridge;
	            	adapter.notifyDataSetChanged();
	            	findViewById(R.id.ll_bridge).setVisibility(View.VISIBLE);
	            	((TextView) findViewById(R.id.tv_bridgeHead)).setText(R.string.conf_bridge);
	            }
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onAccessPointsFound(List<PHAccessPoint> accessPoint) {

	}

	@Override
	public void onAuthenticationRequired(final PHAccessPoint accessPoint) {
		DebugUtility.log("Hue", "Auth required!");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getSpinner().dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						HueConfigActivity.this);
				builder.setMessage(R.string.please_press_link_button);
				builder.setNeutralButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								getSdk()
										.startPushlinkAuthentication(accessPoint);
								getSpinner().setTitle(R.string.connecting);
								getSpinner().show();
							}
						});
				builder.show();
			}

		});
		
	}

	@Override
	public void onBridgeConnected(PHBridge bridge, String username) {
		DebugUtility.log("bridge connected");
		String IP = Modules.hue.bridges.get(Modules.hue.selected_bridge).IP;
		Modules.hue.getBridgeByIP(IP).username = username;
		Modules.hue.getBridgeByIP(IP).name = bridge.getResourceCache().getBridgeConfiguration().getName();

		try {
			// Saving the IP under "bridge" and saving the bridge list share one catch: a failure
			// shows a toast, but the connection setup below still runs.
			FS_Utility.filePutContent(IP, "bridge",  this.getApplicationContext());
			IO_Util.saveHue(this);
		} catch (IOException e) {
			e.printStackTrace();
			runOnUiThread(new AsyncToast(getApplicationContext(), R.string.error_saving_hue));
			DebugUtility.logException(e);
		}
		
		getSdk().setSelectedBridge(bridge);
		// Heartbeat every 5000 ms keeps the cache current; the initial heartbeat time is stored
		// under the IP so it has an entry from the start.
		getSdk().enableHeartbeat(bridge, 5000);
		getSdk().getLastHeartbeat().put(IP,
				System.currentTimeMillis());
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getAdapter().selected_item = Modules.hue.selected_bridge;
				getAdapter().notifyDataSetChanged();
				getSpinner().dismiss();
				findViewById(R.id.ll_bridge).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_bridgeHead)).setText(R.string.conf_bridge);
			}
		});
	}

	@Override
	public void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge) {
		if(DebugUtility.debug) DebugUtility.log("Hue", "cache updated");
	}

	@Override
	public void onConnectionLost(PHAccessPoint accessPoint) {
		DebugUtility.log("Hue", "onConnectionLost : " + accessPoint.getIpAddress());
		if (!getSdk().getDisconnectedAccessPoint().contains(accessPoint)) {
			getSdk().getDisconnectedAccessPoint().add(accessPoint);
 		}
	}

	@Override
	public void onConnectionResumed(PHBridge bridge) {
		if (HueConfigActivity.this.isFinishing())
			return;
		DebugUtility.log("Hue", "onConnectionResumed " + bridge.getResourceCache().getBridgeConfiguration().getIpAddress() );
		getSdk().getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(),  System.currentTimeMillis());
		for (int i = 0; i < getSdk().getDisconnectedAccessPoint().size(); i++) {

			if (getSdk().getDisconnectedAccessPoint().get(i).getIpAddress().equals(bridge.getResourceCache().getBridgeConfiguration().getIpAddress())) {
				getSdk().getDisconnectedAccessPoint().remove(i);
			}

		}

	}

	@Override
	public void onError(int code, final String message) {
		DebugUtility.logError("Hue", "on Error Called : " + code + ":" + message);
		spinner.dismiss();
	}

	@Override
	public void onParsingErrors(List<PHHueParsingError> parsingErrors) {
		if(parsingErrors != null) {
			for (PHHueParsingError parsingError: parsingErrors) {
				DebugUtility.logError("Hue", "ParsingError : " + parsingError.getMessage());
			}
		}
		spinner.dismiss();
	}
	
	@Override
	public void onFinishedRequest(byte type, Boolean success, Object data) {
		if(success != null) {
			if(success) {
				adapter.notifyDataSetChanged();
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.no_bridges_found);
				builder.setMessage(R.string.troubleshooting);
				builder.setNeutralButton(R.string.OK, null);
				builder.show();
			}
		}

	}

	
	
	@Override
	public void onClick(final View v) {
		switch(v.getId()) {
		// Rename dialog prefilled with the selected bridge's current name; both buttons share one
		// listener.
		case R.id.btn_changeName:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final EditText edit = new EditText(this);
			edit.setText(Modules.hue.bridges.get(Modules.hue.selected_bridge).name);
			builder.setView(edit);
			

			
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int i) {
						
						switch (i) {
						// Only the positive button acts. The new name is sent as a PUT to
						// /api/<username>/config, e.g. My "Hub" becomes {"name":"My \"Hub\""}
						// because JSONObject.quote escapes it. The local entry is renamed and
						// saved right away, without waiting for onHTTPResponse.
						case DialogInterface.BUTTON_POSITIVE:
							if(NetworkUtility.isOnline(getApplicationContext())) {
								getSpinner().setTitle(R.string.please_wait);
								getSpinner().show();
	
								getSdk().getSelectedBridge().getResourceCache().getBridgeConfiguration().setName(edit.getText().toString());
								getSdk().getSelectedBridge().doHTTPPut("http://" + Modules.hue.bridges.get(Modules.hue.selected_bridge).IP + "/api/" + Modules.hue.bridges.get(Modules.hue.selected_bridge).username + "/config", "{\"name\":" + JSONObject.quote(edit.getText().toString()) + "}", HueConfigActivity.this);
								
								Modules.hue.bridges.get(Modules.hue.selected_bridge).name = edit.getText().toString();
								try {
								
									IO_Util.saveHue(HueConfigActivity.this);
								} catch (IOException e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(), R.string.error_saving_hue, Toast.LENGTH_LONG).show();
									DebugUtility.logException(e);
								}
							
							} else {
								Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
							}
						break;
						default:
							break;
						}
					
					}
				};
				
				builder.setPositiveButton(R.string.OK, listener);
				builder.setNegativeButton(R.string.cancel, listener);
				builder.show();
				

			break;
			
		// Starts a lamp search on the selected bridge; onSearchComplete closes the spinner and
		// shows a toast.
		case R.id.btn_searchLamps:
			if(NetworkUtility.isOnline(getApplicationContext())) {
				spinner.setTitle(R.string.searching_lamps);
				spinner.show();
				sdk.getSelectedBridge().findNewLights(this);
			} else {
				Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.btn_showLamps:
			// Lamps come from the bridge's resource cache, so this list needs no network check and
			// shows what the SDK last read.
			List<PHLight> lights = getSdk().getSelectedBridge().getResourceCache().getAllLights();
			
			final AlertDialog.Builder lampList = new AlertDialog.Builder(this);
			lampList.setNeutralButton(R.string.close, null);
			ListView list = new ListView(this);
			list.setAdapter(new LampListAdapter(lights, this, false));
			lampList.setView(list);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressLint("InflateParams")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					View holder = LayoutInflater.from(HueConfigActivity.this).inflate(R.layout.layout_light_conf, null);
					ToggleButton tb = (ToggleButton) holder.findViewById(R.id.tb_light);
					final PHLight light = ((LampListAdapter) parent.getAdapter()).getItem(position);
					// A null on-state is treated as off.
					Boolean isOn = light.getLastKnownLightState().isOn();
					tb.setChecked(isOn != null && isOn);
					tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {

							// Switching off first asks LightService, if it runs, to drop a timed
							// task for this lamp; when a task was removed no state update is sent
							// here.
							boolean lightTimed = false;
							
							if(!isChecked) {
								if(LightService.getInstance() != null) {
									lightTimed = LightService.getInstance().removeTaskByLightID(light.getUniqueId());
								} else {
									lightTimed = false;
								}
							}
							
							// Equivalent to isChecked || !lightTimed: switching on always sends,
							// switching off sends only when no timed task was removed.
							if(isChecked || !isChecked && !lightTimed) {
								PHLightState lightState = light.getLastKnownLightState();
								lightState.setOn(isChecked);
								getSdk().getSelectedBridge().updateLightState(light, lightState);
							}
							
						}
					});
					SeekBar sb = (SeekBar) holder.findViewById(R.id.sb_brightness);
					sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						// The final slider position is always sent, so a value dropped by the
						// throttle below is not lost.
						public void onStopTrackingTouch(SeekBar seekBar) {
							PHLightState lightState = light.getLastKnownLightState();
							lightState.setBrightness(seekBar.getProgress());
							DebugUtility.log(seekBar.getProgress() + "%");
							getSdk().getSelectedBridge().updateLightState(light, lightState);
							setLastBrightnessUpdate(new Date().getTime());
						}
						
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							long now = new Date().getTime();
							// Throttles commands to one per 250 ms: with the last send at 1000, a
							// change at 1200 is dropped (1250 > 1200) and a change at 1250 is
							// sent.
							if (getLastBrightnessUpdate() + 250 <= now) {
								PHLightState lightState = light.getLastKnownLightState();
								lightState.setBrightness(progress);
								DebugUtility.log(progress + "%");
				                getSdk().getSelectedBridge().updateLightState(light, lightState);
								setLastBrightnessUpdate(now);
							}
						}
						
					});
					// Set after the listener is attached, so a changed initial value passes
					// through onProgressChanged and may send one brightness command.
					sb.setProgress(light.getLastKnownLightState().getBrightness());
					// Reuses the lamp-list builder; show() opens a new dialog for this lamp over
					// the still-open list.
					lampList.setView(holder);
					lampList.setTitle(light.getName());
					lampList.show();
				}
				
			});
			lampList.show();
			break;
			
		case R.id.btn_switchOffLamps:
			if(NetworkUtility.isOnline(getApplicationContext())) {
				lights = getSdk().getSelectedBridge().getResourceCache().getAllLights();
				// Only lamps known to be on are switched off; unreachable ones get a toast instead
				// of a command. Afterwards every LightService task is cleared so none switches a
				// lamp back on.
				for(short i = 0; i < lights.size(); i++) {
					PHLightState lightState = lights.get(i).getLastKnownLightState();
					Boolean isOn = lightState.isOn();
					if(isOn != null && isOn) {
						if(lightState.isReachable()) {
							lightState.setOn(false);
							getSdk().getSelectedBridge().updateLightState(lights.get(i), lightState);
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.lamp) + lights.get(i).getName() + getString(R.string.out_of_reach), Toast.LENGTH_SHORT).show();
						}
					}
				}
				if(LightService.getInstance() != null) {
					LightService.getInstance().removeAllTasks();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		DebugUtility.log("onitemClick");
		if(adapter.getItem(position).found) {
			HueBridge bridge = ((AccessPointListAdapter) parent.getAdapter()).getItem(position);
			DebugUtility.log("Hue: " + bridge.IP + "::" + bridge.username + "::" + bridge.name);
			if(bridge.found) {
				PHAccessPoint ap = new PHAccessPoint();
				 if (getSdk().getSelectedBridge() != null) {

				        ap.setIpAddress(getSdk().getSelectedBridge().getResourceCache().getBridgeConfiguration().getIpAddress());
				    }
				    // The clicked bridge is already the connected one, so only the panel and
				    // selection change.
				    if (getSdk().getSelectedBridge() != null 
				    		&& getSdk().getSelectedBridge().getResourceCache().getBridgeConfiguration().getIpAddress().equals(bridge.IP)
				    		&& getSdk().isAccessPointConnected(ap)) {
				    	
				    	findViewById(R.id.ll_bridge).setVisibility(View.VISIBLE);
				    	adapter.selected_item = (byte) position;
			    	Modules.hue.selected_bridge = (byte) position;
					    adapter.notifyDataSetChanged();
				    
				    } else if (!DataUtility.isServiceRunning(this, LightService.class)) {
				    	if(NetworkUtility.isOnline(getApplicationContext())) {
						    DebugUtility.log("trying to connect"); 
						    ap = new PHAccessPoint();
						    ap.setIpAddress(bridge.IP);
						    // The stored username is passed only when it is non-empty.
						    if (!bridge.username.isEmpty()) {
						    	ap.setUsername(bridge.username);
						  	}
				 
	                        spinner.setTitle(R.string.connecting);
	                        spinner.show();
	                        Modules.hue.selected_bridge = (byte) position;
	                        sdk.connect(ap);
				    	} else {
							Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
						}
				    } else {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    builder.setTitle(R.string.error);
					    builder.setMessage(R.string.service_running);
				  	    builder.setNeutralButton(R.string.close, null);
				  	    builder.show();
				    }
			}
			
		
		
		}
	}
	

	
	

	
	

	
	@Override
	protected void onDestroy() {
		sdk.getNotificationManager().unregisterSDKListener(this);
		super.onDestroy();
	}

	@Override
	public void onStateUpdate(Map<String, String> successAttributes, List<PHHueError> errors) {
		DebugUtility.log("Lichtsuche - onStateUpdate");
	}

	@Override
	public void onSuccess() {
		DebugUtility.log("Lichtsuche - onSuccess");
	}
	
	@Override
	public void onReceivingLightDetails(PHLight light) {
	}

	@Override
	public void onReceivingLights(List<PHBridgeResource> lights) {
	}

	@Override
	public void onSearchComplete() {
		spinner.dismiss();
		runOnUiThread(new AsyncToast(getApplicationContext(), R.string.search_complete));
	}

	@Override
	public void onReceivingConfiguration(PHBridgeConfiguration configuration) {
		recreate();
	}

	@Override
	public void onHTTPResponse(String msg) {
		DebugUtility.log("hue: " + msg);
    	
    	try {
			JSONObject response = new JSONArray(msg).getJSONObject(0);
			if (response.has("success")) runOnUiThread(new Runnable() { public void run() { recreate(); } });
			else onError(response.optJSONObject("error").getInt("type"), response.optJSONObject("error").getString("description"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			onParsingErrors(null);
			DebugUtility.logException(e);
		}
		spinner.dismiss();
	}
	
}
