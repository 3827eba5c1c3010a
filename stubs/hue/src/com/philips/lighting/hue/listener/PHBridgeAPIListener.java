/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHHueError;

import java.util.List;
import java.util.Map;

public interface PHBridgeAPIListener {
	void onSuccess();

	void onError(int code, String message);

	void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute);
}
