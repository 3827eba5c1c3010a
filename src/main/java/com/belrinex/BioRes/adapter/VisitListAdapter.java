/*
 * Lists a fixed array of ExtendedLogEntry for ExtendedLogviewActivity, one text row per entry.
 * Each row shows a selection marker, the entry date formatted in the device time zone, and the
 * icons of every tag bit set in the entry's comment type. A parallel selected array is sized once
 * in the constructor. setEntry replaces an entry in place, so the selection flag at that index
 * stays.
 */
package com.belrinex.BioRes.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.ExtendedLogviewActivity;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class VisitListAdapter extends BaseAdapter {

	private final ExtendedLogEntry[] entries;
	private ExtendedLogviewActivity parent;
	private final boolean[] selected;

	public VisitListAdapter(ExtendedLogEntry[] entries, ExtendedLogviewActivity parent) {
		this.entries = entries;
		this.parent = parent;
		// The entries array is never resized, so selected stays parallel to it for the adapter's
		// lifetime.
		selected = new boolean[this.entries.length];
		Arrays.fill(selected, false);
	}

	@Override
	public int getCount() {
		return entries.length;
	}

	@Override
	public ExtendedLogEntry getItem(int position) {
		return entries[position];
	}

	public boolean isSelected(int position) {
		return selected[position];
	}

	public void setSelected(int position, boolean selected) {
		this.selected[position] = selected;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The entry date is the row ID. Because hasStableIds returns true, each entry's date has
		// to keep identifying that entry.
		return entries[position].getDate();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	class ViewHolder {
		TextView date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = View.inflate(this.parent.getApplicationContext(), R.layout.listitem_visit, null);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		StringBuilder entryText = new StringBuilder();
		// Selected rows are prefixed with ">  " rather than styled differently.
		if (selected[position])
			entryText.append(">  ");

		entryText.append(IO_Util.formatDateTime(this.parent, new Date(getItem(position).getDate()), TimeZone.getDefault().getID()));
		entryText.append(" | " + getEntryIcons((short) position));
		holder.date.setText(entryText);

		return convertView;
	}

	private String getEntryIcons(short index) {
		String icons = "";
		// LOG_ICONS and LOG_TAGS are paired by index. For a comment type of 5 with tags 1, 2 and
		// 4, the icons for tags 1 and 4 are appended, each followed by a space.
		for (byte i = 0; i < Const.LOG_ICONS.length; i++)
			if ((getItem(index).getCommentType() & Const.LOG_TAGS[i]) > 0)
				icons += Const.LOG_ICONS[i] + " ";
		return icons;
	}

	public ExtendedLogEntry[] getEntries() {
		return entries;
	}

	public void setEntry(short index, ExtendedLogEntry entry) {
		// Only the entry changes. Its selection flag at the same index is kept.
		entries[index] = entry;
		notifyDataSetChanged();
	}
}
