package com.belrinex.BioRes.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.Date;
import java.util.TimeZone;

/**
 * The repetition jobs of a user: start date and sent results, cancelled jobs marked.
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
		RepetitionJob job = getItem(position);
		String text = IO_Util.formatDate(parent.getContext(), new Date(job.getStartdate() * 1000L), TimeZone.getDefault().getID())
				+ "\n" + String.join(", ", job.getResultTitles());
		if (job.isCancelled())
			text += "\n" + parent.getContext().getString(R.string.cancelled);
		((TextView) convertView).setText(text);
		return convertView;
	}
}
