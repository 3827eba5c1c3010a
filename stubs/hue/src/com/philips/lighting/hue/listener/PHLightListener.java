/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHLight;

import java.util.List;

public interface PHLightListener extends PHBridgeAPIListener {
	void onReceivingLightDetails(PHLight light);

	void onReceivingLights(List<PHBridgeResource> lights);

	void onSearchComplete();
}
