/*
 * Draws the current user's logged test results as line graphs, one calendar-month window at a
 * time. onCreate reads the user's log file and merges every visit's "tests" array into one
 * JSONArray. It then asks the user to pick a batch and builds one tab for each of that batch's
 * databases. A tab click, the prev/next buttons or the source toggle update the shared window
 * state (start, end, ends) and the selection state (currentDBIndex, reference), then call
 * loadMonth. loadMonth walks the merged tests from newest to oldest and builds one series for each
 * reference result.
 */
package com.belrinex.BioRes.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.LogResult;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.SelectionDialog;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class GraphActivity extends AbstractActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	static final int HOUR = 1000 * 60 * 60;
	private GraphView graph;
	private Button prev, next;
	private ToggleButton toggle_src;

	// UNIX milliseconds
	private long start = 0L;
	/**
	 * Exclusive upper bound of the shown window; the instance initializer below sets it to
	 * creation time, and loadMonth derives start from it.
	 */
	private long end = 0L;

	/**
	 * Stack of earlier end values: prev pushes onto it and next pops from it.
	 */
	private final ArrayList<Long> ends = new ArrayList<Long>();

	// Time label format
	@SuppressLint("SimpleDateFormat")
	static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");

	// All relevant databases
	DB[] dbs;

	// The array of DBs tabs and the index of current one
	Button[] tabs;
	/**
	 * Index into dbs, not into tabs; it stays -1 until a tab is clicked, and loadMonth indexes dbs
	 * with it, so loadMonth must not run before a tab has been chosen.
	 */
	private byte currentDBIndex = -1;

	// The tests of all visits
	private JSONArray json = null;

	// For reference compare
	private LogResult[] reference = new LogResult[0];

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No user after a restore that could not find one: there is no log to show.
		if (DataSingleton.get().currentUser == null) {
			finish();
			return;
		}

		// onCreate only cares whether this count is zero, not its exact value.
		final byte validTestsCount = countValidBatchTests();

		if (validTestsCount == 0) {
			Toast.makeText(getApplicationContext(), R.string.no_group_tests,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Stays null when the read throws or finds no file, and both cases end the activity
			// below.
			String log = null;

			// Get the JSONArray from visits
			try {
				log = FS_Utility.fileGetContentExternal(IO_Util
						.generateLogFilename(DataSingleton.get().currentUser
								.getID()), getApplicationContext());

				if (log == null)
					Toast.makeText(getApplicationContext(),
							R.string.no_data_yet, Toast.LENGTH_LONG).show();
			} catch (IOException e1) {
				e1.printStackTrace();

				Toast.makeText(getApplicationContext(),
						R.string.error_io_read, Toast.LENGTH_SHORT).show();

				DebugUtility.logException(e1);
			}

			if (log == null) {
				finish();
			} else if (!log.isEmpty() && log.startsWith("[")) {
				try {
					final JSONArray visits = new JSONArray(log);

					// Tests are appended in file order, so a higher index is a later entry;
					// loadMonth relies on this when it walks backwards.
					json = new JSONArray();

					if (visits.length() == 0) {
						Toast.makeText(getApplicationContext(),
								R.string.no_data_yet, Toast.LENGTH_LONG).show();
						finish();
						return;
					}

					for (short i = 0; i < visits.length(); i++) {
						final JSONArray tests = visits
								.getJSONObject(i).getJSONArray("tests");

						for (byte j = 0; j < tests.length(); j++) {
							json.put(tests.getJSONObject(j));
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					Toast.makeText(getApplicationContext(),
							R.string.log_data_flawed, Toast.LENGTH_LONG)
							.show();

					DebugUtility.logException(e);

					finish();
					return;
				}

				// The layout is set only after the log has parsed, so the early exits above never
				// inflate views.
				setContentView(R.layout.activity_graph);

				// GUI
				graph = (GraphView) findViewById(R.id.graph);
				prev = (Button) findViewById(R.id.btn_prev);
				next = (Button) findViewById(R.id.btn_next);
				toggle_src = (ToggleButton) findViewById(R.id.btn_toggle_graph_src);

				// Events
				prev.setOnClickListener(this);
				next.setOnClickListener(this);
				toggle_src.setOnClickListener(this);

				// Enable scaling and scrolling
				graph.getViewport().setScalableY(true);
				graph.getViewport().setScrollable(true);
				graph.getViewport().setScrollableY(true);

				// Label formatter
				graph.getGridLabelRenderer().setLabelFormatter(
						new LabelFormatter(this));

				// Legend color
				graph.getLegendRenderer().setTextColor(DataUtility.getColor(
						android.R.color.white, this));

				graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);

				// The default ±100 range suits percent values; the toggle widens it to ±10000 for
				// intensities.
				graph.getViewport().setYAxisBoundsManual(true);
				graph.getViewport().setMinY(-100.0);
				graph.getViewport().setMaxY(100.0);

				final SelectionDialog<BatchTest> dialog = new SelectionDialog<BatchTest>(
						this,
						R.string.pick_batch,
						DataSingleton.get().batches) {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// Sized for every database ID of the chosen batch, but unknown databases
						// and those without a constant result count get no tab, so a tab's tag is
						// its index in dbs. If entry 0 is skipped, the first tab carries tag 1.
						dbs = new DB[getItem(
								which).getDBs().length];

						final ArrayList<Button> buttons = new ArrayList<Button>();
						final LinearLayout ll = (LinearLayout) GraphActivity.this.findViewById(R.id.ll_dbs);

						for (byte i = 0; i < dbs.length; i++) {
							dbs[i] = DataSingleton.get().getDBbyID(
									getItem(
											which).getDBs()[i]);

							if (dbs[i] != null && dbs[i].hasConstResultCount()) {
								final Button btn = new Button(GraphActivity.this);
								btn.setText(dbs[i].getTitle());
								// The byte is boxed to a Byte, which the tab branch of onClick
								// casts back.
								btn.setTag(i);
								btn.setOnClickListener(GraphActivity.this);

								buttons.add(btn);
								ll.addView(btn);
							}
						}

						tabs = buttons.toArray(new Button[0]);

						if (tabs.length == 0) {
							Toast.makeText(GraphActivity.this.getApplicationContext(),
									R.string.no_db_names, Toast.LENGTH_LONG)
									.show();
							finish();
						} else {
							// Simulates a click on the first tab, which selects its database and
							// draws the first graph.
							GraphActivity.this.onClick(buttons.get(0));
						}
					}

					@Override
					public boolean filterItem(final BatchTest item) {
						return Modules.BatchTestMod.testHasConstResultCount(item);
					}

				};
				// Dismissing the batch picker without a choice ends the activity through onCancel.
				dialog.setOnCancelListener(this);
				dialog.show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_data_yet,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Counts the batches accepted by testHasConstResultCount; these are the same batches the
	 * picker's filterItem lets through.
	 */
	private static byte countValidBatchTests() {
		byte count;

		if (DataSingleton.get().batches.length == 0)
			count = 0;
		else {
			count = 0;

			for (byte i = 0; i < DataSingleton.get().batches.length; i++) {
				if (Modules.BatchTestMod
						.testHasConstResultCount(DataSingleton.get().batches[i]))
					count++;
			}
		}

		return count;
	}

	/**
	 * Field initializers and instance blocks run in textual order, so the block below sees initial
	 * already set and the first window ends at creation time.
	 */
	private final long initial = new Date().getTime();
	{
		end = initial;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_prev:
			next.setEnabled(true);
			// Pushes the current end and makes the previous start the new end, so the window steps
			// back by the length of the month it showed.
			ends.add(end);
			end = start;

			break;

		case R.id.btn_next:
			// Pops the most recently pushed end; this branch expects a non-empty stack, and the
			// button disables itself once the stack empties.
			end = ends.get(ends.size() - 1);
			ends.remove(ends.size() - 1);

			if (ends.size() == 0) {
				next.setEnabled(false);
			}

			break;

		case R.id.btn_toggle_graph_src:
			if (toggle_src.isChecked()) {
				graph.getViewport().setMinY(-10000.0);
				graph.getViewport().setMaxY(10000.0);
			} else {
				graph.getViewport().setMinY(-100.0);
				graph.getViewport().setMaxY(100.0);
			}

			loadMonth();
			break;

		// The tabs
		default:
			// Switching database clears reference, so the new database's newest matching visit
			// defines the series.
			currentDBIndex = (Byte) v.getTag();
			reference = new LogResult[0];
			v.setEnabled(false);

			// Re-enables every other tab; the clicked tab stays disabled and marks the selection.
			for (byte i = 0; i < tabs.length; i++) {
				final byte dbIndex = (Byte) tabs[i].getTag();

				if (dbIndex != currentDBIndex) {
					tabs[i].setEnabled(true);
				}
			}
		}

		loadMonth();
	}

	/**
	 * A graph series creator
	 */
	private void loadMonth() {
		// Rebuilds every series for the window ending at end, using the tab in currentDBIndex and
		// the source chosen by toggle_src.
		DebugUtility.log("current DB", String.valueOf(dbs[currentDBIndex]
				.getID()));

		graph.removeAllSeries();

		// Get the number of days in the month
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(end);

		// The window length is the number of days in the month that contains end.
		final byte days = (byte) cal
				.getActualMaximum(Calendar.DAY_OF_MONTH);

		// For a 30-day month: 30 * 24 * 3600 * 1000 = 2,592,000,000 ms before end.
		start = end - (days * 24 * 3600 * 1000L);
		DebugUtility.log("dates", start + " - " + end);

		float[] values;

		// The list of points
		final ArrayList<ArrayList<DataPoint>> points = new ArrayList<ArrayList<DataPoint>>(
				0);

		// The time of the current test
		long x = end;

		// Collect all the visit log values
		// We start by the last
		int i = json.length() - 1;

		// Conditions
		boolean fillPoints = true;

		// Result counters
		short oppositeResCount = 0;

		// Walks from the newest test back; the loop stops at the first entry older than start, so
		// tests are assumed to be in time order.
		while (i > -1) {
			DebugUtility.log("test index", i + "");

			// The list of Results for that visit
			final ArrayList<LogResult> results = new ArrayList<LogResult>();

			JSONArray res;

			try {
				// Get the log version of the i-th test
				final byte logVersion = DataUtility
						.getLogEntryVersion(json.getJSONObject(i));

				// Get the time of the visit
				x = json.getJSONObject(i).getLong("time") * 1000;
				DebugUtility.log("time", x + "");

				// Break the loop for old log entries or before the month, skip later entries
				if ((logVersion == 1) || (x < start)) {
					break;
				} else if (x >= end) {
					i--;
					continue;
				}

				// Here obtain the JSONObjects for the tests
				res = json.getJSONObject(i).optJSONArray("res");

				if (res == null) {
					i--;
					continue;
				}

				// Here obtain the specific values
				if (toggle_src.isChecked()) {
					for (short j = 0; j < res.length(); j++) {
						final LogResult result = new LogResult(res.getJSONObject(j),
								logVersion);

						if (result.hasIntensity()) {
							results.add(result);
						} else if (result.hasPercent()
								&& result.getDB_ID() == dbs[currentDBIndex]
								.getID()) {
							oppositeResCount++;
						}
					}
				} else {
					for (short j = 0; j < res.length(); j++) {
						final LogResult result = new LogResult(res.getJSONObject(j),
								logVersion);

						if (result.hasPercent()) {
							results.add(result);
						} else if (result.hasIntensity()
								&& result.getDB_ID() == dbs[currentDBIndex]
								.getID()) {
							oppositeResCount++;
						}
					}
				}

				// Check if we have a series to consider
				if (results.size() > 0) {
					DebugUtility.log("loop DB", String.valueOf(results.get(0)
							.getDB_ID()));

					// Filter out if there is no series for this DB
					if (results.get(0).getDB_ID() == dbs[currentDBIndex]
							.getID()) {
						// Let us take the reference
						if (reference.length == 0) {
							reference = results.toArray(new LogResult[0]);
						}

						// One series per reference result, and each visit's values are placed
						// into the series of their reference position.
						if (fillPoints) {
							for (byte j = 0; j < reference.length; j++) {
								points.add(new ArrayList<DataPoint>());
							}

							fillPoints = false;
						}
					} else {
						// Results from other databases are dropped so that nothing from them is
						// plotted.
						results.clear();
					}
				}
			} catch (final JSONException e) {
				e.printStackTrace();

				try {
					DebugUtility.logError("json", json.getJSONObject(i).toString());
				} catch (final JSONException e1) {
					DebugUtility.logException(e1);
				}

				Toast.makeText(getApplicationContext(), R.string.log_data_flawed,
						Toast.LENGTH_LONG).show();
				DebugUtility.logException(e);

				finish();
				return;
			}

			// Iterate to the next entry
			i--;

			// Add data to points
			DebugUtility.log("elements", points.size() + "");

			// Before any matching visit has created the series lists, collected results are
			// ignored.
			if (points.size() > 0) {
				final LogResult[] sorted = results.toArray(new LogResult[0]);
				values = getValues(sorted);

				for (short j = 0; j < values.length; j++) {
					// Results whose item ID is not in reference get -1 and are skipped.
					final short k = getResultIndexByID(sorted[j].getItemID());
					if (k < 0)
						continue;
					DebugUtility.log(x + "", values[j] + "");

					points.get(k).add(new DataPoint(x, values[j]));
				}
			}
		}

		// Timing
		graph.getViewport().setMinX(start);
		graph.getViewport().setMaxX(end);

		// Use good colors to differentiate
		short index = 0;
		LineGraphSeries<DataPoint> coords;
		// One colour for each series, in series order.
		final int[] colors = createColors((byte) points.size());

		for (ArrayList<DataPoint> graphPoints : points) {
			// Reverse the points into chronological order
			Collections.reverse(graphPoints);

			// Generate graph series
			coords = new LineGraphSeries<DataPoint>(graphPoints.toArray(new DataPoint[0]));
			// Titles come from reference, whose length set the number of series lists when they
			// were created.
			coords.setTitle(reference[index].getTitle());
			coords.setColor(colors[index]);

			// Add it
			graph.addSeries(coords);
			index++;
		}

		// Initialize the legend
		graph.getLegendRenderer().setVisible(false);

		// Turn the legend on
		if (points.size() > 0) {
			graph.getLegendRenderer().setVisible(true);
		}

		// Enable the toggle button only if there are results of the other kind
		toggle_src.setEnabled(oppositeResCount > 1);

		// If there are no series
		// Or only one value for a series
		// Display an error message
		if (points.size() == 0 || points.get(0).size() < 2) {
			if (oppositeResCount > 1) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Names the kind that is not shown: when the toggle is checked (intensities),
				// percent values are the ones available.
				builder.setMessage(
						String.format(
								getString(R.string.only_other_values_available),
								toggle_src
										.isChecked() ? getString(R.string.percent_values)
										: getString(R.string.intensity_values)))
						.setNeutralButton(R.string.OK, null)
						.show();
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.not_enough_data, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sorts res in place by reference position, so the caller's array lines up index by index with
	 * the returned values; the value kind follows the toggle.
	 */
	private float[] getValues(final LogResult[] res) {
		Arrays.sort(res, comp);

		final float[] values = new float[res.length];

		for (short i = 0; i < res.length; i++) {
			if (toggle_src.isChecked())
				values[i] = res[i].getIntensity().floatValue();
			else
				values[i] = res[i].getPercent();
		}

		return values;
	}

	/**
	 * This comparator class sorts LogResults
	 * according to their position in the reference array
	 */
	private Comparator<LogResult> comp = new Comparator<LogResult>() {
		@Override
		public int compare(final LogResult lhs, final LogResult rhs) {
			final short leftIndex = getResultIndexByID(lhs
					.getItemID());
			final short rightIndex = getResultIndexByID(rhs
					.getItemID());

			// Results that are not in reference map to -1 and so sort before all matched ones.
			return leftIndex - rightIndex;
		}
	};

	/**
	 * Returns the index of the LogResult with the given item ID in the
	 * reference array, or -1 if there is none
	 * 
	 * @param id
	 *            | The ID to search
	 */
	short getResultIndexByID(final int id) {
		// A linear scan, where the first match wins if IDs repeat.
		short i = 0;

		for (i = 0; i < reference.length; i++) {
			if (reference[i].getItemID() == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Spreads hues from 0 toward 330 degrees. Below 14 colours all are fully saturated; for 4 the
	 * divider is 4, giving hues 0, 82, 165, 247, and from 8 upward the divider is number-1, so the
	 * last hue is 330.
	 */
	private static int[] createColors(byte number) {
		int[] colors = new int[number];
		float[] hsv;

		if (number < 14) {
			int divider;

			if (number > 7)
				divider = number - 1;
			else
				divider = number;
			short hue;

			for (byte i = 0; i < number; i++) {
				hue = (short) (i * 330f / divider);
				hsv = new float[] { hue, 1f, 1f };
				colors[i] = Color.HSVToColor(hsv);
			}

			return colors;
		} else {
			byte colPart1, colPart2;

			// From 14 colours up, the first half (rounded up) is fully saturated and the rest use
			// saturation 0.33; for 15 that gives 8 hues in steps of about 47 and 7 hues in steps
			// of 55.
			colPart1 = (byte) Math.ceil(number / 2f);
			colPart2 = (byte) Math.floor(number / 2f);

			int divider = colPart1 - 1;
			byte i;
			short hue;

			for (i = 0; i < colPart1; i++) {
				hue = (short) (i * 330f / divider);
				hsv = new float[] { hue, 1f, 1f };
				colors[i] = Color.HSVToColor(hsv);
			}

			divider = colPart2 - 1;

			for (i = 0; i < colPart2; i++) {
				hue = (short) (i * 330f / divider);
				hsv = new float[] { hue, 0.33f, 1f };
				colors[i + colPart1] = Color.HSVToColor(hsv);
			}
		}

		return colors;
	}

	/**
	 * X labels show the base formatter's date text followed by HH:mm; Y labels are truncated to
	 * integers.
	 */
	private class LabelFormatter extends DateAsXAxisLabelFormatter {

		public LabelFormatter(Context context) {
			super(context);
		}

		@Override
		public String formatLabel(double value, boolean isValueX) {
			if (isValueX) {
				final StringBuilder str = new StringBuilder(super.formatLabel(
						value, true));
				final Date date = new Date((long) value);

				return str.append(" ").append(TIME.format(date)).toString();
			} else {
				return String.valueOf((int) value);
			}
		}
	}

	/**
	 * Cancelling the batch picker leaves nothing to draw, so the activity closes.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
