/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.hue.sdk;

/** A bridge's address and the user name it gave this app. Equal by IP address. */
public class PHAccessPoint {
	private String ipAddress;
	private String username;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PHAccessPoint && java.util.Objects.equals(ipAddress, ((PHAccessPoint) o).ipAddress);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(ipAddress);
	}
}
