/*
 * Shows the databases the user can send to and lets them pick some. The list can be split into
 * tabs, with an optional search tab. Selected databases go either to ExtratextActivity or straight
 * into a network request, and that request's results open SelectEntriesActivity. onCreate builds
 * the footer buttons, the adapter and the tab bar. onClick dispatches on the view ID, and
 * generated tab buttons fall through to the default branch by their tag. NetworkUtility tasks 2, 4
 * and 21 are started here, and onFinishedRequest handles the same task numbers. The static flags
 * Const.backToSelection and Const.dbListChanged are checked in onResume, so other screens can
 * close this one or force a reload.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.DBListAdapter;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;
import com.belrinex.BioRes.view.ProgressDialog;

public class SelectDBsActivity extends AJAX_Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		SearchView.OnQueryTextListener {

	private SearchView searchView;
	private LinearLayout search;
	private Button btnDBSearch;
	private Button btnDBSearchTab;

	private DBListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_entry);

		searchView = (SearchView) findViewById(R.id.sv_list_filter);
		search = (LinearLayout) findViewById(R.id.ll_search);

		btnDBSearchTab = (Button) findViewById(R.id.btn_tab_search);
		btnDBSearch = (Button) findViewById(R.id.btn_searchResults);

		// Without DB search, the search row and search tab button are hidden. The search button
		// starts disabled, and onQueryTextChange enables it once the query is non-empty.
		if (Features.hasDBSearch()) {
			searchView.setOnQueryTextListener(this);
			searchView.clearFocus();
			btnDBSearch.setOnClickListener(this);
			btnDBSearch.setEnabled(false);
			btnDBSearchTab.setOnClickListener(this);
		} else {
			search.setVisibility(View.GONE);
			btnDBSearchTab.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.tv_tab2Head)).setText(R.string.availDB);
		findViewById(R.id.btn_invert_selection).setVisibility(View.GONE);

		ListView list = (ListView) findViewById(R.id.lv_DBs);

		// Footers are only added while the list has none. The extra-text checkbox is hidden when
		// extra text cannot be skipped, because then the next button opens ExtratextActivity
		// whatever the box says.
		if (list.getFooterViewsCount() == 0) {
			View footer = View.inflate(this, R.layout.buttons_next_cancel, null);
			Button cancelButton = (Button) footer.findViewById(R.id.btn_cancel);
			cancelButton.setOnClickListener(this);
			cancelButton.setText(R.string.back);
			footer.findViewById(R.id.btn_DBs_selected).setOnClickListener(this);
			if (Features.hasNoExtraText() || !Features.canSkipExtraText()) {
				footer.findViewById(R.id.cb_extra).setVisibility(View.GONE);
			}
			// Passing false for isSelectable keeps footer rows from reaching onItemClick.
			list.addFooterView(footer, null, false);

			footer = View.inflate(this, R.layout.button_all_dbs, null);
			list.addFooterView(footer, null, false);
			((Button) footer.findViewById(R.id.btn_buyDBs)).setOnClickListener(this);
		}

		list.setEmptyView(findViewById(R.id.list_empty));

		adapter = new DBListAdapter(this, list);

		// Tabs need the module, the config switch and at least one tab entry; if any is missing,
		// the tab bar is hidden.
		boolean showTabs = Modules.splitDBs.isActivated() && Config.splitDBs()
				&& DataSingleton.get().tabs.size() > 0;

		if (showTabs) {
			// Picks the bar child at index 0 when search is available, otherwise index 1. It is
			// clicked through onClick so that the same code path loads the first tab's content.
			byte firstTabIndex = Features.hasDBSearch() ? (byte) 0 : (byte) 1;
			generateTabs(this);
			Button btn = (Button) ((LinearLayout) findViewById(R.id.tab_buttons)).getChildAt(firstTabIndex);
			onClick(btn);
		} else {
			findViewById(R.id.tab_buttons).setVisibility(View.GONE);
		}

		// With tabs, an empty adapter is not reported, since its content depends on which tab gets
		// loaded.
		if (adapter.getCount() == 0 && !showTabs) {
			Toast.makeText(getApplicationContext(), R.string.error_no_sendable_dbs, Toast.LENGTH_LONG)
					.show();
		} else {
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// backToSelection closes this screen outright. dbListChanged starts task 2, and
		// onFinishedRequest reloads the current tab and clears the flag when that task succeeds.
		if (Const.backToSelection) {
			finish();
		} else if (Const.dbListChanged) {
			ProgressDialog dialog = PopupController.getProgressDialog(this,
					getString(R.string.updating));
			new NetworkUtility((byte) 2).setDialog(dialog).execute();
		}
	}

	/**
	 * Adds one button per tab entry, tagged with the tab key (read back as an Integer in onClick)
	 * and labelled with the value. IDs are set to -i, so the first button gets 0 and the second
	 * -1; this keeps them distinct for toggleTabs. act must also implement View.OnClickListener,
	 * or the cast throws. API 23 is targeted for Context.getColorStateList; older versions go
	 * through Resources.
	 */
	@TargetApi(23)
	static void generateTabs(AbstractActivity act) {
		LinearLayout bar = (LinearLayout) act.findViewById(R.id.tab_buttons);
		for (byte i = 0; i < DataSingleton.get().tabs.size(); i++) {
			Button btn = new Button(act);
			btn.setTag(DataSingleton.get().tabs.keyAt(i));
			btn.setText(DataSingleton.get().tabs.valueAt(i));
			bar.addView(btn);
			btn.setId(-1 * i);
			btn.setOnClickListener((View.OnClickListener) act);
			if (Build.VERSION.SDK_INT < 23) {
				btn.setTextColor(act.getResources().getColorStateList(R.color.tabtext));
			} else {
				btn.setTextColor(act.getColorStateList(R.color.tabtext));
			}
		}
	}

	/**
	 * The current button is disabled to mark it as selected, and every other child is re-enabled.
	 * This works by comparing IDs, so IDs in the bar must be distinct.
	 */
	static void toggleTabs(AbstractActivity act, Button current) {
		LinearLayout bar = (LinearLayout) act.findViewById(R.id.tab_buttons);

		current.setEnabled(false);

		for (byte i = 0; i < bar.getChildCount(); i++) {
			Button btn = (Button) bar.getChildAt(i);
			if (btn.getId() != current.getId()) {
				btn.setEnabled(true);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			// The search tab loads tab 0 and reapplies any query already typed, so the filtered
			// view survives switching tabs.
			case R.id.btn_tab_search:
				toggleTabs(this, (Button) view);
				adapter.loadTab((short) 0, true);
				search.setVisibility(View.VISIBLE);
				if (searchView.getQuery().length() > 0) {
					adapter.getFilter().filter(searchView.getQuery());
				}
				break;

			// DB search
			case R.id.btn_searchResults:
				// Offline mode is rejected before the connectivity check. Task 21 sends the query,
				// and on success the adapter adds the databases with matches.
				if (Config.offline) {
					Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG)
							.show();
					return;
				} else if (!NetworkUtility.isOnline(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				new NetworkUtility((byte) 21).setDialog(
						PopupController.getProgressDialog(this, R.string.please_wait)).execute(
						searchView.getQuery().toString());

				break;

			case R.id.btn_cancel:
				finish();
				break;

			// The button's own view ID travels as the "task" extra to WebViewActivity.
			case R.id.btn_buyDBs:
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
				intent.putExtra("task", view.getId());
				startActivity(intent);
				break;

			case R.id.btn_DBs_selected:
				// Stops at the first selected database; one is enough to continue.
				boolean found = false;
				for (short i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).isSelected()) {
						found = true;
						break;
					}
				}

				if (!found) {
					Toast.makeText(getApplicationContext(), R.string.please_select_one_db, Toast.LENGTH_LONG)
							.show();
					return;
				}

				boolean showExtra = ((CheckBox) findViewById(R.id.cb_extra)).isChecked();

				// ExtratextActivity is used when the box is ticked or extra text cannot be
				// skipped. Otherwise task 4 runs directly, and its Result[] opens
				// SelectEntriesActivity.
				if (showExtra || !Features.canSkipExtraText()) {
					intent = new Intent(getApplicationContext(), ExtratextActivity.class);
					startActivity(intent);
				} else {
					if (Config.offline) {
						Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG)
								.show();
					} else if (!NetworkUtility.isOnline(getApplicationContext())) {
						Toast.makeText(getApplicationContext(), R.string.connect_to_internet,
								Toast.LENGTH_LONG).show();
					} else {
						new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(this))
								.execute(
										IO_Util
												.generateDBList(DataSingleton.get().getDBs(), getTestType(),
														(short) -1));
					}
				}
				break;

			default:
				// Only the generated tab buttons carry a tag. The Integer key is narrowed to short
				// for loadTab, and untagged unknown views are just logged.
				if (view.getTag() != null) {
					short key = ((Integer) view.getTag()).shortValue();
					toggleTabs(this, (Button) view);
					adapter.loadTab(key, true);
					adapter.notifyDataSetChanged();
					search.setVisibility(View.GONE);
				} else
					DebugUtility.logError("Unbekannte ID!");
				break;
		}
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData) {
		// A null success counts as failure, and failed requests are dropped without feedback.
		boolean succeeded = success == null ? false : success;

		if (!succeeded)
			return;

		switch (task) {

			case 2:
				if (Const.dbListChanged) {
					adapter.reloadCurrentTab();
					Const.dbListChanged = false;
				}
				break;

			case 4:
				Intent intent = new Intent(getApplicationContext(), SelectEntriesActivity.class);
				intent.putExtra(SelectEntriesActivity.EXTRA_RESULTS, (Result[]) resultData);
				startActivity(intent);
				break;

			case 21:
				adapter.addDBsWithMatchingResults();
				break;

			default:
				DebugUtility.logError("missing case for Net-task " + task);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DebugUtility.log("onDBItemClick");
		Intent intent = new Intent(getApplicationContext(), ResultDetailsActivity.class);
		// The list item id is passed on as the database ID.
		intent.putExtra(ResultDetailsActivity.EXTRA_DB_ID, (int) id);
		startActivity(intent);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting is consumed and does nothing; the server search only starts from the search
		// button.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every keystroke clears the search results stored on all shared DB objects before
		// filtering locally, so matches from an earlier server search are not shown for a new
		// query.
		btnDBSearch.setEnabled(!newText.isEmpty());
		for (DB db : DataSingleton.get().getDBs()) {
			db.setSearchResult("");
		}
		adapter.getFilter().filter(newText);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stored search results are cleared only when a query was typed, because an empty query
		// never set them here.
		if (searchView.getQuery().length() > 0) {
			for (DB db : DataSingleton.get().getDBs()) {
				db.setSearchResult("");
			}
		}
	}

}
