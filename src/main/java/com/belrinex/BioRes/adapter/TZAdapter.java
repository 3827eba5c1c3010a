package com.belrinex.BioRes.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.R;

import java.util.TimeZone;

/**
 * The time zones for the person form. Position 0 is the "please select" entry and holds no zone.
 */
public class TZAdapter extends BaseAdapter {

	private final Context context;
	private final String[] ids = TimeZone.getAvailableIDs();

	public TZAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return ids.length + 1;
	}

	@Override
	public TimeZone getItem(int position) {
		return position == 0 ? null : TimeZone.getTimeZone(ids[position - 1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView) convertView).setText(position == 0 ? context.getString(R.string.please_select_tz) : ids[position - 1]);
		return convertView;
	}
}
