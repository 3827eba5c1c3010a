/*
 * Shows each entry of a RepetitionJob as a checkable list row with its state label and time, and
 * tracks which rows are ticked. setJob replaces the job, clears the selection and refreshes the
 * list. getView binds rows through a cached ViewHolder, and onCheckedChanged writes each checkbox
 * change into the shared selected array that getSelected and getSelectionCount read. setJob must
 * run before rows are drawn, since getItem and getView read job and selected without a null check.
 */
package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AbstractActivity;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class RepetitionsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    /**
     * Null until setJob; getCount then reports zero rows, so the list draws nothing.
     */
    private RepetitionJob job   = null;
    /**
     * Holds one flag per job entry, in the same order as getJobs and indexed by row position.
     */
    boolean[]             selected;

    private final AbstractActivity parent;

    public RepetitionsAdapter(AbstractActivity parent) {
        this.parent = parent;
    }

    @Override
    public int getCount() {
        return job == null ? 0 : job.getJobs().length;
    }

    @Override
    public Byte getItem(int position) {
        return job.getJobs()[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row inflates the layout and registers this adapter as its checkbox listener once;
        // a recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(this.parent).inflate(R.layout.listitem_repetition, null);
            viewHolder.box = (CheckBox) convertView.findViewById(R.id.cb_repetition);
            viewHolder.box.setOnCheckedChangeListener(this);
            viewHolder.text = (TextView) convertView.findViewById(R.id.tv_repetition_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // the row position is kept on the checkbox so the listener knows which entry changed
        viewHolder.box.setTag(position + "");

        // The tag is set first because setChecked can fire onCheckedChanged, which reads the tag
        // to pick the index; a stale tag from a recycled row would write into another row's flag.
        viewHolder.box.setChecked(selected[position]);
        // Here parent is the ViewGroup argument, which shadows the activity field.
        String state = DataUtility.getLabelForJobState(parent.getContext(), job.getJobs()[position]);
        // Times are stored in seconds, e.g. 1700000000 s becomes 1700000000000 ms.
        String date = IO_Util.formatDate(this.parent, new Date(job.getTimes()[position] * 1000L), TimeZone.getDefault().getID());
        viewHolder.text.setText(date + " (" + state + ")");

        return convertView;

    }

    public void setJob(RepetitionJob job) {
        this.job = job;
        // Each new job starts with nothing selected, and the previous selection is dropped.
        selected = new boolean[this.job.getJobs().length];
        Arrays.fill(selected, false);
        notifyDataSetChanged();
    }

    public RepetitionJob getJob() {
        return job;
    }

    public boolean[] getSelected() {
        return selected;
    }

    public int getSelectionCount() {
        int sel = 0;
        for (boolean element : selected) {
            if (element)
                sel++;
        }
        return sel;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reverses the string tag written in getView, so "3" becomes index 3.
        int position = Integer.parseInt((String) buttonView.getTag());
        selected[position] = isChecked;
    }

    private class ViewHolder {

        CheckBox box;

        TextView text;

    }

}
