/*
 * Constants used only as the value of the Ported annotation. They carry no behaviour.
 */
package com.belrinex.BioRes.annotation;

public enum Port {

	COPY,
	
	FIX,
	
	COMPARE,
	
	CHECK_METHODS, 
	
	IGNORE, 
	 
	PC
}
