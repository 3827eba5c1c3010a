/*
 * Shows the results handed over in EXTRA_RESULTS and lets the user send or remember entries.
 * EXTRA_MODE selects the mode: "FS" is music mode, "BS" is music base mode, anything else is
 * normal. Sending uses only the first selected entry. In normal mode the user first picks a check
 * list, the selection is remembered there, and the send explanation flow runs. Base mode instead
 * returns the item ID via setResult and finishes. Layout, list setup and the cancel and invert
 * fallbacks come from SelectResultsActivity.
 */
package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.ResultListAdapter;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.PopupController;

public class SelectEntriesActivity extends SelectResultsActivity implements SearchView.OnQueryTextListener {

	private boolean musicMode = false;
	private boolean musicBaseMode = false;

	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_RESULTS = "results";
	private SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() must be non-null. A missing mode yields "", which leaves both flags false.
		String mode = getIntent().getExtras().getString(EXTRA_MODE, "");
		musicMode = mode.contentEquals("FS");
		musicBaseMode = mode.contentEquals("BS");

		// A missing results extra becomes an empty array, so the adapter always gets an array.
		Result[] res = (Result[]) getIntent().getSerializableExtra(EXTRA_RESULTS);

		if (res == null) {
			res = new Result[0];
		}

		searchView = (SearchView) findViewById(R.id.sv_list_filter);
		findViewById(R.id.btn_searchResults).setVisibility(View.GONE);
		setAdapter(new ResultListAdapter(this, res, true, musicMode || musicBaseMode, false));

		// The filter box is shown only for 50 or more entries; below that it is hidden and no
		// listener is attached.
		if (getAdapter().getTotalCount() < 50) {
			searchView.setVisibility(View.GONE);
		} else {
			searchView.setOnQueryTextListener(this);
		}

		((TextView) findViewById(R.id.tv_tab2Head)).setText(R.string.source2);

		findViewById(R.id.rl_buttons).setVisibility(View.VISIBLE);

		findViewById(R.id.btn_send).setOnClickListener(this);

		if (musicMode || musicBaseMode) {
			findViewById(R.id.btn_remember).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_remember).setOnClickListener(this);
		}

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setText(R.string.back);

		findViewById(R.id.btn_invert_selection).setVisibility(View.GONE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Const.backToSelection) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_send:
			// Needs at least one selection; getFirstSelectedItem relies on this check.
			if (getFirstSelectedItemIndex() == -1) {
				Toast.makeText(getApplicationContext(), R.string.please_pick_one_sendable_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			final Result[] results = new Result[] { getFirstSelectedItem() };

			if (!musicMode && !musicBaseMode) {
				PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener() {
					@Override
					public void onListSelected(byte index) {

						// res[0] is shown as the number newly remembered and res[1] as already
						// remembered. For example, 3 and 1 give "3 … - 1 …", while 3 and 0 end
						// with ".".
						short[] res = IO_Util.remember(getAdapter(), index);

						Toast.makeText(getApplicationContext(),
								res[0] + " " + getString(R.string.entries_remembered)
										+ (res[1] != 0 ? " - " + res[1] + " "
												+ getString(R.string.entries_already_remembered) : "."),
								Toast.LENGTH_SHORT).show();

						// Unless configured to skip, the send step is wrapped in the "sendExpl"
						// rules screen; otherwise the runnable is started directly.
						if (!Config.skipSendExplanation) {
							showRules(FlowController.getOnSendExplanation(SelectEntriesActivity.this,
									results, index), "sendExpl");
						} else {
							FlowController.getOnSendExplanation(SelectEntriesActivity.this, results, index)
									.run();
						}
					}
				});
			} else { // music or music base mode
				if (musicBaseMode) {
					// The selected item's ID is used as the result code for the caller.
					setResult(getFirstSelectedItem().getItemID());
					finish();
				} else {
					if (!Config.skipSendExplanation) {
						showRules(FlowController.getOnSendExplanation(this, results), "sendExpl");
					} else {
						FlowController.getOnSendExplanation(this, results).run();
					}
				}
			}

			break;

		case R.id.btn_remember:
			PopupController.showCheckListsDialog(this, new OnCheckListSelectedListener() {
				@Override
				public void onListSelected(byte index) {
					short[] res = IO_Util.remember(getAdapter(), index);

					Toast.makeText(
							getApplicationContext(),
							res[0]
									+ " "
									+ getString(R.string.entries_remembered)
									+ (res[1] != 0 ? " - " + res[1] + " "
											+ getString(R.string.entries_already_remembered) : "."),
							Toast.LENGTH_SHORT).show();
				}
			});
			break;

		default:
			super.onClick(view);
			break;
		}
	}

	/**
	 * Needs a selection: an index of -1 would index outside the results array.
	 */
	@Override
	public Result getFirstSelectedItem() {
		return getAdapter().getResults()[getFirstSelectedItemIndex()];
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling; filtering already
		// happens on every change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		getAdapter().getFilter().filter(newText);
		return true;
	}

	@Override
	public ResultListAdapter getAdapter() {
		return (ResultListAdapter) super.getAdapter();
	}

	public boolean isMusicMode() {
		return musicMode;
	}

	public boolean isMusicBaseMode() {
		return musicBaseMode;
	}
}
