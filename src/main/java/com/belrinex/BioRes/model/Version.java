/*
 * Parses a dotted numeric version string with an optional suffix that starts at the first
 * underscore, and orders versions by comparing their numeric parts left to right. The suffix is
 * kept for toString but never affects comparison.
 */
package com.belrinex.BioRes.model;

public class Version
	implements Comparable<Version> {
	
	private final String
		version,
		suffix;
    public final String get() { return this.version; }
	public String getSuffix() { return this.suffix; }
	
	public Version(String version)
	throws IllegalArgumentException {
		if(version == null || version.isEmpty())
			throw new IllegalArgumentException("Version can not be null or empty");
		
		//discard underscore (_) -- will be treated as suffix
		this.version = version.replaceAll("_.+", "");
		
		// Checked after the suffix is stripped, so "1.2_beta" passes as "1.2" while "1.x" or
		// "1..2" throws.
		if(!this.version.matches("[0-9]+(\\.[0-9]+)*"))
			throw new IllegalArgumentException("Invalid version format");
		if(version.contains("_"))
			this.suffix = version.substring(version.indexOf('_'));
		else
			this.suffix = "";
	}
	
	@Override
	public int compareTo(Version that) {
		int result = 0;
		if(that != null) {
			String[] thisParts = this.get().split("\\.");
			String[] thatParts = that.get().split("\\.");
			int length = Math.max(thisParts.length, thatParts.length);
			for(int i = 0; i < length; i++) {
				// A missing part counts as zero, so "1.2" compares equal to "1.2.0"; the first
				// differing part decides.
				int thisPart = i < thisParts.length ?
						Integer.parseInt(thisParts[i]):
						0;
				int thatPart = i < thatParts.length ?
						Integer.parseInt(thatParts[i]):
						0;
				if(thisPart < thatPart)
					return -1;
				if(thisPart > thatPart)
					return 1;
			}
			return result;
		} else {
			// A null argument sorts below every version.
			return 1;
		}
	}
	
	public boolean isLowerThan(Version that) {
		return this.compareTo(that) < 0;
	}
	
	@Override
	public String toString() {
		return get() + suffix;
	}
	
}
