/*
 * Immutable calibration record. toString writes it as "deviceID;pixels;cycles" and parse reads
 * that format back.
 */
package com.belrinex.BioRes.model;

public class CalibrationData {

	private final String deviceID;
	private final int pixels;
	private final short cycles;

	public CalibrationData(String deviceID, int pixels, short cycles) {
		this.cycles = cycles;
		this.deviceID = deviceID;
		this.pixels = pixels;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public int getPixels() {
		return pixels;
	}

	public short getCycles() {
		return cycles;
	}

	@Override
	public String toString() {
		return deviceID + ";" + pixels + ";" + cycles;
	}

	public static CalibrationData parse(String raw) {
		CalibrationData data = null;
		if (raw != null && !raw.isEmpty()) {
			String[] parts = raw.split(";");
			// For example, "dev1;1200;5" gives deviceID "dev1", pixels 1200 and cycles 5. A null
			// or empty string gives null. The round trip works only if deviceID contains no ';'.
			data = new CalibrationData(parts[0], Integer.parseInt(parts[1]), Short.parseShort(parts[2]));
		}
		return data;
	}
}
