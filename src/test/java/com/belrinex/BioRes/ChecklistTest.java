/*
 * Robolectric tests that drive manual sending from the main menu of the tests module. The path
 * runs from choosing DBs, through optional extra text, to ticking entries. Those entries are
 * remembered in numbered checklists, which are then edited, moved, cleared and sent, with or
 * without a parameter test first. The detail screens of a DB and of an entry are checked last.
 * Each step acts on one screen, then hands over to the next one it started. The checklists and
 * extra text live in DataSingleton across screens, so the tests assert list lengths through
 * getLength.
 */
package com.belrinex.BioRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinex.BioRes.activity.CheckListActivity;
import com.belrinex.BioRes.activity.ExtratextActivity;
import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.PhotoActivity;
import com.belrinex.BioRes.activity.ResultDetailsActivity;
import com.belrinex.BioRes.activity.SelectDBsActivity;
import com.belrinex.BioRes.activity.SelectEntriesActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.Modules;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manual sending, checklists, send parameters and details: T9, T12, T13, T14 (flavour 20). */
public class ChecklistTest extends TestFlows {

	/**
	 * The DB selection, entry selection and checklist screens all use this view id, so one helper
	 * reads any of them.
	 */
	static ListView list(Activity a) {
		return a.findViewById(R.id.lv_DBs);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Manual sending from the main menu: the DB rows chosen, their entries loaded (task 4). */
	static SelectEntriesActivity entries(MainActivity main, int... rows) {
		click(main, R.id.btn_prepSend);
		SelectDBsActivity dbs = next(main, SelectDBsActivity.class);
		choose(dbs, rows);
		click(dbs, R.id.btn_DBs_selected);
		// Lets the entry load posted from a background task finish; before that the entry screen
		// may not have been started, and next would fail.
		idle();
		return next(dbs, SelectEntriesActivity.class);
	}

	/** The entries of the given rows remembered in list 0, then that list opened from the main menu. */
	static CheckListActivity checklist(MainActivity main, int... entries) {
		SelectEntriesActivity e = entries(main, 0); // Organs
		tick(list(e), entries);
		click(e, R.id.btn_remember);
		// Answers the list chooser that the remember button opens, storing the ticked entries in
		// list 0.
		pickList(0);
		click(main, R.id.btn_sendCheckList);
		// The same chooser, opened by the send-checklist button, picks which list the checklist
		// screen shows.
		pickList(0);
		return next(main, CheckListActivity.class);
	}

	@Test
	public void t12_manualSendChoosesDBsThenEntriesAfterTheExtraText() {
		MainActivity main = main(Modules.tests);
		click(main, R.id.btn_prepSend);
		SelectDBsActivity dbs = next(main, SelectDBsActivity.class);
		click(dbs, R.id.btn_DBs_selected); // no DB chosen
		assertEquals(dbs.getString(R.string.please_select_one_db), ShadowToast.getTextOfLatestToast());
		ListView rows = dbs.findViewById(R.id.lv_DBs); // a tap on a footer beside its buttons opens nothing
		// The last row is a footer, and the adapter reports it disabled.
		assertFalse(rows.getAdapter().isEnabled(rows.getCount() - 1));
		// Rows 0 and 2 give 5 plus 4 entries, the count checked below.
		choose(dbs, 0, 2);
		((CheckBox) dbs.findViewById(R.id.cb_extra)).setChecked(true);
		click(dbs, R.id.btn_DBs_selected);
		ExtratextActivity extra = next(dbs, ExtratextActivity.class);
		((EditText) extra.findViewById(R.id.et_extraText)).setText("for the evening");
		click(extra, R.id.btn_extraTextDone);
		idle(); // task 4
		SelectEntriesActivity e = next(extra, SelectEntriesActivity.class);
		assertEquals("for the evening", DataSingleton.get().extraText);
		assertEquals(9, list(e).getAdapter().getCount()); // Organs 5 + Emotions 4
		// Ticks the first and last of the nine rows, one from each DB, so list 2 ends with 2
		// entries.
		tick(list(e), 0, 8);
		click(e, R.id.btn_remember);
		pickList(2);
		assertEquals(2, DataSingleton.get().getLength((byte) 2));
	}

	@Test
	public void t13_checklistsRenamedEditedMovedClearedAndSent() {
		MainActivity main = main(Modules.tests);
		// Three Organs entries go to list 0.
		CheckListActivity cl = checklist(main, 0, 1, 2);
		assertEquals(3, DataSingleton.get().getLength((byte) 0));
		// Ticking the same rows again clears them, which is why delete then shows the pick-one
		// toast.
		tick(list(cl), 0, 1, 2); // nothing left ticked
		click(cl, R.id.btn_delete);
		assertEquals(cl.getString(R.string.please_pick_one_item), ShadowToast.getTextOfLatestToast());
		tick(list(cl), 0);
		click(cl, R.id.btn_delete);
		assertEquals(2, DataSingleton.get().getLength((byte) 0));
		tick(list(cl), 0);
		click(cl, R.id.btn_to_other_list);
		// The move dialog's list is the first child of its content view.
		ListView lists = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The chooser leaves out the current list 0, so position 0 here is list 1.
		lists.getOnItemLongClickListener().onItemLongClick(lists, null, 0, 0); // rename list 1 (list 0 is left out)
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Evening");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The title carries the new name with the entry count in brackets, still 0 before the
		// move.
		assertEquals("Evening (0)", lists.getAdapter().getItem(0));
		shadowOf(lists).performItemClick(0); // move to "Evening"
		idle();
		assertEquals(1, DataSingleton.get().getLength((byte) 0));
		assertEquals(1, DataSingleton.get().getLength((byte) 1));

		// The one entry left in list 0 is ticked and sent, so SendConfigActivity gets exactly one
		// Result.
		tick(list(cl), 0);
		click(cl, R.id.btn_DBs_selected);
		Intent send = shadowOf(cl).getNextStartedActivity();
		assertEquals(SendConfigActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(1, ((Result[]) send.getExtras().get(SendConfigActivity.EXTRA_RESULTS)).length);

		click(main, R.id.btn_clearCheckList);
		pickList(1);
		assertEquals(0, DataSingleton.get().getLength((byte) 1));
		// With no person stored, the restored checklist screen closes itself at once.
		assertTrue(restored(cl).isFinishing());
	}

	@Test
	public void t9_paramsTestGivesTheChecklistItsSendParameters() {
		MainActivity main = main(Modules.tests);
		CheckListActivity cl = checklist(main, 0);
		((CheckBox) cl.findViewById(R.id.cb_test_params)).setChecked(true);
		click(cl, R.id.btn_DBs_selected);
		// The camera is left with back, so the photo screen is the only start recorded and no send
		// screen follows.
		forResult(cl, TestActivity.class, t -> forResult(t, PhotoActivity.class, Activity::onBackPressed));
		assertEquals(PhotoActivity.class.getName(), shadowOf(cl).getNextStartedActivity().getComponent().getClassName()); // camera left: nothing sent

		click(cl, R.id.btn_DBs_selected);
		// This time a photo is taken; the send screen gets a sendConfig extra, and the box is
		// unticked afterwards.
		forResult(cl, TestActivity.class, TestFlows::photo);
		Intent send = shadowOf(cl).getNextStartedActivity();
		assertEquals(SendConfigActivity.class.getName(), send.getComponent().getClassName());
		assertNotNull(send.getSerializableExtra("sendConfig"));
		assertFalse(((CheckBox) cl.findViewById(R.id.cb_test_params)).isChecked());
	}

	@Test
	public void t14_detailsOfADBAndOfAnEntry() {
		MainActivity main = main(Modules.tests);
		click(main, R.id.btn_prepSend);
		SelectDBsActivity dbs = next(main, SelectDBsActivity.class);
		// A tap on a row body opens the DB's details instead of choosing it.
		DB vitamins = (DB) list(dbs).getItemAtPosition(1);
		shadowOf(list(dbs)).performItemClick(1);
		ResultDetailsActivity db = next(dbs, ResultDetailsActivity.class);
		assertEquals(vitamins.getTitle(), text(db, R.id.tv_resultTitle));
		ConnectivityManager cm = (ConnectivityManager) db.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Focus coming back makes the screen check the network again, enabling or disabling the
		// show button.
		db.onWindowFocusChanged(true);
		assertFalse(db.findViewById(R.id.btn_show).isEnabled()); // no network: no server page
		shadowOf(cm).setActiveNetworkInfo(net);
		db.onWindowFocusChanged(true);
		click(db, R.id.btn_show);
		assertTrue(shadowOf((WebView) db.findViewById(R.id.tv_web)).getLastLoadedUrl().matches(".*/details/.*db_id=" + vitamins.getID() + ".*"));
		click(db, R.id.btn_search);
		Intent search = shadowOf(db).getNextStartedActivity();
		// The search button hands the DB title to a web search intent.
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals(vitamins.getTitle(), search.getStringExtra(SearchManager.QUERY));

		// Back on the DB list, row 1 is chosen this time so its entries load.
		back(dbs);
		choose(dbs, 1);
		click(dbs, R.id.btn_DBs_selected);
		idle();
		SelectEntriesActivity e = next(dbs, SelectEntriesActivity.class);
		Result first = (Result) list(e).getItemAtPosition(0);
		shadowOf(list(e)).performItemClick(0);
		idle(); // task 10
		ResultDetailsActivity entry = next(e, ResultDetailsActivity.class);
		assertEquals(first.getTitle(), text(entry, R.id.tv_resultTitle));
		// The entry's URL carries its item id.
		assertTrue(text(entry, R.id.tv_resultURL).contains("item_id=" + first.getItemID()));
	}
}
