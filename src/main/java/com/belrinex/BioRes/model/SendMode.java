/*
 * Output forms for sending; RepetitionJob falls back to BOX when none is stored.
 */
package com.belrinex.BioRes.model;

public enum SendMode {
	BOX, GRID, FULL, CALIBRATE, MONO, ORGON
}
