/*
 * Fills a calendar grid in which seven weekday header cells come first, then one cell per day from
 * the view's start to its end, each showing how many minutes of the night window are still free.
 * load() builds two SparseArrays keyed by yyyymmdd integers, one with booked minutes and one with
 * client names, from the stored job files and the user list. getView and onItemClick then read
 * them by day offset. notifyDataSetChanged reloads everything on the calling thread and only posts
 * the list refresh to the UI thread; day cells appear only after a load, since days stays 0 until
 * then.
 */
package com.belrinex.BioRes.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.view.CalendarView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class CalendarAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

	/**
	 * Number of day cells; stays 0 until load() runs with an end date set.
	 */
	private short days = 0;
	/**
	 * Booked minutes per day, keyed year*10000+month*100+day; because such keys sort by date,
	 * valueAt(i) is the i-th day of the range.
	 */
	private SparseArray<Integer> dayTimes = new SparseArray<>(0);
	/**
	 * Full names of the users booked on each day, with the same keys as dayTimes.
	 */
	private SparseArray<ArrayList<String>> clients = new SparseArray<>(0);
	/**
	 * Minutes per day in the night window, from calcMinutesPerDay; only refreshed when an end date
	 * exists.
	 */
	private int timeAvailable;
	private final CalendarView parent;

	public CalendarAdapter(CalendarView caller) {
		parent = caller;
		caller.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		// The first seven positions are the weekday header cells.
		return days + 7;
	}

	@Override
	public Integer getItem(int position) {
		// Day cells map to dayTimes by offset, which relies on dayTimes holding one entry per day
		// in date order.
		return position < 7 ? null : dayTimes.valueAt(position - 7);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@SuppressLint({"ViewHolder", "InflateParams"})
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < 7) {
			// Header cells are the view's own prebuilt views, and convertView is ignored.
			convertView = this.parent.getHeader()[position];
		} else {
			Calendar cal = Calendar.getInstance();
			DebugUtility.log("pos",position+"");
			DebugUtility.log("");
			// The day offset is multiplied by a fixed 86400000 ms and added to the start date; the
			// key derived from it must match one made in load() for the lookup below.
			long timestamp = this.parent.getStart().getTime() + (86400 * 1000L * (position - 7));
			cal.setTime(new Date(timestamp));
			int year = cal.get(Calendar.YEAR);
			byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
			short month = (short) (cal.get(Calendar.MONTH) + 1);
			// Packs the date into yyyymmdd form, e.g. year Y, month 3, day 5 gives Y*10000 + 305.
			int key = year * 10000 + month * 100 + day;
			// A fresh row is inflated on every call instead of recycling convertView.
			convertView = LayoutInflater.from(this.parent.getContext()).inflate(R.layout.dayview, null);
			TextView dateText = (TextView) convertView.findViewById(R.id.tv_date);
			dateText.setText(IO_Util.formatDate(this.parent.getContext(), cal.getTime(), null));
			TextView statusText = (TextView) convertView.findViewById(R.id.tv_status);
			// Free time is the night window minus the minutes already booked that day.
			int free = timeAvailable - dayTimes.get(key);
			statusText.setText(free + " min " + this.parent.getContext().getString(R.string.free));
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Loading happens on the caller's thread and only the base refresh is posted, so the
		// context must be a BaseActivity.
		load();
		((BaseActivity) parent.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CalendarAdapter.super.notifyDataSetChanged();
			}
		});
	}

	public static int calcMinutesPerDay() {
		int end = Config.endNight.getHour() * 60 + Config.endNight.getMinute();
		int start = Config.startNight.getHour() * 60 + Config.startNight.getMinute();
		// A window that crosses midnight, e.g. start 22:00 (1320) and end 06:00 (360), becomes
		// 360+1440-1320 = 480 minutes.
		if(end<start)
			end += 24*60;
		return end - start;
	}

	private void load() {
		if (parent.getEnd() != null) {
			double start = parent.getStart().getTime() / 1000;
			double end = parent.getEnd().getTime() / 1000;
			// Range length in whole days, rounded up: 36 hours gives 1.5 and so 2 days.
			days = (short) (Math.ceil((end - start)/((float)24*60*60)));
			timeAvailable = calcMinutesPerDay();
		} else {
			days = 0;
		}
		// Both maps are rebuilt from scratch on each load, so nothing from an earlier range
		// survives.
		dayTimes = new SparseArray<>(days);
		clients = new SparseArray<ArrayList<String>>(days);
		if(days>0){
			Calendar cal = Calendar.getInstance();
			cal.setTime(parent.getStart());
			for (short i = 0; i < days; i++) {
				long timestamp = cal.getTime().getTime();

				int year = cal.get(Calendar.YEAR);
				byte day = (byte) cal.get(Calendar.DAY_OF_MONTH);
				short month = (short) (cal.get(Calendar.MONTH) + 1);
				int key = year * 10000 + month * 100 + day;
				// Every day in the range starts at 0 minutes; append fits here because the keys
				// arrive in rising order.
				dayTimes.append(key, 0);
				clients.append(key,new ArrayList<String>());
				timestamp+=86400*1000;
				cal.setTime(new Date(timestamp));
			}
			File[] files = IO_Util.getJobFiles(parent.getContext());
			User[] users=null;
			try {
				users=IO_Util.readUsers(parent.getContext());
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				Toast.makeText(parent.getContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
			}
			// Without users the file loop is skipped, and all days stay at 0 minutes with no
			// names.
			if(users==null)
				return;
			for(File file : files){
				try {
					// The job file name starts with the owner's user ID before the first
					// underscore.
					int userID = Integer.parseInt(file.getName().split("_")[0]);
					short userIndex = IO_Util.getUserIndexByID(userID,users);
					String content;
					try {
						content = FS_Utility.fileGetContentExternal(file.getName(),parent.getContext());
						if (content == null) {
							Toast.makeText(parent.getContext(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
							// A missing or unreadable file ends the whole load, leaving later
							// files uncounted.
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(parent.getContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
						DebugUtility.logException(e);
						return;
					}

					JSONArray json = new JSONArray(content);
					RepetitionJob[] jobs = new RepetitionJob[json.length()];
					for (short j = 0; j < json.length(); j++) {
						jobs[j] = new RepetitionJob(json.getJSONObject(j));
					}
					for (int k = 0; k < jobs.length; k++) {
						RepetitionJob job = jobs[k];
						for (int j = 0; j < job.getTimes().length; j++) {
							// Job times are stored in seconds.
							Date date = new Date(job.getTimes()[j] * 1000L);
							Calendar jobCal = Calendar.getInstance();
							jobCal.setTime(date);
							byte theDay = (byte) jobCal.get(Calendar.DAY_OF_MONTH);
							byte theMonth = (byte) (jobCal.get(Calendar.MONTH) + 1);//starting with 0!
							int theYear = (short) jobCal.get(Calendar.YEAR);
							// Only entries whose job code is 0 count as a visit; the duration in
							// ms becomes whole minutes, so 5400000 ms adds 90.
							if (job.getJobs()[j] == 0) {//user at checkdate
								int key = theYear * 10000 + theMonth * 100 + theDay;
								Integer length = dayTimes.get(key);
								// Dates outside the loaded range have no key and are skipped.
								if (length != null) {
									dayTimes.put(key, (int) (length + job.getDuration() / 1000 / 60));
									clients.get(key).add(users[userIndex].getFirstname() + " " + users[userIndex].getLastname());
									DebugUtility.log("new user",users[userIndex].getFirstname() + " " + users[userIndex].getLastname());
								}
							}

						}
					}
				} catch (JSONException e) {
					// Bad JSON drops just that file, and the loop goes on with the next one.
					DebugUtility.logError("bad JSON",e.getMessage());
					DebugUtility.logException(e);
				}
			}
		}
	}

	public SparseArray<Integer> getDayTimes() {
		return dayTimes;
	}

	public int getTimeAvailable() {
		return timeAvailable;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.getContext());
		// Taps on the seven header cells are ignored; a day cell lists the names booked that day,
		// joined by a comma and a line break.
		int i = position - 7;
		if (i < 0) return; // weekday header
		String users;
		switch (clients.valueAt(i).size()) {
			case 0:
				users=this.parent.getContext().getString(R.string.no_user_at_date);
				break;
			case 1:
				users= clients.valueAt(i).get(0);
				break;
			default:
				users=clients.valueAt(i).get(0);
				for (short k = 1; k < clients.valueAt(i).size();k++) {
					users += ",\n" + clients.valueAt(i).get(k);
				}
		}
		builder.setNeutralButton(R.string.OK, null)
				.setMessage(users)
				.show();
	}
}
