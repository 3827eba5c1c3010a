/*
 * Display and grid settings for sending. The defaults give a 1x1 grid, so isGridAllowed stays
 * false until either grid dimension exceeds 1, and fullscreen stays off until setFullscreenAllowed
 * enables it.
 */
package com.belrinex.BioRes.model;

public class SendOptions {
	public short resolutionWidth = 0;
	public short resolutionHeight = 0;
	public byte gridWidth = 1;
	public byte gridHeight = 1;
	public short fullscreenWidth = 250;
	public short fullscreenHeight = 150;
	public float ratio = 1;
	private boolean fullscreenAllowed = false;

	public short sleep = 80;

	public boolean isFullscreenAllowed() {
		return this.fullscreenAllowed;
	}

	public void setFullscreenAllowed(boolean allowed) {
		this.fullscreenAllowed = allowed;
	}

	public boolean isGridAllowed() {
		return this.gridWidth > 1 || this.gridHeight > 1;
	}
}
