/*
 * Static helpers shared across the app's activities: hashing and colouring text, reading device,
 * locale and version details, location lookup, formatting user data, and small array, list and
 * string utilities. Most methods are independent and stateless. A few read shared app state:
 * DataSingleton for the current user and the database catalogue, Config flags for checklist names
 * and visit handling, and Modules.sendMore for send options. The two checkTestOK overloads decide
 * from a stored log string whether any wanted database was used in a test during the last four
 * hours. checkUserProperties validates a user form field by field and stops at the first failure.
 */
package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Display;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.SelectUserActivity;
import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.RepetitionJob;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.model.Version;
import com.belrinex.BioRes.view.ProgressDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtility
{
	/**
	 * Returns the digest as lowercase hex with two digits per byte, so the result is always 32
	 * characters. If the MD5 algorithm is unavailable, it logs the exception and returns an empty
	 * string.
	 */
	public static String MD5(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			byte byteData[] = md.digest();

			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < byteData.length; i++)
			{
				// Masking with 0xff stops negative bytes from sign-extending into eight hex
				// digits. A byte of 0x0a gives "a", which the loop then pads to "0a".
				String hex = Integer.toHexString(0xff & byteData[i]);
				while (hex.length() < 2)
					hex = "0" + hex;
				hexString.append(hex);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns one resolved colour value per character, so the result has the same length as the
	 * text. The inner getColor maps the character to a colour resource id, and the outer getColor
	 * resolves that id against the activity's resources.
	 */
	public static int[] textToColors(String text, Activity ctx)
	{
		int[] colors = new int[text.length()];
		for (short i = 0; i < text.length(); i++)
		{
			colors[i] = getColor(getColor(text.charAt(i)), ctx);
		}

		return colors;
	}

	/**
	 * Letters match regardless of case, and umlauts and ß have their own entries. Spaces map to
	 * the platform's white, and digits and a few punctuation marks get their own resources. Any
	 * other character falls through to grey.
	 */
	private static int getColor(char letter)
	{
		switch (letter)
		{
		case 'a':
		case 'A':
			return R.color.color0;
		case 'B':
		case 'b':
			return R.color.color16;
		case 'C':
		case 'c':
			return R.color.color24;
		case 'D':
		case 'd':
			return R.color.color32;
		case 'E':
		case 'e':
			return R.color.color40;
		case 'F':
		case 'f':
			return R.color.color48;
		case 'G':
		case 'g':
			return R.color.color56;
		case 'H':
		case 'h':
			return R.color.color64;
		case 'I':
		case 'i':
			return R.color.color72;
		case 'J':
		case 'j':
			return R.color.color80;
		case 'K':
		case 'k':
			return R.color.color88;
		case 'L':
		case 'l':
			return R.color.color96;
		case 'M':
		case 'm':
			return R.color.color104;
		case 'N':
		case 'n':
			return R.color.color112;
		case 'O':
		case 'o':
			return R.color.color120;
		case 'P':
		case 'p':
			return R.color.color136;
		case 'Q':
		case 'q':
			return R.color.color144;
		case 'R':
		case 'r':
			return R.color.color152;
		case 'S':
		case 's':
			return R.color.color160;
		case 'ß':
			return R.color.color168;
		case 'T':
		case 't':
			return R.color.color176;
		case 'U':
		case 'u':
			return R.color.color184;
		case 'V':
		case 'v':
			return R.color.color200;
		case 'W':
		case 'w':
			return R.color.color208;
		case 'X':
		case 'x':
			return R.color.color216;
		case 'Y':
		case 'y':
			return R.color.color224;
		case 'Z':
		case 'z':
			return R.color.color232;

		case 'Ä':
		case 'ä':
			return R.color.color8;
		case 'Ö':
		case 'ö':
			return R.color.color128;
		case 'Ü':
		case 'ü':
			return R.color.color192;

		case ' ':
			return android.R.color.white;

		case ',':
			return R.color.color240;
		case '.':
			return R.color.color248;
		case '!':
			return R.color.color256;
		case '-':
			return R.color.color264;
		case '/':
			return R.color.color272;

		case '9':
			return R.color.color280;

		case '8':
			return R.color.color288;
		case '7':
			return R.color.color296;
		case '6':
			return R.color.color304;
		case '5':
			return R.color.color312;
		case '4':
			return R.color.color320;
		case '3':
			return R.color.color328;
		case '2':
			return R.color.color336;
		case '1':
			return R.color.color344;
		case '0':
			return R.color.color352;
		}

		return R.color.grey;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static String getDeviceID(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
			return android.os.Build.SERIAL;
		else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
			return android.os.Build.getSerial();
		else
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Builds a Version from the package's versionName. If the package lookup fails, it falls back
	 * to version "0.0" instead of throwing.
	 */
	public static Version getAppVersion(Context context)
	{
		Version version;

		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = new Version(pInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version = new Version("0.0");
		}

		return version;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static String getLanguage(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
			return context.getResources().getConfiguration().locale.getLanguage();
		else
			return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	/**
	 * Fills a Point with the default display's size in pixels, as reported by Display.getSize.
	 */
	public static Point getScreenSize(Activity act)
	{
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);

		return size;
	}

	/**
	 * Asks for a single location fix and reports it through the given listener, with a progress
	 * dialog shown while it waits. GPS is used whenever it is enabled. If GPS is off, the network
	 * provider is used only when Wi-Fi is connected. If neither condition holds, the location
	 * settings screen opens and no fix is requested.
	 */
	public static void getCoordinates(final LocationListener listener, final BaseActivity ctx)
	{
		final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		final boolean nwEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// without GPS only Wi-Fi is accepted, don't use mobile networks
		if (!gpsEnabled && !nwEnabled || !gpsEnabled && !NetworkUtility.isWifiConnected(ctx))
		{
			// Example: GPS off, network provider on, phone on mobile data only. The condition is
			// true, so the user is sent to the settings screen and the listener is never called.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			try
			{
				ctx.startActivity(intent);
				Toast.makeText(ctx, R.string.gps_disabled, Toast.LENGTH_LONG).show();
			}
			catch (ActivityNotFoundException anfe)
			{
				anfe.printStackTrace();
				DebugUtility.logException(anfe);
			}
		}
		else
		{
			// The same dialog is shared by both wrapper listeners below, and each callback hides
			// it before forwarding, so it closes on both success and error.
			final ProgressDialog dialog = PopupController.getProgressDialog(ctx, R.string.retrieving_coords);
			dialog.show();

			if (gpsEnabled)
			{
				LocationListener listenerGPS = new LocationListener()
				{
					@Override
					public void onLocationChanged(final Location location)
					{
						DebugUtility.log("GPS", "Lat: " + location.getLatitude());
						DebugUtility.log("GPS", "Long: " + location.getLongitude());

						dialog.hide();

						listener.onLocationChanged(location);
					}

					@Override
					public void onError()
					{
						dialog.hide();

						listener.onError();
					}
				};

				// Passing a null looper means the callback is delivered on the calling thread's
				// looper.
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listenerGPS, null);
			}
			else
			{
				LocationListener locationListener = new LocationListener()
				{
					@Override
					public void onLocationChanged(final Location location)
					{
						DebugUtility.log("network", "Lat: " + location.getLatitude());
						DebugUtility.log("network", "Long: " + location.getLongitude());

						dialog.hide();

						listener.onLocationChanged(location);
					}

					@Override
					public void onError()
					{
						dialog.hide();

						listener.onError();
					}
				};

				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
			}
		}
	}

	/**
	 * Takes the name from the current user when individual checklist names are enabled, and from a
	 * new Config otherwise. The provider must return a non-null name, because isEmpty is called on
	 * it. An empty name falls back to a generic label numbered from one: checkList 0 with "List"
	 * gives "List #1".
	 */
	public static String getCheckListAlias(byte checkList, String genericName)
	{
		CheckListNameProvider provider;

		if (Config.useIndividualCheckListNames)
			provider = DataSingleton.get().currentUser;
		else
			provider = new Config();

		String name = provider.getCheckListName(checkList);

		if (name.isEmpty())
			name = genericName + " #" + (checkList + 1);

		return name;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static int getColor(int id, Context ctx)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return ctx.getResources().getColor(id);

		return ctx.getColor(id);
	}

	/**
	 * Returns the first option in Modules.sendMore.options whose resolution matches width and
	 * height exactly, or null if none matches.
	 */
	public static SendOptions getSendOptions(int width, int height)
	{
		SendOptions opts = null;

		for (SendOptions options : Modules.sendMore.options)
			if (options.resolutionWidth == width && options.resolutionHeight == height)
			{
				opts = options;
				break;
			}

		return opts;
	}

	/**
	 * Compares the installer package reported by the package manager with a fixed store package
	 * name, ignoring case. A null installer, for example after a manual install, yields false.
	 */
	public static boolean isStoreApp(Context ctx)
	{
		String installPkg = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
		return installPkg != null && installPkg.equalsIgnoreCase("com.android.vending");
	}

	/**
	 * Compares the fully qualified class name with every running service. Integer.MAX_VALUE asks
	 * for the full list rather than a capped number.
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(android.app.Activity.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().compareTo(service.service.getClassName()) == 0)
				return true;
		}
		return false;
	}

	/**
	 * Shows only the date when the birthday falls exactly on local midnight in the user's time
	 * zone, and otherwise appends the local time after " -- ". The TimeZone offset is in
	 * milliseconds, so it is divided by 1000 to match the seconds used below.
	 */
	public static String getFormattedBirthday(User user, Context ctx)
	{
		TimeZone tz = TimeZone.getTimeZone(user.getTZ_ID());
		Date birth = new Date(user.getBirthday());

		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(ctx.getApplicationContext());
		timeFormat.setTimeZone(tz);

		int offsetToUTC = tz.getOffset(user.getBirthday()) / 1000;

		// date only, if the birthday is at 0:00 local time, otherwise date and time
		if (Math.floorMod(user.getBirthday() / 1000 + offsetToUTC, 86400L) == 0)
			return IO_Util.formatDate(ctx, birth, user.getTZ_ID());
		else
		{
			String text = IO_Util.formatDate(ctx, birth, user.getTZ_ID());
			text += " -- " + timeFormat.format(birth);

			return text;
		}
	}

	/**
	 * Linear search that returns the first result whose group equals the given group, or null. The
	 * group argument must not be null.
	 */
	public static Result getResultByGroup(Result[] results, String group)
	{
		for (Result res : results)
			if (group.compareTo(res.getGroup()) == 0)
				return res;

		return null;
	}

	/**
	 * Reverses in place by swapping mirrored pairs up to the midpoint, so an odd-length array
	 * keeps its middle element. For example, {1,2,3} becomes {3,2,1}.
	 */
	public static void reverse(int[] input)
	{
		for (int i = 0; i < (input.length / 2); i++)
		{
			int temp = input[i];

			input[i] = input[input.length - i - 1];
			input[input.length - i - 1] = temp;
		}
	}

	public static void reverse(byte[] input)
	{
		for (int i = 0; i < (input.length / 2); i++)
		{
			byte temp = input[i];

			input[i] = input[input.length - i - 1];
			input[input.length - i - 1] = temp;
		}
	}

	/**
	 * True if any result in the list has the given item id.
	 */
	public static boolean arrayListContains(ArrayList<Result> input, int needle)
	{
		for (int i = 0; i < input.size(); i++)
			if (input.get(i).getItemID() == needle)
				return true;

		return false;
	}

	/**
	 * Uses compareTo for string equality, so the needle must not be null.
	 */
	public static boolean arrayListContains(ArrayList<String> input, String needle)
	{
		for (int i = 0; i < input.size(); i++)
			if (input.get(i).compareTo(needle) == 0)
				return true;

		return false;
	}

	public static boolean arrayContains(byte needle, byte[] from)
	{
		for (int i = 0; i < from.length; i++)
			if (from[i] == needle)
				return true;

		return false;
	}

	public static boolean arrayContains(int needle, int[] from)
	{
		for (int i = 0; i < from.length; i++)
			if (from[i] == needle)
				return true;

		return false;
	}

	/**
	 * Null-aware search: a null needle matches the first null slot, and anything else is compared
	 * with equals. Returns -1 when nothing matches.
	 */
	public static <T> int indexOf(T needle, T[] from)
	{
		for (int i = 0; i < from.length; i++)
			if (needle == null ? from[i] == null : needle.equals(from[i]))
				return i;

		return -1;
	}

	/**
	 * Uses the explicit "v" field when it is positive. optInt returns 0 when the field is missing,
	 * so older logs fall through to inference from "res". A first element that is a String marks
	 * version 1. A missing array, an empty array or a non-string first element gives version 3.
	 */
	public static byte getLogEntryVersion(JSONObject obj)
	{
		byte logVersion = (byte) obj.optInt("v");

		if (logVersion <= 0) // old logs without version set
		{
			JSONArray res = obj.optJSONArray("res");

			if (res == null)
				logVersion = 3;
			else if (res.length() == 0)
				logVersion = 3;
			else
			{
				Object item = res.opt(0);

				if (item instanceof String)
					logVersion = 1;
				else
					logVersion = 3;
			}
		}

		return logVersion;
	}

	/**
	 * Returns false if any id in testDbIDs appears among the database ids of a test logged within
	 * the last four hours, and true otherwise. A null or empty log, an empty log array, or a JSON
	 * error all give true.
	 */
	public static boolean checkTestOK(int[] testDbIDs, String lastLogString)
	{
		if (lastLogString != null && !lastLogString.isEmpty())
		{
			JSONArray lastLog;

			Pattern patternComma = Pattern.compile(",");

			try
			{
				// A string not starting with "[" is the compact format decoded by IO_Util. A JSON
				// array string is the extended format, in which each visit holds a "tests" array.
				if (!lastLogString.startsWith("["))
				{
					lastLog = IO_Util.decodeLog(lastLogString);

					if (lastLog.length() == 0)
						return true;

					Date currentDateTime = new Date();
					Date logDateTime;

					// starting from last log entry
					for (int i = lastLog.length() - 1; i >= 0; i--)
					{
						long time = lastLog.getJSONObject(i).getLong("time");
						// Log times are stored in seconds and converted to milliseconds here to
						// compare with the current time.
						logDateTime = new Date(time * 1000);

						long diff = currentDateTime.getTime() - logDateTime.getTime();

						// only tests within the last 4 hours count
						if (diff < 1000L * 60 * 60 * 4)
						{
							String usedDBs = lastLog.getJSONObject(i).getString("db_IDs");
							String[] usedDBarray = patternComma.split(usedDBs);

							// Ids are compared as strings. Example: testDbIDs {3,7} and an entry
							// one hour old with db_IDs "2,7" gives "7" equals "7", so the method
							// returns false.
							for (byte db = 0; db < usedDBarray.length; db++) // iterate over databases used in tests
								for (byte dbToCheck = 0; dbToCheck < testDbIDs.length; dbToCheck++)
									if ((testDbIDs[dbToCheck] + "").equals(usedDBarray[db]))
										return false;
						}
						else
							break;
					}
				}
				else // extended log with multiple tests
				{
					lastLog = new JSONArray(lastLogString);

					if (lastLog.length() == 0)
						return true;

					Date currentDateTime = new Date();
					Date logDateTime;

					// starting from last log entry
					for (int c = lastLog.length() - 1; c >= 0; c--)
					{
						JSONArray tests = lastLog.getJSONObject(c).getJSONArray("tests");

						for (int i = tests.length() - 1; i >= 0; i--)
						{
							long time = tests.getJSONObject(i).getLong("time");
							logDateTime = new Date(time * 1000);

							long diff = currentDateTime.getTime() - logDateTime.getTime();

							DebugUtility.log(currentDateTime.getTime() + "-" + logDateTime.getTime() + "=" + diff);

							// only tests within the last 4 hours count
							if (diff < 1000L * 60 * 60 * 4)
							{
								DebugUtility.log(tests.getJSONObject(i).getString("db_IDs"));
								String usedDBs = tests.getJSONObject(i).getString("db_IDs");
								String[] usedDBarray = patternComma.split(usedDBs);

								for (byte db = 0; db < usedDBarray.length; db++) // iterate over databases used in tests
									for (byte dbToCheck = 0; dbToCheck < testDbIDs.length; dbToCheck++)
										if ((testDbIDs[dbToCheck] + "").equals(usedDBarray[db]))
											return false;
							}
							else
							{
								// Setting c to -1 makes the outer loop's c-- leave it below zero,
								// so the break also ends the scan over visits.
								c = -1; // older visits are skipped as well
								break;
							}
						}
					}

				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				DebugUtility.logException(e);
			}
		}

		return true;
	}

	public static boolean checkTestOK(DB[] availableDBs, TestType testType, String lastLogString)
	{
		if (lastLogString != null && !lastLogString.isEmpty())
		{
			int[] testDbIDs;

			// Builds the list of database ids for this test type from the available databases,
			// then uses the string-based overload. An empty log skips that work and returns true.
			testDbIDs = IO_Util.generateDB_IDList(availableDBs, testType, (short) -1);

			return checkTestOK(testDbIDs, lastLogString);
		}
		else
			return true;
	}

	/**
	 * Counts the databases whose isSelected() is true; returns 0 for an empty array.
	 */
	public static short countSelectedDBs(DB[] availableDBs)
	{
		short selected = 0;

		for (DB db : availableDBs)
			if (db.isSelected())
				selected++;

		return selected;
	}

	/**
	 * True only if every id resolves to a database and each one is buyable. An unknown id makes it
	 * false, and an empty array makes it true.
	 */
	public static boolean areDBsBuyable(int[] dbIDs)
	{
		boolean buyable = true;

		for (int ID : dbIDs)
		{
			DB db = DataSingleton.get().getDBbyID(ID);

			if (db == null || !db.isBuyable())
			{
				buyable = false;
				break;
			}
		}

		return buyable;
	}

	/**
	 * True if at least one id resolves to a buyable database. An empty array makes it false.
	 */
	public static boolean isDBBuyable(int[] dbIDs)
	{
		boolean buyable = false;

		for (int ID : dbIDs)
		{
			DB db = DataSingleton.get().getDBbyID(ID);

			if (db != null && db.isBuyable())
			{
				buyable = true;
				break;
			}
		}

		return buyable;
	}

	/**
	 * Without per-day visits, the entry is usable if it is less than two hours old (7,200,000 ms).
	 * With per-day visits, it is usable if it falls on the same calendar day, month and year in
	 * the device's default time zone.
	 */
	public static boolean isLastEntryUsable(ExtendedLogEntry lastEntry)
	{
		if (!Config.saveVisitPerDay)
		{
			// entries of the last 2 hours are usable
			return lastEntry.getDate() > (new Date()).getTime() - (1000 * 60 * 60 * 2);
		}
		else
		{
			Calendar nowCal = Calendar.getInstance();
			Calendar lastCal = Calendar.getInstance();
			lastCal.setTime(new Date(lastEntry.getDate()));

			byte dayLast = (byte) lastCal.get(Calendar.DAY_OF_MONTH);
			byte dayNow = (byte) nowCal.get(Calendar.DAY_OF_MONTH);

			byte monthLast = (byte) lastCal.get(Calendar.MONTH);
			byte monthNow = (byte) nowCal.get(Calendar.MONTH);

			short yearLast = (short) lastCal.get(Calendar.YEAR);
			short yearNow = (short) nowCal.get(Calendar.YEAR);

			// check only day, if the entry is the same day
			return dayNow == dayLast && monthLast == monthNow && yearLast == yearNow;
		}
	}

	/**
	 * Maps each RepetitionJob state constant to a localised label. An unknown state is logged as
	 * an error and returned as its number in text, so state 9 gives "9".
	 */
	public static String getLabelForJobState(Context ctx, byte state)
	{
		String label;

		switch (state)
		{
		case RepetitionJob.JOB_PENDING:
			label = ctx.getString(R.string.pending);
			break;

		case RepetitionJob.JOB_DONE:
			label = ctx.getString(R.string.job_done);
			break;

		case RepetitionJob.JOB_CANCELLED:
			label = ctx.getString(R.string.cancelled);
			break;

		case RepetitionJob.JOB_SKIPPED:
			label = ctx.getString(R.string.skipped);
			break;

		case RepetitionJob.JOB_ABORTED:
			label = ctx.getString(R.string.aborted);
			break;

		case RepetitionJob.JOB_STARTED:
			label = ctx.getString(R.string.started);
			break;

		default:
			DebugUtility.logError("Invalid enum value", "job state: " + state);
			label = state + "";
		}

		return label;
	}

	public static JSONArray removeJSONItem(JSONArray array, int key)
	{
		array.remove(key);
		return array;
	}

	/**
	 * Example: {1,2,3} with ", " gives "1, 2, 3". An empty array gives an empty string.
	 */
	public static String join(int[] arr, String separator)
	{
		String res;

		if (arr.length == 0)
			res = "";
		else
		{
			res = arr[0] + "";

			for (short i = 1; i < arr.length; i++)
			{
				res += separator + arr[i];
			}
		}

		return res;
	}

	/**
	 * Calls toString on every element, so no element may be null.
	 */
	public static String join(Object[] arr, String separator)
	{
		String res;

		if (arr.length == 0)
			res = "";
		else
		{
			res = arr[0].toString();

			for (short i = 1; i < arr.length; i++)
			{
				res += separator + arr[i].toString();
			}
		}

		return res;
	}

	/**
	 * The separator is a regular expression, because String.split is used. Example: "4,5,6" with
	 * "," gives {4,5,6}. An empty input splits into one empty piece, and parseInt then throws
	 * NumberFormatException.
	 */
	public static int[] parseList(String list, String separator) throws NumberFormatException
	{
		int[] data;
		String[] pieces = list.split(separator);

		data = new int[pieces.length];

		for (short piece = 0; piece < data.length; piece++)
			data[piece] = Integer.parseInt(pieces[piece]);

		return data;
	}


	/**
	 * Validates the form in a fixed order and stops at the first failure, showing a toast and
	 * returning false: user type, first name, e-mail, birth date format, birth time format, time
	 * without a date, date without a time zone, and last name. Returns true only when every check
	 * passes.
	 */
	public static boolean checkUserProperties(final Activity ctx, final Runnable isAnimalCallback, EditText et_first, EditText et_last, EditText et_email, EditText et_birth, EditText et_time, Spinner TZone, RadioGroup rgUserType)
	{
		// check, if a user type was selected
		if (rgUserType.getCheckedRadioButtonId() == -1 && Features.supportsUserTypes())
		{
			Toast.makeText(ctx, R.string.please_select_type, Toast.LENGTH_SHORT).show();
			return false;
		}

		final User.Type type = SelectUserActivity.getUserTypeFromForm(rgUserType);

		if (et_first.getText().toString().trim().isEmpty()) // check, if a first name was defined
		{
			// ask humans for a first name, all others for a name
			if (type == User.Type.HUMAN)
				Toast.makeText(ctx, R.string.please_enter_firstname, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(ctx, R.string.please_enter_name, Toast.LENGTH_SHORT).show();

			return false;
		}

		if (!et_email.getText().toString().trim().isEmpty())
		{
			if (!android.util.Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString().trim().toLowerCase(Locale.getDefault())).matches())
			{
				Toast.makeText(ctx, R.string.please_enter_valid_email, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// Accepts one to four digits, a dot, slash or hyphen, one or two digits, another
		// separator, then one to four digits. Both "1990-05-12" and "12.5.1990" pass.
		if (!et_birth.getText().toString().trim().isEmpty() && !et_birth.getText().toString().trim().matches("^\\d{1,4}(\\.|/|-)\\d{1,2}(\\.|/|-)\\d{1,4}$"))
		{
			Toast.makeText(ctx, R.string.please_enter_valid_birthday, Toast.LENGTH_SHORT).show();
			return false;
		}

		final String time = et_time.getText().toString();

		// hours 24 to 29 are rejected as well
		if (!time.isEmpty() && (!time.matches("^[0-2]?[0-9]:[0-5][0-9]$") || time.matches("^2[4-9].*")))
		{
			Toast.makeText(ctx, R.string.please_enter_valid_birthtime, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (et_birth.getText().toString().isEmpty() && !time.isEmpty())
		{
			Toast.makeText(ctx, R.string.error_birthtime, Toast.LENGTH_LONG).show();
			return false;
		}

		// Position 0 of the time-zone spinner counts as no selection.
		if (!et_birth.getText().toString().isEmpty() && TZone.getSelectedItemPosition() == 0)
		{
			Toast.makeText(ctx, R.string.please_select_tz, Toast.LENGTH_LONG).show();
			return false;
		}

		if (et_last.getText().toString().trim().isEmpty())
		{
			// An animal without a last name, where that is allowed, gets a confirmation dialog
			// instead of a toast. The method still returns false, and confirming runs
			// isAnimalCallback on the UI thread so the caller can continue. A missing last name
			// for any type other than human or animal passes.
			if (Features.isLastNameOptional() && type == User.Type.ANIMAL)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						ctx.runOnUiThread(isAnimalCallback);
					}
				}).setNegativeButton(R.string.cancel, null)
						.setTitle(R.string.warning)
						.setMessage(R.string.no_lastname).show();

				return false;
			}
			else if (type == User.Type.HUMAN)
			{
				Toast.makeText(ctx, R.string.please_enter_lastname, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}
}
