/*
 * Shows the current user's stored test log one entry at a time. The user can step through entries,
 * delete one or all of them, mark results for the PDF, buy a result, and copy single results into
 * a check list. onCreate reads the log file: a simple log, or, when the text starts with "[", an
 * extended log of visits whose tests are flattened into json with a parallel map back to their
 * visit and test positions. loadData renders the entry at index through generateList and
 * loadImages; the "+" buttons start a network request whose answer reaches onFinishedRequest and
 * then addToList. Edits change the JSON objects in memory and saveLog writes them back to the same
 * file, after which deletions recreate the activity so everything is read again.
 */
package com.belrinex.BioRes.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.ResultListAdapter;
import com.belrinex.BioRes.interfaces.LogSaver;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.LogResult;
import com.belrinex.BioRes.model.Percentage;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.AltImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogviewActivity extends AJAX_Activity implements View.OnClickListener, DialogInterface.OnClickListener, LogSaver
{
	private TextView time;
	private TextView dbs;
	private TextView text;
	private LinearLayout thumbnails;
	private GridLayout grid;
	private Button next;
	private Button prev;
	private Button next2;
	private Button prev2;
	private Button buyResult;
	/**
	 * Flat list of log entries that index points into; in an extended log it holds the same test
	 * objects as extendedJSON, so edits through either one reach the saved file.
	 */
	private JSONArray json=null;
	/**
	 * Position of the shown entry in json; it starts at the last entry, the prev buttons raise it
	 * and the next buttons lower it.
	 */
	private int index=0;
	/**
	 * Value of the entry's "ID" key, 0 when absent; it is sent to the purchase page and must be
	 * above 0 for buyResult to show.
	 */
	private long testID=0;
	/**
	 * Visit array as read from an extended log; it stays null for a simple log.
	 */
	private JSONArray extendedJSON = null;
	/**
	 * One element per entry of json, in the same order; only filled for an extended log and not
	 * updated when an entry is removed, which is why deletions recreate the activity.
	 */
	private ArrayList<mapping> map = new ArrayList<mapping>();
	/**
	 * Result picked by a "+" button, kept until its detail request finishes in onFinishedRequest.
	 */
	private LogResult resultToAdd = null;
	/**
	 * True unless the file text starts with "[".
	 */
	private boolean isSimpleLog = true;
	
	/**
	 * Position of one flattened test: visit is its index in extendedJSON, test its index in that
	 * visit's "tests" array.
	 */
	class mapping
	{
		short visit;
		byte test;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logview);
		
		thumbnails=(LinearLayout)findViewById(R.id.thumbnails);
		((TextView)findViewById(R.id.tv_name)).setText(DataSingleton.get().currentUser.getFirstname()+" "+DataSingleton.get().currentUser.getLastname());
	    String data = null;
		try
		{
			// A null result shows no_data_yet here and the activity closes below without a second
			// message; an empty string shows error_no_data instead. An IOException leaves data
			// null, so it also closes.
			data = FS_Utility.fileGetContentExternal(IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID()), getApplicationContext());
		    if (data == null) Toast.makeText(getApplicationContext(), R.string.no_data_yet, Toast.LENGTH_LONG).show();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(ioe);
		}
		DebugUtility.log(data);
		
		if (data == null || data.isEmpty())
		{
			if (data != null && data.isEmpty()) Toast.makeText(getApplicationContext(), R.string.error_no_data, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// An extended log is a JSON array of visits, while a simple log is written without outer
		// brackets (see saveLog), so the first character tells them apart.
		isSimpleLog = !data.startsWith("[");
		findViewById(R.id.btn_deleteLog).setOnClickListener(this);
		findViewById(R.id.btn_deleteLog2).setOnClickListener(this);
		try
		{
			if (isSimpleLog)
			{
				this.json = IO_Util.decodeLog(data);
			}
			else
			{
				this.extendedJSON = new JSONArray(data);
			}
			
			this.time = (TextView)findViewById(R.id.tv_datetime);
			this.text = (TextView)findViewById(R.id.tv_extratext);
			this.dbs = (TextView)findViewById(R.id.tv_DBs);
			this.grid = (GridLayout) findViewById(R.id.gl_results);
		}
		catch (JSONException e)
		{
			Toast.makeText(getApplicationContext(), R.string.log_data_flawed, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			DebugUtility.logException(e);
			finish();
			return;
		}
		
		if (!Features.hasUserSelection())
		{
			findViewById(R.id.tv_personHead).setVisibility(View.GONE);
			findViewById(R.id.tv_extratextHead).setVisibility(View.GONE);
			findViewById(R.id.tv_DBsHead).setVisibility(View.GONE);
			dbs.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		}

		buyResult = (Button) findViewById(R.id.btn_buyResult);
		buyResult.setOnClickListener(this);

		// Flattens the visits into json: e.g. two visits with 2 and 1 tests give three entries
		// mapped to (0,0), (0,1) and (1,0).
		if (!isSimpleLog)
		{
			json = new JSONArray();
			for (short i=0;i<extendedJSON.length();i++)
			{
				JSONArray tests = extendedJSON.optJSONObject(i).optJSONArray("tests");
				for (byte j=0;j<tests.length();j++)
				{
					json.put(tests.optJSONObject(j));
					mapping entry = new mapping();
					entry.test = j;
					entry.visit = i;
					this.map.add(entry);
				}
			}
		}
		
		// Either format can end up with no entries, e.g. after all entries were deleted, which
		// closes the activity.
		if (json.length()==0)
		{
			Toast.makeText(getApplicationContext(), R.string.error_no_data, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	
		findViewById(R.id.tb_pdf).setVisibility(View.GONE);
		
		index=json.length()-1;
		next=(Button)findViewById(R.id.btn_next);
		prev=(Button)findViewById(R.id.btn_prev);
		next2=(Button)findViewById(R.id.btn_next2);
		prev2=(Button)findViewById(R.id.btn_prev2);
		// With a single entry no navigation listeners are set; loadData hides all four buttons in
		// that case anyway, since index is both 0 and the last position.
		if (json.length()>1)
		{
			next.setVisibility(View.VISIBLE);
			next.setOnClickListener(this);
			prev.setOnClickListener(this);
			next2.setOnClickListener(this);
			prev2.setOnClickListener(this);
		}

		loadData();
	}

	/**
	 * Fills grid with one row per result in json. Version 1 entries are plain strings in two
	 * columns; versions 2 and 3 are result objects laid out as an optional PDF toggle, a "+"
	 * button, the text and an optional bar or dots; other versions leave the grid empty. buttons,
	 * when given, collects the PDF toggles, and togglesActive sets whether they can be used. act
	 * must also be a View.OnClickListener, as the "+" buttons are cast to it.
	 */
	@SuppressLint("InflateParams")
	static void generateList(final JSONArray json, final byte version, final GridLayout grid, final BaseActivity act, final LogSaver saver, ArrayList<ToggleButton> buttons, boolean togglesActive) throws JSONException
	{
		grid.removeAllViews();
		if (buttons != null) buttons.clear();
		if (version == 1) 
		{
			grid.setColumnCount(2);
			for (short i=0;i<json.length();i++)
			{
				TextView tv1 = new TextView(act);
				tv1.setText(json.getString(i));
	
				// Row i takes cells i*2 and i*2+1; the empty View fills the second column.
				grid.addView(tv1, i*2);
				grid.addView(new View(act), i*2+1);
			}
		}
		else if (version == 2 || version == 3)
		{
			// Column count: e.g. with the extended log and the graph both enabled, c is 4 and row
			// i uses cells 4i to 4i+3.
			byte c = 2;
			if (Features.hasExtendedLog())
			{
				c+=1;
			}
			final boolean showGraph = Features.hasPercentageSettings() && (Config.perc == Percentage.GRAPH || Config.perc == Percentage.BOTH);
			if (showGraph || Features.showPercentageDots()) 
			{
				c+=1;
			}
			
			grid.setColumnCount(c);
			final int[] specialTestDBs = new int[]{0, 8885, 52785, 78986};
			// The DB of the first result decides the layout of the whole list: if it is one of the
			// listed IDs, every result is shown as plain text in one column, without buttons.
			final boolean isSpecialTest = json.length() > 0 && DataUtility.arrayContains(new LogResult(json.getJSONObject(0), version).getDB_ID(), specialTestDBs);
			
			if (isSpecialTest)
			{
				grid.setColumnCount(1);
				for (short i=0;i<json.length();i++)
				{
					LogResult res = new LogResult(json.getJSONObject(i), version);
		
					TextView tv1 = new TextView(act);
					tv1.setText(getTextForResult(res));
					
					grid.addView(tv1, -1);
				}
			}
			else
			{
				for (short i=0;i<json.length();i++)
				{
					final JSONObject resJSON = json.getJSONObject(i);
					final LogResult res = new LogResult(resJSON, version);
		
					final TextView tv1 = new TextView(act);
					tv1.setText(getTextForResult(res));
					
					final Button btn = new Button(act);
					btn.setId((i+1)*-1);//Negative ids are used!
					btn.setText("+");
					btn.setOnClickListener((android.view.View.OnClickListener)act);
	
					ToggleButton tbPDF = null;
					if (Features.hasExtendedLog())
					{
						tbPDF = new ToggleButton(act);
						tbPDF.setTextOn("PDF");
						tbPDF.setTextOff("PDF");
						// A result counts as excluded from the PDF when its object has an "ex"
						// key; the toggle shows the opposite.
						tbPDF.setChecked(!res.isExcluded());
						if (buttons != null) buttons.add(tbPDF);
						tbPDF.setEnabled(togglesActive);
						tbPDF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean toggle)
							{
								// Changes the result object in place, so the key reaches the file
								// when the saver writes the log; in this activity the saver is the
								// activity itself and triggerSave calls saveLog.
								if (toggle)
								{
									resJSON.remove("ex");
								}
								else
								{
									try
									{
										resJSON.put("ex", 1);
									} catch (JSONException e)
									{
										e.printStackTrace();
									}
								}
								
								saver.triggerSave();
							}
						});
					}
					
					// offset counts the cells already placed in this row, so with a toggle the
					// button goes to i*c+1 and the text to i*c+2.
					byte offset = 0;
					if (tbPDF != null)
					{
						grid.addView(tbPDF, i*c + offset++);
					}
					grid.addView(btn, i*c + offset++);
	
					View dots = null, bar = null;
					if (showGraph)
					{
						grid.addView(tv1, i*c + offset++);
						
						bar = new View(act);
						grid.addView(bar, i*c + offset++);
		
						// The view only has GridLayout layout params once it has been added, so
						// the bar height and gravity are set after addView.
						GridLayout.LayoutParams paramsBar = ((GridLayout.LayoutParams)bar.getLayoutParams());
						paramsBar.height = act.getResources().getDimensionPixelSize(R.dimen.percentageBarHeight);
						paramsBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

						final DB db = DataSingleton.get().getDBbyID(res.getDB_ID());
						ResultListAdapter.inflatePercentageBar(db, bar, res.getPercent(), res.getIntensity(), act);
					}
					else if (Features.showPercentageDots())
					{
						grid.addView(tv1, i*c + offset++);
						
						dots = LayoutInflater.from(act).inflate(R.layout.layout_dots, null);
						grid.addView(dots, i*c + offset++);
		
		
						ResultListAdapter.DotHolder holder = new ResultListAdapter.DotHolder();
						holder.dot1 = (TextView)dots.findViewById(R.id.tv_dot1);
						holder.dot2 = (TextView)dots.findViewById(R.id.tv_dot2);
						holder.dot3 = (TextView)dots.findViewById(R.id.tv_dot3);
						holder.dot4 = (TextView)dots.findViewById(R.id.tv_dot4);
						holder.dot5 = (TextView)dots.findViewById(R.id.tv_dot5);
						final DB db = DataSingleton.get().getDBbyID(res.getDB_ID());
		
						ResultListAdapter.inflateDots(db, res.getPercent(), res.getIntensity(), dots, holder);
					}
					else
					{
						grid.addView(tv1, i*c + offset++);
					}
					// Final copies for the runnable below, which runs later and needs these views.
					final View dotsView = dots;
					final View barView = bar;
					final ToggleButton pdfToggle = tbPDF;
					
					final GridLayout.LayoutParams paramsBtn = ((GridLayout.LayoutParams)btn.getLayoutParams());
					final GridLayout.LayoutParams paramsTv = ((GridLayout.LayoutParams)tv1.getLayoutParams());
					paramsBtn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					paramsTv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					
					// Limit the text width to the space left over by the other cells of the row
					tv1.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Posting makes this run after layout, when widths are known. E.g.
							// grid 1080 px, bar 300, toggle 150, button 120 and font scale 1.0
							// leave 1080-300-150-120-20 = 490 px for the text.
							int maxSize = grid.getWidth();
							DebugUtility.log("grid", maxSize+"");
							if (dotsView != null)
							{
								maxSize-=dotsView.getWidth();
								DebugUtility.log("grid w/o dots", maxSize+"");
							}
							else if (barView != null)
							{
								maxSize-=barView.getWidth();
								DebugUtility.log("grid w/o bar", maxSize+"");
							}
							if (pdfToggle != null)
							{
								maxSize-=pdfToggle.getWidth();
							}
							maxSize = maxSize-btn.getWidth();
							DebugUtility.log("grid w/o btn", maxSize+"");
							maxSize = (int)(maxSize - 20*act.getResources().getConfiguration().fontScale);
							tv1.setMaxWidth(maxSize);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Builds "title subtitle", then " | potenz" if set, then the percent with two decimals or else
	 * the whole-number intensity, but only when percentage settings exist and show numbers. E.g.
	 * title "A", subtitle "B", no potency and percent 7.5 give "A B | 7.50%" in an English locale.
	 */
	private static String getTextForResult(final LogResult res)
	{
		String text = res.getTitle()+" "+res.getSubtitle()+(res.getPotenz().isEmpty() ? "" : " | "+res.getPotenz());
		final boolean showPercentOrValue = (Config.perc == Percentage.BOTH || Config.perc == Percentage.NUMBER) && Features.hasPercentageSettings();
		if (res.hasPercent() && showPercentOrValue)
		{
			text += " | "+String.format("%.2f", res.getPercent())+"%";
		}
		else if (res.hasIntensity() && showPercentOrValue)
		{
			text += " | "+res.getIntensity().intValue();
		}
		return text;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_prev:
			case R.id.btn_prev2:
			{
				// The prev buttons lead to higher indexes and the next buttons to lower ones;
				// loadData hides whichever button would leave 0..length-1.
				index++;
				loadData();
				break;
			}
			case R.id.btn_next:
			case R.id.btn_next2:
			{
				index--;
				loadData();
				break;
			}
			case R.id.btn_buyResult:
			{
				// The purchase page gets this button's ID as its task and the shown entry's
				// testID.
				Intent i=new Intent(getApplicationContext(), WebViewActivity.class);
				i.putExtra("task", v.getId());
				i.putExtra("ID", testID);
				startActivity(i);
				break;
			}
			case R.id.btn_deleteLog:
			case R.id.btn_deleteLog2:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.delete_what);
				// The message lists both choices: the positive button "2" deletes all entries and
				// the neutral "1" only the shown one, handled in onClick(DialogInterface, int).
				builder.setMessage(getString(R.string.this_entry)+System.getProperty("line.separator")+getString(R.string.all_entries));
				
				builder.setPositiveButton("2", this);
				builder.setNeutralButton("1", this);
				builder.setNegativeButton(R.string.cancel, this);
	
				builder.show();
				break;
			}
			default:
			{
				//Negative IDs, i.e. negative item-indexes are used for the result-list!
				if (v.getId()<0)
				{
					// E.g. a "+" button with ID -3 belongs to the result at position 2 of the
					// shown entry's "res" array.
					final int itemIndex = (v.getId()*-1)-1;//Negative IDs are used!
	
					try 
					{
						// The entry's own version decides how the result object is read, matching
						// what generateList used to build the row.
						resultToAdd = new LogResult(json.getJSONObject(index).getJSONArray("res").getJSONObject(itemIndex), DataUtility.getLogEntryVersion(json.getJSONObject(index)));
						getCurrentDetails(this, resultToAdd);
					} catch (JSONException e) {}
				}
				else
				{
					DebugUtility.logError("Unbekannte ID!");
				}
				break;
			}
		}
	}
	
	/**
	 * Shows the entry at index: navigation buttons, date, text and DB names, result list, buy
	 * button and images. Any missing required key shows log_data_flawed and closes the activity.
	 */
	private void loadData()
	{
		next.setVisibility(View.VISIBLE);
		next2.setVisibility(View.VISIBLE);
		prev.setVisibility(View.VISIBLE);
		prev2.setVisibility(View.VISIBLE);
		if(index==0)
		{
			next.setVisibility(View.GONE);
			next2.setVisibility(View.GONE);
		}
		if(index==json.length()-1)
		{
			prev.setVisibility(View.GONE);
			prev2.setVisibility(View.GONE);
		}
		try
		{
			JSONObject test = json.getJSONObject(index);
			// "time" holds seconds, while Date expects milliseconds.
			Date time = new Date(test.getLong("time")*1000);
			String readTime = IO_Util.formatDateTime(this, time, TimeZone.getDefault().getID());
			this.time.setText(readTime);

			if (!Features.hasNoExtraText()) text.setText(test.getString("text"));
			if (Features.logTestDBs())
			{
				dbs.setText(test.getString("DBs"));
			}
			JSONArray results = test.optJSONArray("res");
			int db_id = 0;
			// db_IDs holds one ID or a comma-separated list; only a single ID is parsed here, and
			// a list leaves db_id at 0.
			if (!test.getString("db_IDs").contains(","))
			{
				db_id = test.getInt("db_IDs");
			}
			
			// Light tests are recognised by the single DB ID or by the DB names shown in dbs;
			// their results are not listed.
			final boolean isLightTest = db_id == 8885 || dbs.getText().toString().equalsIgnoreCase("LICHTTHERAPIE") || dbs.getText().toString().equalsIgnoreCase("FARBTHERAPIE");
			if (results != null && !isLightTest)
			{
				final byte logVersion = DataUtility.getLogEntryVersion(test);
				// No toggle list is kept and the toggles are active, so each change is written at
				// once through triggerSave.
				generateList(results, logVersion, grid, this, this, null, true);
				findViewById(R.id.tv_resultsHead).setVisibility(View.VISIBLE);
				grid.setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.tv_resultsHead).setVisibility(View.GONE);
				grid.setVisibility(View.GONE);
			}
			
			testID = test.optLong("ID", 0);
			final int[] dbIDs = DataUtility.parseList(test.getString("db_IDs"), ",");
			// E.g. db_IDs "3,7" is parsed into {3, 7} for the buyable check.
			if (testID > 0 && DataUtility.areDBsBuyable(dbIDs))
			{
				buyResult.setVisibility(View.VISIBLE);
			}
			else
			{
				buyResult.setVisibility(View.GONE);
			}
			loadImages();
		}
		catch (JSONException e)
		{
			Toast.makeText(getApplicationContext(), R.string.log_data_flawed, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			DebugUtility.logException(e);
			finish();
		}
	}
	
	/**
	 * Starts network task 10 with the DB ID and item ID as strings and shows a progress dialog;
	 * the answer for task 10 is handled in onFinishedRequest, which passes it to addToList.
	 */
	static void getCurrentDetails(AJAX_Activity parent, LogResult res)
	{
        new NetworkUtility((byte) 10).setDialog(PopupController.getProgressDialog(parent)).execute(res.getDB_ID()+"", res.getItemID()+"");
	}
	
	/**
	 * Does nothing unless success is true. When the fetched title differs from the logged one, a
	 * non-cancelable question comes first, and "yes" calls this again with force set. The user
	 * then picks a check list; the fetched result gets the logged potency, the test time and the
	 * logged percent (null if none), and is added unless that list already holds the item.
	 */
	static void addToList(boolean success, final BaseActivity act, final LogResult res, final Result result, final Date testTime, boolean force)
	{
		if (success)
        {
			if (!force && res.getTitle().compareTo(result.getTitle()) != 0)
			{
				AlertDialog.Builder sure = new AlertDialog.Builder(act);
				sure.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						addToList(true, act, res, result, testTime, true);
					}
				}).setNegativeButton(R.string.no, null).setCancelable(false).setMessage(R.string.entry_changed).show();
			}
			else
			{
				PopupController.showCheckListsDialog(act, new OnCheckListSelectedListener()
				{
					@Override
					public void onListSelected(byte listID)
					{
	            		if (!DataSingleton.get().checkListContains(result.getItemID(), listID))
	            		{
	        				result.setPotenz(res.getPotenz()); 
	        				result.setTestTime(testTime); 
	        				result.setPercent(res.hasPercent() ? res.getPercent() : null);
	
	        				DataSingleton.get().addResult(result, listID);
	        				
	        				Toast.makeText(act.getApplicationContext(), "1 "+act.getString(R.string.entries_remembered), Toast.LENGTH_SHORT).show();
	            		}
	            		else
	            		{
	        				Toast.makeText(act.getApplicationContext(), "1 "+act.getString(R.string.entries_already_remembered), Toast.LENGTH_SHORT).show();
	            		}
					}
				});
			}
        }
	}
	
	/**
	 * "img" may be absent or null (no images), one path string, or an array of paths. Thumbnail
	 * views are reused: missing ones are added, and extra ones are hidden and cleared, so moving
	 * from an entry with three images to one with a single image hides two.
	 */
	private void loadImages() throws JSONException
	{
        String[] paths = new String[0];	
		if (json.getJSONObject(index).isNull("img"))
		{
			paths = new String[0];
		}
		else if (json.getJSONObject(index).get("img") instanceof String)
		{
			paths = new String[1];
			paths[0]=json.getJSONObject(index).getString("img");
		}
		else
		{
			JSONArray arr = json.getJSONObject(index).getJSONArray("img");
			paths = new String[arr.length()];
			for (byte i=0;i<arr.length();i++)
			{
				paths[i] = arr.getString(i);
			}
		}
		
		while (thumbnails.getChildCount() < paths.length)
		{
			AltImageView img = new AltImageView(this);
			thumbnails.addView(img);
			img.setText(getString(R.string.no_image));
		}
		for (byte i=(byte)paths.length;i < thumbnails.getChildCount();i++) 
		{
			AltImageView im = ((AltImageView)thumbnails.getChildAt(i));
			im.setVisibility(View.GONE);
			im.setImageBitmap(null);
		}
		for (byte i=0;i<paths.length;i++)
		{
        	File imgFile; 
        	final AltImageView myImage = ((AltImageView)thumbnails.getChildAt(i));
        	
        	// Paths starting with "/" are absolute; the others are relative to the app's external
        	// directory.
        	if (paths[i].startsWith("/"))
        	{
        		imgFile = new  File(paths[i]);
        	}
        	else
        	{
        		imgFile = new File(FS_Utility.getExternalDir(this).getAbsoluteFile()+"/"+paths[i]);
        	}

        	myImage.setVisibility(View.VISIBLE);
        	
        	if(imgFile.exists())
     	    { 
     	        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
     	        // decodeFile returns null for a file it cannot read as an image, which is shown as
     	        // damaged rather than missing.
     	        if (myBitmap == null) {
     	        	myImage.setImageBitmap(null);
     	        	myImage.setText(getString(R.string.pic_damaged));
     	        }
     	        else{
     	        	myImage.setImageBitmap(myBitmap);
     	        }
     	     } 
        	else
             {
        		myImage.setImageBitmap(null);
        		myImage.setText(getString(R.string.no_image));
             }
		}
	}
	
	
    private boolean saveLog()
    {
		// success turns false only on IOException; a write that filePutContentExternal reports as
		// failed only shows a toast.
		boolean success = true;
        try
		{
			// E.g. after deleting all entries, "[]" is written as an empty file, which onCreate
			// then reports as error_no_data.
			if (isSimpleLog)
			{
				// A simple log is stored without the outer brackets, so "[a,b]" is written as
				// "a,b". This keeps the file from starting with "[" and being read back as an
				// extended log. The line separator ends the last entry, as makeLogEntry does.
				boolean ok = FS_Utility.filePutContentExternal(json.toString().replaceAll("^\\[|]$", "") + (json.length() > 0 ? System.getProperty("line.separator") : ""), IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID()), false, this);
		        if (!ok) Toast.makeText(getApplicationContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
			}
			else
			{
				// The extended log keeps its brackets, as onCreate relies on them to tell it from
				// a simple log.
				boolean ok = FS_Utility.filePutContentExternal(extendedJSON.toString(), IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID()), false, this);
				if (!ok) Toast.makeText(getApplicationContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
	        Toast.makeText(getApplicationContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
			DebugUtility.logException(e);
			success = false;
		}
        return success;
    }

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Deletion works on the in-memory arrays and saves; recreate() then reads the file again,
		// so json, map and index are rebuilt.
		switch(which)
		{
			case DialogInterface.BUTTON_POSITIVE://Delete all
				//Delete all images
				for (int i=0;i<json.length();i++)
				{
					try
					{
						// Images are deleted per entry from its "img" value; a failing entry is
						// logged and the rest continue.
						IO_Util.deleteTestImages(json.getJSONObject(i).get("img"), this);
					} catch (JSONException e)
					{
						e.printStackTrace();
						DebugUtility.logException(e);
					}
				}
				
	            if (!isSimpleLog)
	            {
					//Delete all PDFs
					for (int i=0;i<extendedJSON.length();i++)
					{
						try
						{
							// PDFs are found per visit by the user ID and the visit's "date".
							File pdf = IO_Util.getPDF(DataSingleton.get().currentUser.getID(), extendedJSON.getJSONObject(i).getLong("date"), this);
							if (pdf.exists())
							{
								pdf.delete();
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
							DebugUtility.logException(e);
						}
					}
	            }
				
				json = new JSONArray();
				extendedJSON = new JSONArray();
	            saveLog();
				break;
			case DialogInterface.BUTTON_NEUTRAL://Delete one
				
				//Delete images of test
				try
				{
					IO_Util.deleteTestImages(json.getJSONObject(index).get("img"), this);
				} catch (JSONException e)
				{
					e.printStackTrace();
					DebugUtility.logException(e);
				}
				
				json = DataUtility.removeJSONItem(json, index);
				
				if (!isSimpleLog)
				{
					// map is indexed like json before the removal, so map.get(index) still names
					// the removed test. The visit's "tests" array is rebuilt without it and stored
					// back, and the visit's PDF is deleted; a visit left with no tests stays in
					// the file and adds no entries on the next load.
					JSONArray tests = extendedJSON.optJSONObject(map.get(index).visit).optJSONArray("tests");
					JSONArray newArray = new JSONArray();
					for (short i=0;i<tests.length();i++)
					{
						if (i != map.get(index).test)
						{
							newArray.put(tests.optJSONObject(i));
						}
					}
					tests = newArray;
					
					//Delete PDF of visit
					try
					{
						JSONObject visit = extendedJSON.optJSONObject(map.get(index).visit);
						visit.put("tests", tests);
						extendedJSON.put(map.get(index).visit, visit);
						
						File pdf = IO_Util.getPDF(DataSingleton.get().currentUser.getID(), visit.getLong("date"), this);
						if (pdf.exists())
						{
							pdf.delete();
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						DebugUtility.logException(e);
					}
				}
				
				saveLog();
			// Deleting one entry falls through to this break after saving.
			case DialogInterface.BUTTON_NEGATIVE://Cancel
				break;
		}
		
		dialog.dismiss();
		// Cancel only dismisses; the other choices reload the activity from the saved file.
		if (which != DialogInterface.BUTTON_NEGATIVE) recreate();
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData)
	{
		// Task 10 is the detail request from getCurrentDetails; the result is paired with the time
		// of the entry shown now, and resultToAdd is cleared afterwards even when reading the
		// entry fails.
		if (task == 10)
		{
			try
			{
				JSONObject test = json.getJSONObject(index);
				Date time = new Date(test.getLong("time")*1000);
				Result result = (Result) resultData;
				addToList(success, this, resultToAdd, result, time, false);
			}
			catch (JSONException e) {}
			resultToAdd = null;
		}
	}

	@Override
	boolean _isTestLogViewer()
	{
		return true;
	}

	@Override
	public void triggerSave()
	{
		saveLog();
	}
}
