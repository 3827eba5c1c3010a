package com.belrinex.BioRes.model;

/**
 * A Hue bridge known to the app: its address, name and the user name it gave on pairing.
 */
public class HueBridge {

	public String IP;
	public String name;
	public String username = "";
	/** Seen by the last discovery. */
	public boolean found;

	public HueBridge(String IP) {
		this.IP = IP;
		this.name = IP;
	}
}
