/*
 * Sub-test parameters: the database ID string is fixed at construction, and both public flags
 * default to false.
 */
package com.belrinex.BioRes.model;

import java.io.Serializable;

public class SubTestParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dbIDs = "";
	public boolean testPotencies = false;
	public boolean res4eachDB = false;

	public SubTestParams(String dbIDs) {
		this.dbIDs = dbIDs;
	}

	public String getDbIDs() {
		return dbIDs;
	}
}
