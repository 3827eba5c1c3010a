/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

public class PHBridgeResourcesCache {
	private final List<PHLight> lights = new ArrayList<>();
	private final PHBridgeConfiguration configuration = new PHBridgeConfiguration();

	public List<PHLight> getAllLights() {
		return lights;
	}

	public PHBridgeConfiguration getBridgeConfiguration() {
		return configuration;
	}
}
