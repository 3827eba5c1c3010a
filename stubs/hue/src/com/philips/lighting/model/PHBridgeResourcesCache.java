/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** The bridge's lamps (in the bridge's order, kept as the same objects across updates) and its config. */
public class PHBridgeResourcesCache {
	private final List<PHLight> lights = new CopyOnWriteArrayList<>();
	private final PHBridgeConfiguration configuration = new PHBridgeConfiguration();

	public List<PHLight> getAllLights() {
		return lights;
	}

	public PHBridgeConfiguration getBridgeConfiguration() {
		return configuration;
	}

	PHLight byIdentifier(String identifier) {
		for (PHLight light : lights)
			if (light.identifier.equals(identifier))
				return light;
		return null;
	}

	/** Takes over the bridge's full state ({"lights":{"1":..},"config":{..}}). */
	synchronized void update(JSONObject state) throws JSONException {
		configuration.setName(state.getJSONObject("config").getString("name"));
		JSONObject all = state.getJSONObject("lights");
		TreeSet<Integer> ids = new TreeSet<>();
		for (java.util.Iterator<String> it = all.keys(); it.hasNext(); )
			ids.add(Integer.valueOf(it.next()));
		for (Integer id : ids) {
			PHLight light = byIdentifier(id.toString());
			if (light == null)
				lights.add(light = new PHLight(id.toString()));
			light.update(all.getJSONObject(id.toString()));
		}
	}
}
