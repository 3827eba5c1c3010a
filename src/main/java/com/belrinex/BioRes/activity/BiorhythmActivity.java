/*
 * Plots a user's three biorhythm curves, with periods of 23, 28 and 33 days, one month per screen
 * in a GraphView, starting at the moment the screen is created. Prev and next buttons move between
 * month windows: start and end hold the window in milliseconds, and boundaries is a stack of edges
 * pushed when leaving a window and popped when coming back. onClick picks past or future
 * navigation from where start lies relative to initial, then loadMonth rebuilds the series from
 * getValues in the style given by Config.graphType, which onResume checks again.
 */
package com.belrinex.BioRes.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.GraphType;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BiorhythmActivity extends AbstractActivity implements View.OnClickListener {

	/**
	 * Cycle lengths in days of the body, soul and mind curves.
	 */
	private final static byte BODY = 23;
	private final static byte SOUL = 28;
	private final static byte MIND = 33;

	private long start = 0, end = 0;
	private GraphView graph;
	private Button next, prev;
	private GraphType type = Config.graphType;
	/**
	 * Stack of window edges: future navigation pushes starts and past navigation pushes ends, and
	 * the matching step back pops them.
	 */
	private final ArrayList<Long> boundaries = new ArrayList<>();
	/**
	 * Creation time; the window starting exactly here is the first one, and start above or below
	 * it means the user is in the future or past.
	 */
	private final long initial = new Date().getTime();

	public BiorhythmActivity() {
		start = initial;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No user after a restore that could not find one: there is nothing to draw.
		if (DataSingleton.get().currentUser == null)
			finish();
		else if (DataSingleton.get().currentUser.getBirthday() == 0) {
			Toast.makeText(getApplicationContext(), R.string.please_enter_valid_birthday, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			type = Config.graphType;
			setContentView(R.layout.activity_graph);

			findViewById(R.id.btn_toggle_graph_src).setVisibility(View.GONE);

			graph = (GraphView) findViewById(R.id.graph);
			prev = (Button) findViewById(R.id.btn_prev);
			next = (Button) findViewById(R.id.btn_next);
			next.setEnabled(true);
			prev.setOnClickListener(this);
			next.setOnClickListener(this);

			graph.getViewport().setScalable(true);
			graph.getViewport().setScrollable(true);
			graph.getGridLabelRenderer().setLabelFormatter(new NoYLabelFormatter(this));
			graph.getLegendRenderer().setVisible(true);
			graph.getLegendRenderer().setTextColor(DataUtility.getColor(android.R.color.white, this));
			graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);

			loadMonth(true, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Config.graphType != this.type) {
			this.type = Config.graphType;
			// The current window is redrawn in the new style; one starting at or after initial is
			// rebuilt forward from start.
			loadMonth(initial <= this.start, false);
		}
	}

	private void loadMonth(boolean isFuture, boolean isBackNav) {
		graph.removeAllSeries();
		// Non-sine styles use a fixed Y range: -17 is the lowest WAVE_NEGATIV value (16 minus 33)
		// and 34 lies above the highest CALENDAR value, 33.
		graph.getViewport().setYAxisBoundsManual(type != GraphType.SINUS);
		if (type != GraphType.SINUS) {
			graph.getViewport().setMinY(-17);
			graph.getViewport().setMaxY(34);
		}

		Calendar cal = Calendar.getInstance();
		if (isFuture) {
			cal.setTime(new Date(this.start));
		}
		else {
			cal.setTime(new Date(this.end));
			byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
			// Going back d+1 days from day d always lands in the previous month, whose length sets
			// the point count: from March 10, 11 days back is Feb 27.
			cal.setTime(new Date(this.end - ((day + 1) * 24 * 3600 * 1000L)));
		}
		byte days = (byte) cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		// A backward step makes the window one such month long, ending at end: with end on March
		// 10 and 28 days, start becomes Feb 10.
		if (!isFuture && isBackNav)
			this.start = this.end - (days * 24 * 3600 * 1000L);
		long x = this.start;
		DataPoint[][] points = new DataPoint[3][days];

		int[] values;
		// One point per day; days is at most 31, so the byte and short counters stay in range.
		for (short i = 0; i < days; ++i) {
			values = getValues(x);
			points[0][i] = new DataPoint(x, values[0]);
			points[1][i] = new DataPoint(x, values[1]);
			points[2][i] = new DataPoint(x, values[2]);

			x += 24 * 3600 * 1000;
		}

		// Forward windows take their end from the last step; backward windows keep the end set by
		// navigation.
		if (isFuture)
			this.end = x;

		graph.getViewport().setMinX(this.start);
		graph.getViewport().setMaxX(this.end);

		LineGraphSeries<DataPoint> coords;
		coords = new LineGraphSeries<>(points[0]);
		coords.setColor(DataUtility.getColor(R.color.green_normal, this));
		coords.setTitle(getString(R.string.graph_body));
		graph.addSeries(coords);

		coords = new LineGraphSeries<>(points[1]);
		coords.setColor(DataUtility.getColor(R.color.red_normal, this));
		coords.setTitle(getString(R.string.graph_soul));
		graph.addSeries(coords);

		coords = new LineGraphSeries<>(points[2]);
		coords.setTitle(getString(R.string.graph_mind));
		graph.addSeries(coords);
	}

	private static class NoYLabelFormatter extends DateAsXAxisLabelFormatter {
		public NoYLabelFormatter(Context context) {
			super(context);
		}

		@Override
		public String formatLabel(double value, boolean isValueX) {
			// Dates are shown on the X axis and every Y label is blank.
			return isValueX ? super.formatLabel(value, true) : "";
		}
	}

	@Override
	public void onClick(View v) {
		// On the first window, next goes forward and prev goes back with a new start computed from
		// end. Later, the side of initial that start lies on picks the helper, so prev in the
		// future and next in the past both pop back toward the first window.
		if (this.start == this.initial) {
			if (v.equals(this.next)) {
				navigateInFuture(v);
				loadMonth(true, false);
			}
			else {
				navigateInPast(v);
				loadMonth(false, true);
			}
		}
		else {
			if (this.start > this.initial) {
				navigateInFuture(v);
				loadMonth(true, v.equals(prev));
			}
			else {
				navigateInPast(v);
				loadMonth(false, v.equals(prev));
			}
		}
	}

	private void navigateInPast(View v) {
		if (v.equals(next)) {
			this.prev.setEnabled(true);
			// Next while in the past restores the later window: its start is the current end and
			// its end is popped.
			this.start = this.end;
			this.end = boundaries.get(boundaries.size() - 1);
			boundaries.remove(boundaries.size() - 1);
		}
		else if (v.equals(prev)) {
			boundaries.add(this.end);
			this.end = start;
			// Prev is disabled once the next window back, at most 31 days long, would begin before
			// the birthday.
			if (this.start - (31L * 24 * 3600 * 1000) < DataSingleton.get().currentUser.getBirthday())
				this.prev.setEnabled(false);
		}
	}

	private void navigateInFuture(View v) {
		if (v.equals(next)) {
			// Next continues where this window ended; loadMonth then sets the new end.
			boundaries.add(this.start);
			this.start = this.end;
		}
		else if (v.equals(prev)) {
			this.end = this.start;
			this.start = boundaries.get(boundaries.size() - 1);
			boundaries.remove(boundaries.size() - 1);
		}
	}

	private static int getDays(long higher, long lower) {
		// Whole days between two times, truncating each to hours and rounding: 36 hours apart
		// gives 1.5, rounded to 2.
		return Math.round(((higher / 3600000) - (lower / 3600000)) / 24f);
	}

	private int[] getValues(long date) {
		float days = getDays(date, DataSingleton.get().currentUser.getBirthday());
		int[] result = new int[3];
		if (this.type != GraphType.SINUS) {
			// Shifted so each position lies from 1 to the period: 30 days gives body (29 % 23) + 1
			// = 7.
			days -= 1;
			result[0] = (int) (days % BODY) + 1;
			result[1] = (int) (days % SOUL) + 1;
			result[2] = (int) (days % MIND) + 1;
		}

		switch (this.type) {
			case CALENDAR:
				break;
			case WAVE_POSITIVE:
				// Positions past half the period fold back down so the curve rises and falls: body
				// 15 becomes 23 - 15 + 1 = 9.
				if (result[0] > BODY >> 1)
					result[0] = BODY - result[0] + 1;
				if (result[1] > SOUL >> 1)
					result[1] = SOUL - result[1] + 1;
				if (result[2] > MIND >> 1)
					result[2] = MIND - result[2] + 1;
				break;
			case WAVE_NEGATIV:
				// Positions past half become negative distances below it: body 15 becomes 11 - 15
				// = -4, and body 23 gives -12.
				if (result[0] > BODY >> 1)
					result[0] = (BODY >> 1) - result[0];
				if (result[1] > SOUL >> 1)
					result[1] = (SOUL >> 1) - result[1];
				if (result[2] > MIND >> 1)
					result[2] = (MIND >> 1) - result[2];
				break;
			case SINUS:
				// The sine style uses the unshifted day count, scaled to -100 to 100 and truncated
				// to int; its Y bounds are automatic.
				result[0] = (int) (100 * Math.sin(2 * Math.PI * days / BODY));
				result[1] = (int) (100 * Math.sin(2 * Math.PI * days / SOUL));
				result[2] = (int) (100 * Math.sin(2 * Math.PI * days / MIND));
				break;
			default:
				DebugUtility.logError("Unknown graph type selected!!");
		}

		return result;
	}
}
