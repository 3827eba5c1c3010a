/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.model;

public class PHLight extends PHBridgeResource {
	private String uniqueId;
	private String luminaireUniqueId;
	private String manufacturerName;
	private final PHLightState lastKnownLightState = new PHLightState();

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
