/*
 * A RadioGroup whose enabled state is copied to its direct children, so disabling the group also
 * disables its buttons.
 */
package com.belrinex.BioRes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose setEnabled reaches its buttons.
 */
public class SmartRadioGroup extends RadioGroup {

	public SmartRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only direct children are reached; deeper views keep their own state.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(enabled);
	}
}
