/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Connects to bridges over HTTP (push-link pairing gives the user name), keeps the connected ones and
 * their heartbeats, and tells the registered listeners, each on a background thread.
 */
public class PHHueSDK {
	private static PHHueSDK instance;
	private final PHNotificationManager notificationManager = new PHNotificationManager();
	private final Map<String, Long> lastHeartbeat = new ConcurrentHashMap<>();
	private final List<PHAccessPoint> disconnected = new ArrayList<>();
	private final Map<String, PHBridge> connected = new ConcurrentHashMap<>();
	private final Map<PHBridge, ScheduledFuture<?>> heartbeats = new ConcurrentHashMap<>();
	private ScheduledExecutorService timer;
	private PHBridge selectedBridge;
	private String appName;
	private String deviceName;

	interface Call {
		void to(PHSDKListener listener);
	}

	public static synchronized PHHueSDK create() {
		if (instance == null)
			instance = new PHHueSDK();
		return instance;
	}

	public static PHHueSDK getInstance() {
		return create();
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public PHNotificationManager getNotificationManager() {
		return notificationManager;
	}

	public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
		return connected.containsKey(String.valueOf(accessPoint.getIpAddress()));
	}

	/** Logs in with the access point's user name: onBridgeConnected, or onAuthenticationRequired when the bridge doesn't know it. */
	public void connect(final PHAccessPoint accessPoint) {
		PHBridge.background(new Runnable() {
			public void run() {
				login(accessPoint, accessPoint.getUsername());
			}
		});
	}

	/** Asks the bridge for a user name once a second for 30 s, until its link button has been pressed. */
	public void startPushlinkAuthentication(final PHAccessPoint accessPoint) {
		PHBridge.background(new Runnable() {
			public void run() {
				try {
					String body = new JSONObject().put("devicetype", appName + "#" + deviceName).toString();
					for (int i = 0; i < 30; i++) {
						JSONObject reply = new JSONArray(PHBridge.http("POST", "http://" + accessPoint.getIpAddress() + "/api", body)).getJSONObject(0);
						if (reply.has("success")) {
							login(accessPoint, reply.getJSONObject("success").getString("username"));
							return;
						}
						Thread.sleep(1000);
					}
					error(101, "link button not pressed");
				} catch (Exception e) {
					error(46, e.toString());
				}
			}
		});
	}

	private void login(final PHAccessPoint accessPoint, final String username) {
		final PHBridge bridge = new PHBridge(accessPoint.getIpAddress(), username);
		try {
			final JSONObject error = bridge.refresh();
			if (error == null) {
				accessPoint.setUsername(username);
				connected.put(accessPoint.getIpAddress(), bridge);
				tell(new Call() {
					public void to(PHSDKListener l) {
						l.onBridgeConnected(bridge, username);
					}
				});
			} else if (error.getInt("type") == 1) {
				tell(new Call() {
					public void to(PHSDKListener l) {
						l.onAuthenticationRequired(accessPoint);
					}
				});
			} else
				error(error.getInt("type"), error.getString("description"));
		} catch (Exception e) {
			error(46, e.toString());
		}
	}

	private void error(final int code, final String message) {
		tell(new Call() {
			public void to(PHSDKListener l) {
				l.onError(code, message);
			}
		});
	}

	/** Calls every registered listener, each on its own background thread. */
	private void tell(final Call call) {
		for (final PHSDKListener listener : notificationManager.listeners)
			PHBridge.background(new Runnable() {
				public void run() {
					call.to(listener);
				}
			});
	}

	public void setSelectedBridge(PHBridge bridge) {
		selectedBridge = bridge;
	}

	public PHBridge getSelectedBridge() {
		return selectedBridge;
	}

	/** Re-reads the bridge every interval ms: onCacheUpdated and onConnectionResumed, or onConnectionLost. */
	public synchronized void enableHeartbeat(final PHBridge bridge, long interval) {
		if (timer == null)
			timer = Executors.newSingleThreadScheduledExecutor(new java.util.concurrent.ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "hue-heartbeat");
					t.setDaemon(true);
					return t;
				}
			});
		ScheduledFuture<?> old = heartbeats.put(bridge, timer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					bridge.refresh();
					tell(new Call() {
						public void to(PHSDKListener l) {
							// Unlike the Hue SDK, which lists the changed parts of the cache (such
							// as the lights cache), this stub always passes an empty list of
							// flags. A listener that looks in the list for a flag therefore never
							// finds one.
							l.onCacheUpdated(new ArrayList<Integer>(), bridge);
							l.onConnectionResumed(bridge);
						}
					});
				} catch (Exception e) {
					final PHAccessPoint ap = new PHAccessPoint();
					ap.setIpAddress(bridge.getResourceCache().getBridgeConfiguration().getIpAddress());
					tell(new Call() {
						public void to(PHSDKListener l) {
							l.onConnectionLost(ap);
						}
					});
				}
			}
		}, interval, interval, TimeUnit.MILLISECONDS));
		if (old != null)
			old.cancel(false);
	}

	public void disableAllHeartbeat() {
		for (ScheduledFuture<?> beat : heartbeats.values())
			beat.cancel(false);
		heartbeats.clear();
	}

	public Map<String, Long> getLastHeartbeat() {
		return lastHeartbeat;
	}

	public List<PHAccessPoint> getDisconnectedAccessPoint() {
		return disconnected;
	}
}
