/*
 * A seven-column GridView whose cells come from a CalendarAdapter that is handed this view. It
 * holds a start date, which is the moment of construction by default, and an optional end date.
 * Each setter stores the value and tells the adapter to rebuild. Seven weekday header labels are
 * built once in init() from the start date, and getHeader() hands them out. Setting a new start
 * later does not relabel them.
 */
package com.belrinex.BioRes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.belrinex.BioRes.adapter.CalendarAdapter;
import com.belrinex.BioRes.utils.DataUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarView extends GridView{
	CalendarAdapter adapter;
	private Date start=new Date();
	/**
	 * Null until setEnd is called.
	 */
	private Date end=null;
	private TextView[] header=new TextView[7];
	
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CalendarView(Context context) {
		super(context);
		init();
	}
	
	public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init(){
		adapter=new CalendarAdapter(this);
		setAdapter(adapter);
		
		// One Calendar is reused to turn each header day into a weekday name.
		Calendar cal=Calendar.getInstance();

		setNumColumns(7);
		
		setVerticalSpacing(20);
		setHorizontalSpacing(20);
		
		// FILL_PARENT lets each header label fill its grid cell.
		AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT);
		
		for(byte i=0;i<header.length;i++) {
			// 86400000 ms is one day, so header i falls i days after start. If start is a
			// Wednesday, the labels run Wed through Tue.
			long currentDay=start.getTime()+86400000*i;
			
			header[i]=new TextView(getContext());
			header[i].setLayoutParams(params);
			header[i].setGravity(Gravity.CENTER);
			header[i].setBackgroundColor(DataUtility.getColor(android.R.color.white, getContext()));
			
			cal.setTime(new Date(currentDay));
			// The short weekday name in the device's default locale.
			String day=cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
			header[i].setText(day);
		}
		
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
		adapter.notifyDataSetChanged();
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
		adapter.notifyDataSetChanged();
	}

	public TextView[] getHeader() {
		return header;
	}
}
