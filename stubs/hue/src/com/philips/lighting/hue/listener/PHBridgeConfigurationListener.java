/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeConfiguration;

public interface PHBridgeConfigurationListener extends PHBridgeAPIListener {
	void onReceivingConfiguration(PHBridgeConfiguration configuration);
}
