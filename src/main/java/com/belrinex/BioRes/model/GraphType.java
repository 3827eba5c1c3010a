/*
 * Enumerates four graph kinds: calendar, positive wave, negative wave and sinus.
 */
package com.belrinex.BioRes.model;

public enum GraphType {
	CALENDAR,
	WAVE_POSITIVE,
	WAVE_NEGATIV,
	SINUS
}
