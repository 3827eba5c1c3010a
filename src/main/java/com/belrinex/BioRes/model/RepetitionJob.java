/*
 * Models a planned series of sending runs. It holds the start, run length, interval and span, plus
 * per-run states and start times in parallel arrays. It also keeps the colors to send and copies
 * of the chosen results' IDs, titles and potencies. Scheduled series come from the public long
 * constructor, a single immediate run from getNewOneTimeJob, and stored jobs from the JSONObject
 * constructor, which reads what toJSON writes. Times are kept in seconds, run length in minutes,
 * and interval and span in days, while the getters return milliseconds.
 */
package com.belrinex.BioRes.model;

import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class RepetitionJob {
	/**
	 * Run states held in jobs. This class writes only PENDING, CANCELLED and SKIPPED; the others
	 * arrive through the JSON constructor or through the array returned by getJobs.
	 */
	public static final byte JOB_PENDING	= 0;
	public static final byte JOB_DONE		= 1;
	public static final byte JOB_CANCELLED	= 2;
	public static final byte JOB_SKIPPED	= 3;
	public static final byte JOB_ABORTED	= 4;
	public static final byte JOB_STARTED	= 5;

	private long startdate = 0; //seconds
	private float duration = 0; //minutes
	private short interval = 0; //days
	private byte timespan = 0; //days
	/**
	 * One state per run, parallel to times; every constructor gives both arrays the same length.
	 */
	private final byte[] jobs;
	private final long[] times; //seconds
	private final SendMode mode;
	private final int[] sendColors;
	private final int[] preColors;
	private final int[] postColors;
	/**
	 * Copied from each Result at construction, so the job keeps no Result objects.
	 */
	private final int[] resultIDs;

	private final String[] resultTitles;
	private final String[] resultPotencies;

	/**
	 * The start is the current second, not rounded to the hour, which lets isManual recognise such
	 * a job; interval and span are both one day.
	 */
	private RepetitionJob(float duration, int[] colors, int[] preColors, int[] postColors, Result[] results, SendMode mode) {
		this.startdate = new Date().getTime() / 1000;
		this.duration = duration;
		this.interval = 1;
		this.mode = mode;
		jobs = new byte[1];
		this.timespan = 1;
		this.sendColors = colors;
		this.preColors = preColors;
		this.postColors = postColors;
		times = new long[jobs.length];
		jobs[0] = JOB_PENDING;
		times[0] = startdate;

		resultIDs = new int[results.length];
		resultTitles = new String[results.length];
		resultPotencies = new String[results.length];

		for (short i = 0; i < results.length; i++) {
			resultIDs[i] = results[i].getItemID();
			resultTitles[i] = results[i].getTitle();
			resultPotencies[i] = results[i].getPotenz();
		}
	}

	public RepetitionJob(long startdate, float duration, long interval, byte timespan, int[] colors, int[] preColors, int[] postColors, Result[] results, SendMode mode) {
		this.startdate = startdate / 1000;
		// For example, 7250 s becomes 7200 s, so a scheduled start is always a multiple of 3600
		// and isManual is false for it.
		this.startdate -= this.startdate % 3600; //full hour only
		this.duration = duration;
		// Rounded down to whole days, so 36 hours give 1. Anything under a day gives 0, and the
		// laps division below then throws ArithmeticException.
		this.interval = (short) (interval / (1000 * 24 * 3600));
		// Runs within the span, rounded up. Span 7 with interval 2 gives 4 runs on days 0, 2, 4
		// and 6; interval 1 gives 7; span 14 with interval 7 gives 2. A span of 0 gives no runs,
		// and jobs[0] then throws.
		int laps = (timespan + this.interval - 1) / this.interval;
		this.mode = mode;
		jobs = new byte[laps];
		this.timespan = timespan;
		this.sendColors = colors;
		this.preColors = preColors;
		this.postColors = postColors;
		times = new long[jobs.length];
		jobs[0] = JOB_PENDING;
		times[0] = this.startdate;

		// Spacing uses the exact interval rather than the day count, so the 36-hour example gives
		// starts 129600 s apart.
		long intervalCalc = interval / 1000; //seconds
		// A byte index suffices because timespan is a byte and interval is at least 1, so laps is
		// at most 127.
		for (byte i = 1; i < jobs.length; i++) {
			jobs[i] = JOB_PENDING;
			times[i] = times[i - 1] + intervalCalc;
		}

		resultIDs = new int[results.length];
		resultTitles = new String[results.length];
		resultPotencies = new String[results.length];

		for (short i = 0; i < results.length; i++) {
			resultIDs[i] = results[i].getItemID();
			resultTitles[i] = results[i].getTitle();
			resultPotencies[i] = results[i].getPotenz();
		}
	}

	/**
	 * Values are read back in their stored units (seconds and days) without the hour rounding. A
	 * missing out, post or pot gives BOX, an empty array or an empty string, matching what toJSON
	 * leaves out.
	 */
	public RepetitionJob(JSONObject json) throws JSONException {
		this.startdate = json.getLong("start");
		this.duration = (float) json.getDouble("length");
		this.interval = (short) json.getInt("repeat");
		this.timespan = (byte) json.getInt("span");
		final JSONArray jJobs = json.getJSONArray("jobs");
		this.jobs = new byte[jJobs.length()];
		this.times = new long[this.jobs.length];
		for (short i = 0; i < jJobs.length(); i++) {
			final JSONObject jJob = jJobs.getJSONObject(i);
			this.jobs[i] = (byte) jJob.getInt("x");
			this.times[i] = jJob.getLong("t");
		}
		this.mode = SendMode.valueOf(json.optString("out", "BOX"));

		final JSONArray colors = json.getJSONArray("colors");
		this.sendColors = new int[colors.length()];
		for (int i = 0; i < colors.length(); i++)
			this.sendColors[i] = colors.getInt(i);
		final JSONArray pre = json.getJSONArray("pre");
		this.preColors = new int[pre.length()];
		for (int i = 0; i < pre.length(); i++)
			this.preColors[i] = pre.getInt(i);
		final JSONArray post = json.optJSONArray("post");
		if (post == null) {
			this.postColors = new int[0];
		} else {
			this.postColors = new int[post.length()];
			for (int i = 0; i < post.length(); i++)
				this.postColors[i] = post.getInt(i);
		}

		JSONArray array = json.getJSONArray("res");
		resultIDs = new int[array.length()];
		resultTitles = new String[array.length()];
		resultPotencies = new String[array.length()];
		for (short i = 0; i < array.length(); i++) {
			resultIDs[i] = array.getJSONObject(i).getInt("ID");
			resultTitles[i] = array.getJSONObject(i).getString("title");
			resultPotencies[i] = array.getJSONObject(i).optString("pot");
		}
	}

	public static RepetitionJob getNewOneTimeJob(float duration, int[] colors, int[] preColors, int[] postColors, Result[] results, SendMode mode) {
		return new RepetitionJob(duration, colors, preColors, postColors, results, mode);
	}

	/**
	 * True for a single run whose start is off the full hour, as getNewOneTimeJob creates; a
	 * one-time job created exactly on the hour is not manual.
	 */
	public boolean isManual() {
		return startdate % 3600 > 0
			&& jobs.length == 1
			;
	}

	public long getInterval() {
		// A long, as 25 days are already 2160000000 ms.
		return interval * 24L * 3600 * 1000; //ms
	}

	public long getDuration() {
		// Truncated, so 1.5 minutes give 90000.
		return (long) (this.duration * 60 * 1000); //ms
	}

	public long getStartdate() {
		return this.startdate * 1000; //ms
	}

	public byte getTimespan() {
		return this.timespan;
	}

	public byte[] getJobs() {
		return this.jobs;
	}

	public SendMode getMode() {
		return this.mode;
	}

	public long[] getTimes() {
		return this.times;
	}

	public int[] getSendColors() {
		return this.sendColors;
	}

	public int[] getPreColors() {
		return this.preColors;
	}

	public int[] getPostColors() {
		return this.postColors;
	}

	public int[] getResultIDs() {
		return this.resultIDs;
	}

	public String[] getResultTitles() {
		return resultTitles;
	}

	public String[] getResultPotencies() {
		return resultPotencies;
	}

	/**
	 * True if any run is cancelled, even when others are done.
	 */
	public boolean isCancelled() {
		boolean result = false;
		for (byte job : jobs)
			if (job == JOB_CANCELLED) {
				result = true;
				break;
			}
		return result;
	}

	/**
	 * Only pending runs change, so a fully finished job stays not cancelled.
	 */
	public void cancel() {
		for (byte i = 0; i < jobs.length; i++)
			if (jobs[i] == JOB_PENDING)
				jobs[i] = JOB_CANCELLED;
	}

	/**
	 * Overrides any current state, including done.
	 */
	public void skipJob(byte jobNumber) {
		if (jobNumber < 0 || jobNumber >= jobs.length)
			throw new ArrayIndexOutOfBoundsException(jobNumber);
		jobs[jobNumber] = JOB_SKIPPED;
	}

	/**
	 * Writes the raw stored units under the keys the JSON constructor reads, leaving out post, pot
	 * and out when they are empty, BOX or null. A JSONException is logged and the partly filled
	 * object is still returned.
	 */
	public JSONObject toJSON() {
		final JSONObject json = new JSONObject();
		final JSONArray array = new JSONArray();
		final JSONArray colorArray = new JSONArray();
		final JSONArray preColorArray = new JSONArray();
		final JSONArray postColorArray = new JSONArray();
		final JSONArray resultArray = new JSONArray();

		try {
			for (byte i = 0; i < jobs.length; i++) {
				final JSONObject job = new JSONObject();
				job.put("x", jobs[i]);
				job.put("t", times[i]);
				array.put(job);
			}
			for (int i = 0; i < sendColors.length; i++)
				colorArray.put(sendColors[i]);
			for (int i = 0; i < preColors.length; i++)
				preColorArray.put(preColors[i]);
			for (int i = 0; i < postColors.length; i++)
				postColorArray.put(postColors[i]);
			for (short i = 0; i < resultIDs.length; i++) {
				JSONObject result = new JSONObject();
				result.put("ID", resultIDs[i]);
				result.put("title", resultTitles[i]);
				if (!resultPotencies[i].isEmpty())
					result.put("pot", resultPotencies[i]);
				resultArray.put(result);
			}

			json.put("start", startdate);
			json.put("jobs", array);
			json.put("length", duration);
			json.put("repeat", interval);
			json.put("span", timespan);
			json.put("colors", colorArray);
			json.put("pre", preColorArray);
			if (postColorArray.length() > 0)
				json.put("post", postColorArray);
			json.put("res", resultArray);
			if (mode != null && mode != SendMode.BOX)
				json.put("out", mode.name());
		} catch (JSONException e) {
			DebugUtility.logException(e);
		}

		return json;
	}

	@Override
	public String toString() {
		// m marks a manual job and x a cancelled one.
		String s = IO_Util.formatDate(FlowController.currentActivity, new Date(startdate * 1000), null);
		//noinspection ConstantConditions
		if (isManual() && isCancelled())
			s += " (m,x)";
		else if (isCancelled())
			s += " (x)";
		else if (isManual())
			s += " (m)";
		return s;
	}
}
