/*
 * Single callback with no arguments and no result. Each implementer decides what triggerSave does.
 */
package com.belrinex.BioRes.interfaces;

public interface LogSaver { 
	void triggerSave();
}
