/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.hue.listener.PHLightListener;

public class PHBridge {
	private final PHBridgeResourcesCache cache = new PHBridgeResourcesCache();

	public PHBridgeResourcesCache getResourceCache() {
		return cache;
	}

	public void findNewLights(PHLightListener listener) {
	}

	public void updateLightState(PHLight light, PHLightState state) {
	}

	public void doHTTPPut(String url, String body, PHHTTPListener listener) {
	}

	public void doHTTPGet(String url, PHHTTPListener listener) {
	}
}
