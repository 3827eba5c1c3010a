/*
 * Send data with one extra delay setting, which starts at 0.
 */
package com.belrinex.BioRes.model;

public class SendMonoData extends SendData {
	private static final long serialVersionUID = 1L;

	public short delay;
}
