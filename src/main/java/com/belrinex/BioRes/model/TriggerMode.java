/*
 * Two trigger modes, SINGLE and PEAK.
 */
package com.belrinex.BioRes.model;

public enum TriggerMode {
	SINGLE, PEAK
}
