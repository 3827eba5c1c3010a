/*
 * Fixed set of test kinds; valueOf accepts only their exact names.
 */
package com.belrinex.BioRes.model;

public enum TestType {
		LIGHT,
		MUSIC,
		OBJECT,
		ORGON,
		QUICK,
		SELF,
		GROUP,
		PARAMS,
}
