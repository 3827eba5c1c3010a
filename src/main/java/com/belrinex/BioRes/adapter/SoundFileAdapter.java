/*
 * Backs a checkable list of CachedSound items for SelectSoundActivity. setFiles replaces the
 * contents and resets the inherited selected array, so each position has one flag. getView binds
 * each row's checkbox to its flag through a position tag, and checkbox changes write back into
 * that flag. invertChoice flips every flag and redraws. A long press on a row's text is passed to
 * the activity's onItemLongClick with the position and the item's test ID.
 */
package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.SelectSoundActivity;
import com.belrinex.BioRes.model.CachedSound;

import java.util.ArrayList;
import java.util.Arrays;

public class SoundFileAdapter extends InvertableAdapter implements OnCheckedChangeListener, OnLongClickListener {

	private final ArrayList<CachedSound> items = new ArrayList<>();
	private final SelectSoundActivity act;

	public SoundFileAdapter(SelectSoundActivity act) {
		this.act = act;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CachedSound getItem(int position) {
		return items.get(position);
	}

	public void setFiles(ArrayList<CachedSound> items) {
		this.items.clear();
		this.items.addAll(items);
		// The flag array is sized to the new list, so every position indexes both, and all rows
		// start unchecked.
		selected = new boolean[items.size()];
		Arrays.fill(selected, false);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// IDs are test IDs. Because hasStableIds returns true, each item's test ID has to keep
		// identifying that item.
		return getItem(position).getTestID();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(act).inflate(R.layout.listitem_simple_checked, null);

			holder.cb = (CheckBox) convertView.findViewById(R.id.cb_simple);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_simple);
			// The listener is attached only once per inflated row. The position is read from the
			// tag when the click happens, not captured here.
			holder.tv.setOnLongClickListener(this);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// reset the "pointer" to the item (for checkbox click event)
		holder.cb.setTag(Integer.valueOf(position));
		// Both tags are rewritten on every bind because a recycled row may now show a different
		// position.
		holder.tv.setTag(Integer.valueOf(position));

		// we have to "unlock" the listener before setting the checkbox new
		// since this fires the listener
		holder.cb.setOnCheckedChangeListener(null);
		holder.cb.setChecked(selected[position]);
		holder.cb.setOnCheckedChangeListener(this);

		holder.tv.setText(getItem(position).getCleanName());
		return convertView;
	}

	private static class ViewHolder {
		CheckBox cb;
		TextView tv;
	}

	@Override
	public void invertChoice() {
		for (short i = 0; i < selected.length; i++)
			selected[i] = !selected[i];
		notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The position comes from the tag set in getView, so a checkbox toggle updates the flag of
		// the item it currently shows.
		int pos = (int) buttonView.getTag();
		selected[pos] = isChecked;
	}

	@Override
	public boolean onLongClick(View view) {
		int pos = (int) view.getTag();
		// No AdapterView is passed. Returning true consumes the long press, so no other handler
		// receives it.
		act.onItemLongClick(null, view, pos, getItemId(pos));
		return true;
	}
}
