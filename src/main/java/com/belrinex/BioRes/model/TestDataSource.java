/*
 * stringToSource maps lowercase foto and diode and otherwise uses valueOf, which throws on other
 * names; null throws NullPointerException.
 */
package com.belrinex.BioRes.model;

public enum TestDataSource {
	FOTO, DIODE;

	public static TestDataSource getDefault() {
		return FOTO;
	}
	public static TestDataSource stringToSource(String s) {
		switch (s) {
			case "foto": return FOTO;
			case "diode": return DIODE;
		}
		return TestDataSource.valueOf(s);
	}
}
