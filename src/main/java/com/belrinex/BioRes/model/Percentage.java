package com.belrinex.BioRes.model;

/**
 * How percentages are shown: not at all, numbers only, curve only, or both.
 */
public enum Percentage {
	/** Prozentzahlen nicht anzeigen */
	NONE,
	/** Nur Prozentzahlen anzeigen */
	NUMBER,
	/** Nur Kurve anzeigen */
	GRAPH,
	/** Sowohl Kurve als auch Prozentzahlen anzeigen */
	BOTH
}
