package com.belrinex.BioRes.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.RepetitionJob;

/**
 * The send jobs of a user, one row each: start date, "(m)" for a one-time job, "(x)" when cancelled.
 */
public class JobListAdapter extends BaseAdapter {

	private final RepetitionJob[] jobs;

	public JobListAdapter(RepetitionJob[] jobs) {
		this.jobs = jobs;
	}

	@Override
	public int getCount() {
		return jobs.length;
	}

	@Override
	public RepetitionJob getItem(int position) {
		return jobs[position];
	}

	@Override
	public long getItemId(int position) {
		return jobs[position].getStartdate();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_simple, parent, false);
		((TextView) convertView).setText(getItem(position).toString());
		return convertView;
	}
}
