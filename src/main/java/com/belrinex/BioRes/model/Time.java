/*
 * Time of day as hour and minute, ordered and hashed by minutes since midnight. It can come from
 * the current moment, from a Date in the default time zone, from explicit values checked against
 * 0..23 and 0..59, or from an "H:M" string.
 */
package com.belrinex.BioRes.model;

import java.util.Calendar;
import java.util.Date;

public final class Time implements Comparable<Time> {
	private final byte hour;
	private final byte minute;

	public Time() {
		this(new Date());
	}

	public Time(int hour, int minute) throws IllegalArgumentException {
		this.hour = (byte) hour;
		this.minute = (byte) minute;
		if (hour < 0 || hour > 23)
			throw new IllegalArgumentException("Ungültige Stunde: " + hour);
		if (minute < 0 || minute > 59)
			throw new IllegalArgumentException("Ungültige Minute: " + minute);
	}

	public Time(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		this.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		this.minute = (byte) cal.get(Calendar.MINUTE);
	}

	public byte getHour() {
		return hour;
	}

	public byte getMinute() {
		return minute;
	}

	@Override
	public String toString() {
		return hour + ":" + minute;
	}

	/**
	 * toString does not pad, so "9:5" stands for 9:05 and parses back. Text without a colon throws
	 * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	public static Time parse(String time) {
		String[] split = time.split(":");
		byte hour = Byte.parseByte(split[0]);
		byte min = Byte.parseByte(split[1]);
		return new Time(hour, min);
	}

	@Override
	public boolean equals(Object o) {
		return !(o instanceof Time) ? false : equals((Time) o);
	}

	public boolean equals(Time o) {
		return this.getHour() == (o.getHour()) && this.getMinute() == (o.getMinute());
	}

	@Override
	public int hashCode() {
		return hour * 60 + minute;
	}

	@Override
	public int compareTo(Time another) {
		// Difference in minutes since midnight; for example, 9:30 against 8:45 gives 570 - 525 =
		// 45.
		return (this.hour * 60 + this.minute) - (another.hour * 60 + another.minute);
	}

	public boolean isBefore(Time another) {
		return compareTo(another) < 0;
	}

	public boolean isAfter(Time another) {
		return compareTo(another) > 0;
	}
}
