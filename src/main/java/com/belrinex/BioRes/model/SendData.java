/*
 * Colors and settings for one sending run. The color arrays start empty, while interrupt and
 * URLforDeniedPermission start as null.
 */
package com.belrinex.BioRes.model;

import java.io.Serializable;

public class SendData implements Serializable {
	private static final long serialVersionUID = 1L;

	public int[] preColors = new int[]{};
	public short sendOffset = 0;
	public int[] sendColors = new int[]{};
	public int[] postColors = new int[]{};
	public String URLforDeniedPermission = null;

	//interrupting colors
	public int[] interrupt = null;

}
