package com.belrinex.BioRes.model;

import java.io.File;

/**
 * A stored test sound, named "<testID>§<name>.<ext>" by FS_Utility.getSoundFile.
 */
public class CachedSound {

	private File file;

	public CachedSound(File f) {
		this.file = f;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public long getTestID() {
		String name = file.getName();
		return Long.parseLong(name.substring(0, name.indexOf('§')));
	}

	public String getExtension() {
		String name = file.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The name as entered, spaces restored. */
	public String getCleanName() {
		String name = file.getName();
		return name.substring(name.indexOf('§') + 1, name.lastIndexOf('.')).replace('+', ' ');
	}
}
