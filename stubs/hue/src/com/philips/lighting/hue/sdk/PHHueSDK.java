/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PHHueSDK {
	private static PHHueSDK instance;
	private final PHNotificationManager notificationManager = new PHNotificationManager();
	private final Map<String, Long> lastHeartbeat = new HashMap<>();
	private final List<PHAccessPoint> disconnected = new ArrayList<>();
	private PHBridge selectedBridge;
	private String appName;
	private String deviceName;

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
		return false;
	}

	public void connect(PHAccessPoint accessPoint) {
	}

	public void startPushlinkAuthentication(PHAccessPoint accessPoint) {
	}

	public void setSelectedBridge(PHBridge bridge) {
		selectedBridge = bridge;
	}

	public PHBridge getSelectedBridge() {
		return selectedBridge;
	}

	public void enableHeartbeat(PHBridge bridge, long interval) {
	}

	public void disableAllHeartbeat() {
	}

	public Map<String, Long> getLastHeartbeat() {
		return lastHeartbeat;
	}

	public List<PHAccessPoint> getDisconnectedAccessPoint() {
		return disconnected;
	}
}
