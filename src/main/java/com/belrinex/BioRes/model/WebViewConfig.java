/*
 * Serializable holder pairing a URL with a block flag; the one-argument constructor sets the flag
 * to false.
 */
package com.belrinex.BioRes.model;

import java.io.Serializable;

public class WebViewConfig implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public final boolean block;
	public final String url;
	
	public WebViewConfig(String url) {
		this(url, false);
	}
	
	public WebViewConfig(String url, boolean block) {
		this.url = url;
		this.block = block;
	}
}
