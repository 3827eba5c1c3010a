/*
 * Shows the current user's visit log, lets the user edit the selected visit, and writes every
 * change back to one external file. onCreate reads that file into the json array (plain JSON, or
 * decoded and transformed text) and shows the visits newest-first in a list. loadData copies the
 * chosen visit into buffer, fills the comment, tag boxes and PDF buttons, then calls loadTestData
 * to show one test of that visit at a time. Edits to comment, tags, tests or the visit list go
 * back through saveLog, which merges buffer into json and rewrites the whole file. List positions
 * run in reverse of json indices, so every lookup converts with json.length() - (position + 1).
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.VisitListAdapter;
import com.belrinex.BioRes.interfaces.LogSaver;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.ExtendedLogEntry;
import com.belrinex.BioRes.model.LogResult;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FileProvider;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.AltImageView;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedLogviewActivity extends AJAX_Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener, android.content.DialogInterface.OnClickListener, TextWatcher, AdapterView.OnItemLongClickListener, LogSaver{
	private VisitListAdapter adapter;
	/**
	 * Working copy of the selected visit; saveLog writes it back into json at the slot given by
	 * visitIndex.
	 */
	private ExtendedLogEntry buffer;
	private Button buyResult;
	ListView list;
	/**
	 * Kept false while loadData sets checkboxes and comment text, so those changes neither alter
	 * tags nor show the save button.
	 */
	private boolean isCheckedChangedActive = false;
	/**
	 * List position of the selected visit, where 0 is the newest entry (the last one in json).
	 */
	short visitIndex = 0;
	/**
	 * Bit mask of comment tags: 1 test, 2 send, 4 medication, 8 lab, 16 examinations.
	 */
	private byte tags = 0;
	private JSONArray json = null;
	private String filename = null;
	/**
	 * Holds the list position from onItemLongClick; the dialog handler converts it to a json index
	 * in place.
	 */
	private int longClickPos = -1;
	private LinearLayout thumbnails;
	private long testID = 0;
	private TextView time;
	private TextView text;
	private TextView dbs;
	private GridLayout grid;
	private Button next, prev, next2, prev2;
	/**
	 * Index of the shown test within buffer.getTests(); loadData starts it at the last test, and
	 * it is -1 when there are none.
	 */
	private int index = 0;
	/**
	 * Kept so onClick(DialogInterface) can tell the test-delete dialog from the visit-delete
	 * dialog.
	 */
	private AlertDialog deleteDialog;
	/**
	 * Result picked from the grid, kept until onFinishedRequest handles task 10.
	 */
	private LogResult resultToAdd = null;
	/**
	 * Toggle buttons filled by LogviewActivity.generateList; the PDF toggle enables or disables
	 * them all together.
	 */
	private final ArrayList<ToggleButton> toggles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Log file name for the current user; saveLog builds the same name again rather than
		// reading this field.
		filename = IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID());
		buffer = new ExtendedLogEntry();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_extended_log);
		thumbnails = (LinearLayout) findViewById(R.id.thumbnails);

		((TextView) findViewById(R.id.tv_logHead)).setText(R.string.result_head);
		((CheckBox) findViewById(R.id.cb_tag_test)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.cb_tag_send)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.cb_tag_medication)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.cb_tag_lab)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.cb_tag_examinations)).setOnCheckedChangeListener(this);
		findViewById(R.id.btn_saveLog).setOnClickListener(this);
		((EditText) findViewById(R.id.et_comment)).addTextChangedListener(this);
		findViewById(R.id.btn_tab_comment).setOnClickListener(this);
		findViewById(R.id.btn_tab_tests).setOnClickListener(this);

		findViewById(R.id.btn_pdf).setOnClickListener(this);
		findViewById(R.id.btn_tab_pdf).setOnClickListener(this);
		findViewById(R.id.btn_delete_pdf).setOnClickListener(this);
		findViewById(R.id.btn_open_pdf).setOnClickListener(this);
		findViewById(R.id.btn_send_pdf).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_name)).setText(DataSingleton.get().currentUser.getFullName());
		String raw;

			//Load json from file
		if(FS_Utility.fileExistsExternal(filename, this)){
			// Stays null when the read throws, which the next check turns into an error toast and
			// finish.
			raw = null;
			try{
				raw = FS_Utility.fileGetContentExternal(filename,getApplicationContext());
			}catch(IOException e){
				e.printStackTrace();
				DebugUtility.logException(e);
			}

			// A null read closes the activity, because nothing could be loaded.
			if(raw == null){Toast.makeText(getApplicationContext(), R.string.error_io_read, Toast.LENGTH_LONG).show(); finish(); return;}
			else if(!raw.isEmpty() && !raw.equals("[]")){
				try{
					//Log is already plain JSON
					if(raw.startsWith("[")) json = new JSONArray(raw);
					else{
						//Decode log and transform it to JSON
						json = IO_Util.decodeLog(raw);
						raw = IO_Util.transformLog(raw,this);
						//Get JSONArray object out of the string
						json = new JSONArray(raw);
					}
				}catch(JSONException e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.log_data_flawed, Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);finish();return;
				}catch(IOException e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_LONG).show();
					DebugUtility.logException(e);finish();return;
				}
			}else json = new JSONArray();
		}else{ //Create empty json file
			// A missing file is created holding "[]"; json stays empty, so the activity still
			// closes with the "no data yet" message.
			try{FS_Utility.filePutContentExternal("[]",filename,false,this);
			}catch(IOException e){e.printStackTrace(); DebugUtility.logException(e);
			}json = new JSONArray();
		}

		if(json.length() == 0){ Toast.makeText(getApplicationContext(), R.string.no_data_yet, Toast.LENGTH_LONG).show();finish();return;}
		ExtendedLogEntry[] entries;
		entries = new ExtendedLogEntry[json.length()];

		for(short i = 0; i < json.length(); i++) {
			try{
				// Reverses the order so the newest entry comes first in the list. With 3 entries,
				// json index 0 goes to entries[2] and index 2 goes to entries[0].
				entries[json.length() - (i + 1)] = new ExtendedLogEntry(json.getJSONObject(i));
			}catch(JSONException e){e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.log_data_flawed, Toast.LENGTH_LONG).show();
				DebugUtility.logException(e);
				finish();
			}
		}

		list = (ListView) findViewById(R.id.lv_visits);
		adapter = new VisitListAdapter(entries, this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		findViewById(R.id.btn_deleteLog).setOnClickListener(this);
		findViewById(R.id.btn_deleteLog2).setOnClickListener(this);

		time = (TextView) findViewById(R.id.tv_datetime);
		text = (TextView) findViewById(R.id.tv_extratext);
		dbs = (TextView) findViewById(R.id.tv_DBs);
		grid = (GridLayout) findViewById(R.id.gl_results);
		buyResult = (Button) findViewById(R.id.btn_buyResult);
		buyResult.setOnClickListener(this);

		next = (Button) findViewById(R.id.btn_next);
		prev = (Button) findViewById(R.id.btn_prev);
		next2 = (Button) findViewById(R.id.btn_next2);
		prev2 = (Button) findViewById(R.id.btn_prev2);

		// Opens the entry at visitIndex 0, the newest visit.
		loadData();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		// Ignored while loadData is setting the boxes, so programmatic setChecked calls leave tags
		// as loaded.
		if(isCheckedChangedActive){
			switch(buttonView.getId()){
				case R.id.cb_tag_test:
					// Each box sets or clears its own bit. With tags 5 (test and medication),
					// unchecking medication gives 5 & ~4 = 1.
					if(isChecked) tags |= 1;
					else tags &= ~1;
					break;

				case R.id.cb_tag_send:
					if(isChecked) tags |= 2;
					else tags &= ~2;
					break;

				case R.id.cb_tag_medication:
					if(isChecked) tags |= 4;
					else tags &= ~4;
					break;

				case R.id.cb_tag_lab:
					if(isChecked) tags |= 8;
					else tags &= ~8;
					break;

				case R.id.cb_tag_examinations:
					if(isChecked) tags |= 16;
					else tags &= ~16;
					break;

				default:
					DebugUtility.log("Unbekannte ID!");
					break;
			}

			// The save button is shown only while canClose reports unsaved changes.
			if(!canClose()) ((Button) findViewById(R.id.btn_saveLog)).setVisibility(View.VISIBLE);
			else ((Button) findViewById(R.id.btn_saveLog)).setVisibility(View.GONE);
		}
		// Logs the stored type from buffer, not the edited tags field.
		DebugUtility.log("tags: " + buffer.getCommentType());
	}

	/**
	 * Check if unsaved changes were made
	 * @return true if no unsaved changes were made
	 */
	private boolean canClose(){
		boolean result;

		// Entries that isLastEntryUsable rejects have their tag boxes disabled in loadData, so
		// there is nothing to save for them.
		if(!DataUtility.isLastEntryUsable(buffer)) result = true; //Not last entry of the session, all change would be discarded anyway
		else{ //Last entry of current session
			String comment = ((EditText) findViewById(R.id.et_comment)).getText().toString();
			// Unsaved only when the comment text or the tag mask differs from what buffer holds.
			result = comment.equals(buffer.getCommentText()) && tags == buffer.getCommentType();
		}
		return result;
	}

	/**
	 * Order matters: the flag is cleared before the comment and boxes are set, and raised again
	 * only after them. Otherwise the listeners would copy the loaded values into tags and show the
	 * save button.
	 */
	void loadData(){
		try{ //Open last entry
			isCheckedChangedActive = false;
			selectEntry(visitIndex);
			// Converts the list position to a json index; with 5 entries, visitIndex 0 reads json
			// index 4 and visitIndex 4 reads index 0.
			buffer = new ExtendedLogEntry(json.getJSONObject(json.length() - (visitIndex + 1)));
			((EditText) findViewById(R.id.et_comment)).setText(buffer.getCommentText());
			tags = buffer.getCommentType();

			//PDF
			boolean pdfExists = IO_Util.getPDF(DataSingleton.get().currentUser.getID(), buffer.getDate(), this).exists();
			// The three PDF actions are enabled only when a PDF already exists for this user and
			// entry date.
			findViewById(R.id.btn_delete_pdf).setEnabled(pdfExists);
			findViewById(R.id.btn_open_pdf).setEnabled(pdfExists);
			findViewById(R.id.btn_send_pdf).setEnabled(pdfExists);

			DebugUtility.log(buffer.toJSON().toString());
			// Tags can be edited only on entries that isLastEntryUsable accepts; the others show
			// their tags read-only.
			boolean isFutureEntry = DataUtility.isLastEntryUsable(buffer);
			CheckBox cbTest = (CheckBox) findViewById(R.id.cb_tag_test);
			cbTest.setChecked((tags & 1) > 0);cbTest.setEnabled(isFutureEntry);
			CheckBox cbSend = (CheckBox) findViewById(R.id.cb_tag_send);
			cbSend.setChecked((tags & 2) > 0);cbSend.setEnabled(isFutureEntry);
			CheckBox cbMedication = (CheckBox) findViewById(R.id.cb_tag_medication);
			cbMedication.setChecked((tags & 4) > 0);cbMedication.setEnabled(isFutureEntry);
			CheckBox cbLab = (CheckBox) findViewById(R.id.cb_tag_lab);
			cbLab.setChecked((tags & 8) > 0);cbLab.setEnabled(isFutureEntry);
			CheckBox cbExaminations = (CheckBox) findViewById(R.id.cb_tag_examinations);
			cbExaminations.setChecked((tags & 16) > 0);cbExaminations.setEnabled(isFutureEntry);
			isCheckedChangedActive = true;

			//Tests
			index = buffer.getTests().length() - 1;

			// Navigation listeners are attached only when there are at least two tests; once
			// attached they stay in place for later entries.
			if(index > 0){ //Add listeners for navigation buttons if needed
				next.setOnClickListener(this);
				prev.setOnClickListener(this);
				next2.setOnClickListener(this);
				prev2.setOnClickListener(this);
			}
			loadTestData();
		}catch(JSONException e){e.printStackTrace();
			Toast.makeText(getApplicationContext(),R.string.log_data_flawed, Toast.LENGTH_LONG).show();
			DebugUtility.logException(e);finish();
		}
	}

	@Override
	public void onBackPressed(){
		// With pending changes, a dialog offers save (leave only if saving works), discard
		// (leave), or cancel (stay).
		if(canClose()) super.onBackPressed();
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error_unsaved_changes);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(which == DialogInterface.BUTTON_POSITIVE){//save
						// saveLog fails when there is a comment but no tag, so the user stays here
						// to fix it.
						if(saveLog(true)) ExtendedLogviewActivity.super.onBackPressed();
					}else if(which == DialogInterface.BUTTON_NEGATIVE){//throw away changes
						ExtendedLogviewActivity.super.onBackPressed();
					}
				}
			};
			builder.setNeutralButton(R.string.cancel, listener);
			builder.setPositiveButton(R.string.yes,listener);
			builder.setNegativeButton(R.string.no,listener);
			builder.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		DebugUtility.log("selected item " + position);

		// Tapping the row that is already selected does nothing.
		if(position == visitIndex);//ignore
		else if(canClose()){ //Last entry of the session or no changes were made
			visitIndex = (short) position;
			loadData();
		}else{ //Changes were made
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					boolean saved = false;
					if(which == DialogInterface.BUTTON_POSITIVE){//save
						// If saving fails, the old row is highlighted again and the selection does
						// not change.
						if(saved = saveLog(true));else{selectEntry(visitIndex);}
					}
					// The new visit is loaded only after a successful save or an explicit discard.
					if(saved || which == DialogInterface.BUTTON_NEGATIVE){ //saved or not going to save
						visitIndex = (short) position;
						loadData();
					}else if(which == DialogInterface.BUTTON_NEUTRAL){ //Cancel
						selectEntry(visitIndex);
					}
				}
			};
			builder.setTitle(R.string.error_unsaved_changes).setNeutralButton(R.string.cancel, listener).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no,listener).show();
		}
	}

	/**
	 * Highlights only the row at position and clears every other row.
	 */
	void selectEntry(short position){
		for(short i = 0; i < adapter.getCount(); i++){ //Select new item instead of old one
			if(i == position) adapter.setSelected(i,true);
			else adapter.setSelected(i,false);
		}
	}

	@Override
	public void onClick(View view){
		switch(view.getId()){
			case R.id.btn_tab_tests:
				// The tests tab opens only when the visit has tests; otherwise a toast explains
				// why.
				if(buffer.getTests().length() > 0){
					((Button) view).setEnabled(false); ((Button) findViewById(R.id.btn_tab_comment)).setEnabled(true); ((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);
					findViewById(R.id.frame).setVisibility(View.VISIBLE); findViewById(R.id.ll_report).setVisibility(View.GONE); findViewById(R.id.ll_pdf).setVisibility(View.GONE);
				}else Toast.makeText(getApplicationContext(), R.string.no_tests, Toast.LENGTH_LONG).show();
				break;

			case R.id.btn_tab_comment:
				((Button) view).setEnabled(false); ((Button) findViewById(R.id.btn_tab_tests)).setEnabled(true); ((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);
				findViewById(R.id.frame).setVisibility(View.GONE); findViewById(R.id.ll_report).setVisibility(View.VISIBLE); findViewById(R.id.ll_pdf).setVisibility(View.GONE);
				break;

			case R.id.btn_tab_pdf:
				((Button) view).setEnabled(false); ((Button) findViewById(R.id.btn_tab_tests)).setEnabled(true); ((Button) findViewById(R.id.btn_tab_comment)).setEnabled(true);
				findViewById(R.id.frame).setVisibility(View.GONE); findViewById(R.id.ll_report).setVisibility(View.GONE); findViewById(R.id.ll_pdf).setVisibility(View.VISIBLE);
				break;

			// Prev raises index and next lowers it; loadTestData hides each pair at its end of the
			// range.
			case R.id.btn_prev:
			case R.id.btn_prev2:
				index++;
				loadTestData();
				break;

			case R.id.btn_next:
			case R.id.btn_next2:
				index--;
				loadTestData();
				break;

			case R.id.btn_buyResult:
				Intent webIntent = new Intent(getApplicationContext(), WebViewActivity.class);
				// The WebViewActivity receives the button id as its task and testID, which
				// loadTestData set from the shown test.
				webIntent.putExtra("task", view.getId());
				webIntent.putExtra("ID", testID);
				startActivity(webIntent);
				break;

			case R.id.btn_deleteLog:
			case R.id.btn_deleteLog2:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.delete_what);
				// The message lists both choices; button "1" (neutral) deletes the current test
				// and "2" (positive) deletes all tests of this entry.
				builder.setMessage(getString(R.string.this_entry) + System.getProperty("line.separator") + getString(R.string.all_session_entries));
				builder.setPositiveButton("2", this);
				builder.setNeutralButton("1", this);
				builder.setNegativeButton(R.string.cancel, this);
				deleteDialog = builder.create();
				deleteDialog.show();
				break;

			case R.id.btn_pdf:
				// Checks run in order: offline mode, then no network, then no session id. Only
				// when all pass is request 15 sent, with the entry date and filtered JSON, and
				// onFinishedRequest enables the PDF buttons when it succeeds.
				if(Config.offline) Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
				else if(!NetworkUtility.isOnline(getApplicationContext())) Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT).show();
				else if(DataSingleton.get().SID.isEmpty()) Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_SHORT).show();
				else{
					ProgressDialog dialog = PopupController.getProgressDialog(this, getString(R.string.creating_pdf));
					new NetworkUtility((byte) 15).setDialog(dialog).setInputData(buffer.getDate()).execute(buffer.toFilteredJSON().toString());
				}
				break;

			case R.id.btn_open_pdf:
				openPDF();
				break;

			case R.id.btn_send_pdf:
				Intent sendIntent = new Intent(getApplicationContext(),EmailActivity.class);
				sendIntent.putExtra("mode", "PDF");
				sendIntent.putExtra("filename", IO_Util.getPDF(DataSingleton.get().currentUser.getID(), buffer.getDate(), this).getAbsolutePath());
				startActivity(sendIntent);
				break;

			case R.id.btn_delete_pdf:
				// The PDF buttons are disabled only if the file was actually deleted.
				if(IO_Util.getPDF(DataSingleton.get().currentUser.getID(), buffer.getDate(), this).delete()){
					((Button) view).setEnabled(false);
					findViewById(R.id.btn_open_pdf).setEnabled(false);
					findViewById(R.id.btn_send_pdf).setEnabled(false);
				}else Toast.makeText(getApplicationContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
				break;

			case R.id.btn_saveLog: if(saveLog(true)) ((Button) view).setVisibility(View.GONE); break;

			default:
				// Views with negative ids are read as result rows: id -(itemIndex + 1), so id -3
				// gives itemIndex 2 in the shown test's "res" array.
				if(view.getId() < 0) { //add to this
					int itemIndex = view.getId() * -1 - 1;

					try{
						resultToAdd = new LogResult(buffer.getTests().getJSONObject(index).getJSONArray("res").getJSONObject(itemIndex), DataUtility.getLogEntryVersion(buffer.getTests().getJSONObject(index)));
						// resultToAdd is kept so that onFinishedRequest for task 10 can add it
						// together with the test time.
						LogviewActivity.getCurrentDetails(this, resultToAdd);
					}catch(JSONException ignored){}
				}else DebugUtility.log("Unbekannte ID!");
				break;
		}
	}

	/**
	 * Opens the entry's PDF through a FileProvider content URI with read permission granted; the
	 * task flags depend on the SDK level, and a missing viewer shows a toast.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openPDF(){
		File pdf = IO_Util.getPDF(DataSingleton.get().currentUser.getID(),buffer.getDate(),this);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(this, getString(R.string.fileprovider), pdf), "application/pdf");
		if(Build.VERSION.SDK_INT > 20) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		else intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try{startActivity(intent);}
		catch(ActivityNotFoundException e){
			Toast.makeText(getApplicationContext(), R.string.no_pdf_viewer, Toast.LENGTH_LONG).show();
			DebugUtility.logException(e);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The test-delete dialog is recognised by reference; any other dialog is taken as the
		// visit-delete dialog from onItemLongClick, whose only listened button is Yes.
		if(dialog == deleteDialog){
			switch(which){
				case DialogInterface.BUTTON_NEUTRAL: //Delete current test
					try{
						// Removes the current test's images and also the entry's PDF. The PDF
						// buttons are disabled only if the PDF deletion worked.
						if(!buffer.getTests().getJSONObject(index).isNull("img")) IO_Util.deleteTestImages(buffer.getTests().getJSONObject(index).get("img"),this);
						File pdf = IO_Util.getPDF(DataSingleton.get().currentUser.getID(),buffer.getDate(),this);

						if(pdf.exists()){
							if(pdf.delete()){
								findViewById(R.id.btn_open_pdf).setEnabled(false);
								findViewById(R.id.btn_send_pdf).setEnabled(false);
								findViewById(R.id.btn_delete_pdf).setEnabled(false);
							}
						}
					}catch(JSONException e){e.printStackTrace(); DebugUtility.logException(e);}

					buffer.setTests(DataUtility.removeJSONItem(buffer.getTests(), index));
					// saveLog(true) also writes the current comment and tags together with the
					// shortened test list.
					saveLog(true);
					break;

				case DialogInterface.BUTTON_POSITIVE: //Delete all tests of this entry
					for(int i = 0; i < buffer.getTests().length(); i++){
						try{
							if(!buffer.getTests().getJSONObject(i).isNull("img")) IO_Util.deleteTestImages(buffer.getTests().getJSONObject(i).get("img"),this);
						}catch(JSONException e){e.printStackTrace(); DebugUtility.logException(e);}
					}

					buffer.setTests(new JSONArray());

					// The PDF is removed only after the emptied test list has been saved.
					if(saveLog(true)){
						File pdf = IO_Util.getPDF(DataSingleton.get().currentUser.getID(),buffer.getDate(),this);
						if(pdf.exists()) pdf.delete();
					}
					break;

				default: break; //Cancel
			}

			dialog.dismiss();

			// After either delete option, the view jumps to the last remaining test; cancel leaves
			// it as it was.
			if(which != DialogInterface.BUTTON_NEGATIVE){
				index = buffer.getTests().length() - 1;
				loadTestData();
			}
		}else{
			try{
				// Reverses the list position into a json index; with 5 entries, position 1 becomes
				// index 3.
				longClickPos = json.length() - (longClickPos) - 1;
				JSONObject visit = json.getJSONObject(longClickPos);
				JSONArray tests = visit.getJSONArray("tests");
				short i;
				for(i = 0; i < tests.length(); i++){
					try{
						if(!tests.getJSONObject(i).isNull("img")) IO_Util.deleteTestImages(tests.getJSONObject(i).get("img"),this);
					}catch(JSONException e){e.printStackTrace(); DebugUtility.logException(e);}
				}
			}catch(JSONException e){e.printStackTrace(); DebugUtility.logException(e);}
			// Rebuilds the array with every entry except the deleted one, since the images were
			// already removed above.
			JSONArray newArray = new JSONArray();
			short i;
			for(i = 0; i < json.length(); i++){
				if(i != longClickPos) newArray.put(json.optJSONObject(i));
			}

			json = newArray;
			// saveLog(false) writes json as it is, without merging buffer. recreate then reloads
			// from the file and selects the newest visit again.
			if(saveLog(false)) recreate();
			dialog.dismiss();
		}
	}

	/**
	 * Try to load pictures and show them
	 * @throws JSONException Thrown if data couldn't be read from JSON
	 */
	private void loadImages() throws JSONException {
		String[] paths;

		// "img" may be missing or null, a single path string, or an array of paths; no tests at
		// all gives no paths, which hides every thumbnail.
		if(buffer.getTests().length() == 0 || buffer.getTests().getJSONObject(index).isNull("img")) paths = new String[0];
		else if(buffer.getTests().getJSONObject(index).get("img") instanceof String) paths = new String[]{buffer.getTests().getJSONObject(index).getString("img")};
		else{
			JSONArray pathList = buffer.getTests().getJSONObject(index).getJSONArray("img");
			paths = new String[pathList.length()];
			for(byte i = 0; i < pathList.length(); i++) paths[i] = pathList.getString(i);
		}

		// Thumbnail views are reused between tests: the pool only grows, and the extra views are
		// hidden and cleared below.
		while(thumbnails.getChildCount() < paths.length){
			AltImageView child = new AltImageView(this);
			thumbnails.addView(child);
			child.setText(getString(R.string.no_image));
		}

		for(byte i = (byte) paths.length; i < thumbnails.getChildCount(); i++){
			AltImageView child = (AltImageView) thumbnails.getChildAt(i);
			child.setVisibility(View.GONE);
			child.setImageBitmap(null);
		}

		for(byte i = 0; i < paths.length; i++){
			AltImageView myImage = (AltImageView) thumbnails.getChildAt(i);
			// Paths starting with "/" are absolute; any other path is resolved under the app's
			// external directory.
			File imgFile; if(paths[i].startsWith("/")) imgFile = new File(paths[i]); else imgFile = new File(FS_Utility.getExternalDir(this).getAbsolutePath() + "/" + paths[i]);
			myImage.setVisibility(View.VISIBLE);

			if(imgFile.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				// BitmapFactory returns null for a file it cannot decode, which is shown as a
				// damaged picture instead of a blank view.
				if(myBitmap == null){
					myImage.setImageBitmap(null);
					myImage.setText(getString(R.string.pic_damaged));
				}else myImage.setImageBitmap(myBitmap);
			}else{
				myImage.setImageBitmap(null);
				myImage.setText(getString(R.string.no_image));
			}
		}
	}

	/**
	 * Save log to file
	 * @param isEdit true to write the current entry (comment and tags) into the log first
	 * @return true if data was saved
	 */
	boolean saveLog(boolean isEdit){
		if(isEdit){
			//Get comment and its type
			String comment = ((EditText) findViewById(R.id.et_comment)).getText().toString();
			// A comment needs at least one tag: a comment "x" with tags 0 returns false, while an
			// empty comment with no tags is accepted.
			if(!comment.isEmpty() && tags == 0){
				Toast.makeText(getApplicationContext(),R.string.error_no_tag, Toast.LENGTH_LONG).show();
				return false;
			}
			buffer.setCommentText(comment);
			buffer.setCommentType(tags);
			try{
				// Replaces the selected visit's slot in json, using the same reversed index as
				// loadData.
				json.put(json.length() - (visitIndex+1),buffer.toJSON());
			}catch(JSONException e){e.printStackTrace();Toast.makeText(getApplicationContext(),R.string.error_while_saving, Toast.LENGTH_LONG).show();DebugUtility.logException(e); return false;}
		}

		//Save log to file
		try{if(!(FS_Utility.filePutContentExternal(json.toString(), IO_Util.generateLogFilename(DataSingleton.get().currentUser.getID()), false, this))){
			Toast.makeText(getApplicationContext(),R.string.error_while_saving, Toast.LENGTH_LONG).show(); return false;}
		}catch(IOException e){e.printStackTrace();Toast.makeText(getApplicationContext(),R.string.error_while_saving, Toast.LENGTH_LONG).show();DebugUtility.logException(e); return false;}
		((VisitListAdapter) list.getAdapter()).setEntry(visitIndex,buffer);
		return true;
	}

	private void loadTestData(){
		final JSONObject test;
		// With no tests, the comment tab is shown, the results grid is cleared, and the thumbnails
		// are hidden.
		if(buffer.getTests().length() == 0){
			findViewById(R.id.frame).setVisibility(View.GONE); findViewById(R.id.ll_report).setVisibility(View.VISIBLE); findViewById(R.id.ll_pdf).setVisibility(View.GONE);
			((Button) findViewById(R.id.btn_tab_comment)).setEnabled(false); ((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);
			grid.removeAllViews();
			try {
				loadImages();
			} catch (JSONException ignored) {}

		}else{
			findViewById(R.id.frame).setVisibility(View.VISIBLE); findViewById(R.id.ll_report).setVisibility(View.GONE); findViewById(R.id.ll_pdf).setVisibility(View.GONE);
			((Button) findViewById(R.id.btn_tab_tests)).setEnabled(false); ((Button) findViewById(R.id.btn_tab_comment)).setEnabled(true); ((Button) findViewById(R.id.btn_tab_pdf)).setEnabled(true);
			next.setVisibility(View.VISIBLE); next2.setVisibility(View.VISIBLE); prev.setVisibility(View.VISIBLE); prev2.setVisibility(View.VISIBLE);

			// With 3 tests, index 0 hides next and index 2 hides prev; a single test hides both
			// pairs.
			if(index == 0){next.setVisibility(View.GONE); next2.setVisibility(View.GONE);}
			if(index == buffer.getTests().length() - 1){prev.setVisibility(View.GONE); prev2.setVisibility(View.GONE);}

			try{
				test = buffer.getTests().getJSONObject(index);
				// "time" is stored in seconds and is multiplied by 1000 to get the milliseconds
				// Date expects.
				Date time = new Date(test.getLong("time") * 1000);
				String theTime = IO_Util.formatDateTime(this, time, TimeZone.getDefault().getID());
				this.time.setText(theTime);
				final ToggleButton tbPDF = (ToggleButton)findViewById(R.id.tb_pdf);
				// The listener is removed before setChecked, so loading a test does not run the
				// save below.
				tbPDF.setOnCheckedChangeListener(null);
				// Checked means the test has no "ex" key; unchecking adds "ex" = 1, disables the
				// result toggles, and saves.
				tbPDF.setChecked(test.isNull("ex"));
				tbPDF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
						if(isChecked){
							for(ToggleButton btn :toggles) btn.setEnabled(true);
							test.remove("ex");
						}else{
							for(ToggleButton button :toggles) button.setEnabled(false);
							try{test.put("ex", 1);}
							catch (JSONException e){e.printStackTrace();}
						}

						saveLog(true);
					}
				});

				if(!Features.hasNoExtraText()) text.setText(test.getString("text"));
				if(Features.logTestDBs()) this.dbs.setText(test.getString("DBs"));

				JSONArray results = test.optJSONArray("res");
				boolean isLightTest = false;
				// db_id stays 0 when "db_IDs" holds a comma-separated list; only a single id is
				// parsed.
				int db_id = 0; if(!test.getString("db_IDs").contains(",")) db_id = test.getInt("db_IDs");

				//Light and colour therapy tests get no result list
				if(db_id == 8885 || this.dbs.getText().toString().equalsIgnoreCase("LICHTTHERAPIE") || this.dbs.getText().toString().equalsIgnoreCase("FARBTHERAPIE")) isLightTest = true;

				// The result grid is built only when "res" exists and the test is not a light or
				// colour therapy test.
				if(results != null && !isLightTest){
					byte logVersion = DataUtility.getLogEntryVersion(test);
					LogviewActivity.generateList(results, logVersion, grid, this, this, toggles, tbPDF.isChecked());
					findViewById(R.id.tv_resultsHead).setVisibility(View.VISIBLE); grid.setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.tv_resultsHead).setVisibility(View.GONE); grid.setVisibility(View.GONE);
				}

				testID = test.optLong("ID",0);
				int[] dbIDs = DataUtility.parseList(test.getString("db_IDs"),",");

				// The buy button appears only for a test with a positive ID whose databases
				// DataUtility reports as buyable.
				if(testID > 0 && DataUtility.areDBsBuyable(dbIDs)) buyResult.setVisibility(View.VISIBLE); else buyResult.setVisibility(View.GONE);

				loadImages();
			}catch(JSONException e){Toast.makeText(getApplicationContext(),R.string.log_data_flawed, Toast.LENGTH_LONG).show();
				e.printStackTrace();
				DebugUtility.logException(e);finish();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count){}
	@Override
	public void afterTextChanged(Editable s){
		// While loadData is filling the comment, the save button stays hidden.
		if(isCheckedChangedActive){
			if(!canClose()) ((Button) findViewById(R.id.btn_saveLog)).setVisibility(View.VISIBLE);
			else ((Button) findViewById(R.id.btn_saveLog)).setVisibility(View.GONE);
		}else ((Button) findViewById(R.id.btn_saveLog)).setVisibility(View.GONE);
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
		// The visit being edited cannot be deleted. Returning true consumes the long click, so
		// onItemClick does not also fire.
		if(visitIndex == position) Toast.makeText(getApplicationContext(), R.string.cant_delete_current, Toast.LENGTH_LONG).show();
		else{
			longClickPos = position;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.delete_visit);
			builder.setPositiveButton(R.string.yes, this);
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}

		return true;
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData){
		// Task 15 is the PDF request sent from btn_pdf; a failure leaves the PDF buttons as they
		// were.
		if(task == 15){
			if(success){
				findViewById(R.id.btn_delete_pdf).setEnabled(true);
				findViewById(R.id.btn_open_pdf).setEnabled(true);
				findViewById(R.id.btn_send_pdf).setEnabled(true);
			}
		}else if(task == 10){
			try{
				// Task 10 adds resultToAdd using the shown test's time, then clears it whether or
				// not the JSON could be read.
				final JSONObject test = buffer.getTests().getJSONObject(index);
				Date time = new Date(test.getLong("time") * 1000);
				LogviewActivity.addToList(success, this, resultToAdd, (Result) resultData, time, false);
			}catch(JSONException ignored){}
			resultToAdd = null;
		}
	}

	@Override
	boolean _isTestLogViewer(){ return true;}

	/**
	 * Call saver to save this log
	 */
	@Override
	public void triggerSave(){ saveLog(true);}
}
