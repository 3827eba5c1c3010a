package com.belrinex.BioRes.interfaces;

/**
 * A get/set pair for a selected flag. DB implements it with a plain boolean field.
 */
public interface Selectable {
	boolean isSelected();
	void setSelected(boolean selected);
}
