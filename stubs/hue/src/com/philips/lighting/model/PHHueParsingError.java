/* Stand-in for the Philips Hue SDK (not served by any registry): only the members the app calls. */
package com.philips.lighting.model;

public class PHHueParsingError {
	private final String message;

	public PHHueParsingError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
