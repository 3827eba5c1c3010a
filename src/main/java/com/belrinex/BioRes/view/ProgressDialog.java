/*
 * Wraps the platform ProgressDialog. Every override only forwards to the superclass. The one
 * addition is setMessage(int), which resolves a string resource and returns the dialog so calls
 * can be chained.
 */
package com.belrinex.BioRes.view;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void setProgressStyle(int style) {
		super.setProgressStyle(style);
	}

	@Override
	public void setProgress(int value) {
		super.setProgress(value);
	}

	@Override
	public void setProgressNumberFormat(String format) {
		super.setProgressNumberFormat(format);
	}

	@Override
	public void setMax(int max) {
		super.setMax(max);
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
	}

	/**
	 * Resolves the resource through the dialog's own context and then uses the CharSequence
	 * setter. Returning this allows, for example, new ProgressDialog(ctx).setMessage(id).show().
	 */
	public ProgressDialog setMessage(int textId) {
		this.setMessage(this.getContext().getString(textId));
		return this;
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		super.setIndeterminate(indeterminate);
	}

	@Override
	public void incrementProgressBy(int diff) {
		super.incrementProgressBy(diff);
	}
}
