/*
 * Base for selection screens built on layout_select_entry. It hides the tab bar, shows tab2, and
 * wires the list with an empty view and item clicks. Subclasses supply the adapter through
 * setAdapter after super.onCreate, because getAdapter returns null until then. Result items open
 * details through FlowController, and a finished request shows them.
 */
package com.belrinex.BioRes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.InvertableAdapter;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FlowController;

public abstract class SelectResultsActivity extends AJAX_Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView listView;

	private InvertableAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_entry);

		findViewById(R.id.tab_buttons).setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.lv_DBs);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(findViewById(R.id.list_empty));

		findViewById(R.id.tab2).setVisibility(View.VISIBLE);
	}

	abstract Object getFirstSelectedItem();

	/**
	 * Returns the lowest selected index or -1; for example, flags {false, true, true} give 1.
	 */
	short getFirstSelectedItemIndex() {
		for (short i = 0; i < getAdapter().getSelected().length; i++) {
			if (getAdapter().getSelected()[i])
				return i;
		}
		return -1;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.btn_invert_selection:
			adapter.invertChoice();
			break;

		case R.id.btn_cancel:
			onBackPressed();
			break;

		default:
			DebugUtility.logError("Unbekannte ID!");
			break;
		}
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData) {
		// Only a successful request shows details, with resultData cast to Result.
		if (success)
			FlowController.showResultDetails(this, (Result) resultData);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object res = getAdapter().getItem(position);

		// Non-Result items are ignored.
		if (res instanceof Result)
			FlowController.loadResultDetails(this, (Result) res);
	}

	public void setAdapter(InvertableAdapter adapter) {
		this.adapter = adapter;
		this.listView.setAdapter(adapter);
	}

	public InvertableAdapter getAdapter() {
		return adapter;
	}

	public ListView getListView() {
		return listView;
	}
}
