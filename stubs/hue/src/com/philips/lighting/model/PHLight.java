/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PHLight extends PHBridgeResource {
	/** The lamp's number on the bridge ("1", "2", ...). */
	final String identifier;
	private String uniqueId;
	private String luminaireUniqueId;
	private String manufacturerName;
	private final PHLightState lastKnownLightState = new PHLightState();

	PHLight(String identifier) {
		this.identifier = identifier;
	}

	void update(JSONObject light) throws JSONException {
		name = light.getString("name");
		uniqueId = light.getString("uniqueid");
		luminaireUniqueId = light.optString("luminaireuniqueid", null);
		manufacturerName = light.getString("manufacturername");
		// Only on, bri and reachable are kept; the SDK's light state also carries hue and
		// saturation, which this stub drops.
		JSONObject state = light.getJSONObject("state");
		lastKnownLightState.setOn(state.getBoolean("on"));
		lastKnownLightState.setBrightness(state.getInt("bri"));
		lastKnownLightState.reachable = state.getBoolean("reachable");
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getLuminaireUniqueId() {
		return luminaireUniqueId;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public PHLightState getLastKnownLightState() {
		return lastKnownLightState;
	}
}
