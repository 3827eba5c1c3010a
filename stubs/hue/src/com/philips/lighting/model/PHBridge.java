/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHHTTPListener;
import com.philips.lighting.hue.listener.PHLightListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A connected bridge: its address, the user name it gave this app and the cache of its lamps and config. */
public class PHBridge {
	private final String base;
	private final PHBridgeResourcesCache cache = new PHBridgeResourcesCache();

	public PHBridge(String ip, String username) {
		base = "http://" + ip + "/api/" + username;
		cache.getBridgeConfiguration().ipAddress = ip;
	}

	public PHBridgeResourcesCache getResourceCache() {
		return cache;
	}

	/** Reads the bridge's whole state into the cache; the bridge's error, or null. */
	public JSONObject refresh() throws IOException, JSONException {
		String answer = http("GET", base, null);
		if (answer.startsWith("["))
			return new JSONArray(answer).getJSONObject(0).getJSONObject("error");
		cache.update(new JSONObject(answer));
		return null;
	}

	/** Starts the bridge's search for new lamps, waits for its end and reports the lamps it found. */
	public void findNewLights(final PHLightListener listener) {
		background(new Runnable() {
			public void run() {
				try {
					JSONObject reply = new JSONArray(http("POST", base + "/lights", "")).getJSONObject(0);
					if (reply.has("error")) {
						listener.onError(reply.getJSONObject("error").getInt("type"), reply.getJSONObject("error").getString("description"));
						return;
					}
					JSONObject found;
					while ((found = new JSONObject(http("GET", base + "/lights/new", null))).getString("lastscan").equals("active"))
						Thread.sleep(500);
					refresh();
					List<PHBridgeResource> lights = new ArrayList<>();
					for (Iterator<String> it = found.keys(); it.hasNext(); ) {
						PHLight light = cache.byIdentifier(it.next());
						if (light != null)
							lights.add(light);
					}
					if (!lights.isEmpty())
						listener.onReceivingLights(lights);
					listener.onSearchComplete();
				} catch (Exception e) {
					listener.onError(46, e.toString());
				}
			}
		});
	}

	/** Sends the state's on/off and brightness to the lamp. */
	public void updateLightState(final PHLight light, PHLightState state) {
		final JSONObject body = new JSONObject();
		try {
			body.putOpt("on", state.isOn()).putOpt("bri", state.getBrightness());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		background(new Runnable() {
			public void run() {
				try {
					http("PUT", base + "/lights/" + light.identifier + "/state", body.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void doHTTPPut(String url, String body, PHHTTPListener listener) {
		request("PUT", url, body, listener);
	}

	public void doHTTPGet(String url, PHHTTPListener listener) {
		request("GET", url, null, listener);
	}

	private static void request(final String method, final String url, final String body, final PHHTTPListener listener) {
		background(new Runnable() {
			public void run() {
				try {
					listener.onHTTPResponse(http(method, url, body));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Runs a job on its own background thread, where the SDK's answers come from. */
	public static void background(Runnable job) {
		Thread t = new Thread(job, "hue-sdk");
		t.setDaemon(true);
		t.start();
	}

	/** One HTTP call to the bridge; the answer's body. */
	public static String http(String method, String url, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		try {
			if (body != null) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; )
				answer.write(b, 0, n);
			in.close();
			return answer.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
