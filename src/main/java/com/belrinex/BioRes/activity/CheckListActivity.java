/*
 * Shows one of the user's checklists and passes the selected entries on to a send configuration
 * step. The stored checklist in DataSingleton is split into sendable and unsendable entries, and
 * both parts go to CheckListAdapter. The adapter's selection indexes are mapped back to those
 * entries for deleting, moving to another list or sending. Per-list metadata holds a modification
 * time and the last send configuration. It is loaded in onCreate, shown on the test-parameters
 * checkbox, and cleared after deletes, moves and changed potencies. Sending either reuses that
 * configuration or, with the checkbox ticked, first starts TestActivity and stores a configuration
 * that comes back in onActivityResult.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.adapter.CheckListAdapter;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SendConfig;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.utils.DataUtility;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.belrinex.BioRes.utils.PopupController;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckListActivity extends SelectResultsActivity implements
		OnCheckListSelectedListener {
	/**
	 * Intent extra key for the byte index of the checklist to show; when it is absent, list 0 is
	 * used.
	 */
	public final static String EXTRA_LIST_INDEX = "index";
	private CheckBox cbTestParams;
	/**
	 * Which of the user's checklists this screen edits; used for all list reads, writes and
	 * metadata calls here.
	 */
	private byte listIndex = 0;
	/**
	 * Send configuration stored in the list metadata; null when none was saved or after the list
	 * changed, and then the next send opens SendConfigActivity without preset parameters.
	 */
	private SendConfig lastConfig = null;
	/**
	 * Last modification time in milliseconds; 0 means no metadata was read, and the checkbox label
	 * then shows no dates.
	 */
	private long lastMod = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No user after a restore that could not find one: there is no checklist to show.
		if (DataSingleton.get().currentUser == null) {
			finish();
			return;
		}

		listIndex = getIntent().getByteExtra(EXTRA_LIST_INDEX, (byte) 0);

		findViewById(R.id.ll_search).setVisibility(View.GONE);

		final TextView tvHead = ((TextView) findViewById(R.id.tv_tab2Head));
		if (Features.getMaxChecklists() > 1)
			tvHead.setText(getString(R.string.source1) + "\n"
					+ DataUtility.getCheckListAlias(listIndex,
							getString(R.string.checklist)));
		else
			tvHead.setText(R.string.source1);

		// A send cost of 0 gives the free label; otherwise, for example, a cost of 5 yields a
		// two-line text naming 5 credits and a payment notice.
		final String buttonText = DataSingleton.get().credits_send == 0 ? getString(R.string.send_for_free)
				: getString(R.string.sending_costs)
						+ ":"
						+ DataSingleton.get().credits_send
						+ " "
						+ getString(R.string.credits)
						+ '\n'
						+ getString(R.string.you_will_pay_credits);
		final View footer = FlowController.inflateCancelDeleteNext(this, this,
				buttonText);
		cbTestParams = ((CheckBox) footer.findViewById(R.id.cb_test_params));
		cbTestParams.setVisibility(View.VISIBLE);
		// The button for moving entries into another list appears only when more than one
		// checklist is allowed; its chooser reports back through onListSelected.
		if (Features.getMaxChecklists() > 1) {
			final Button btToList = ((Button) footer
					.findViewById(R.id.btn_to_other_list));
			btToList.setOnClickListener(this);
			btToList.setVisibility(View.VISIBLE);
		}
		getListView().addFooterView(footer);

		final TextView tvEmptyList = new TextView(this);
		tvEmptyList.setText("leere Liste");
		getListView().setEmptyView(tvEmptyList);

		if (Features.isLandscape())
			findViewById(R.id.btn_invert_selection).setOnClickListener(this);
		else
			findViewById(R.id.btn_invert_selection).setVisibility(View.GONE);

		// items[0] holds the sendable and items[1] the unsendable entries, each in list order.
		final Result[][] items = splitChecklist(listIndex);
		setAdapter(new CheckListAdapter(this, items[0], true, items[1]));

		// With no sendable entry there is nothing to send, so the send button is hidden and its
		// listener removed.
		if (items[0].length == 0) {
			final Button btn = ((Button) footer
					.findViewById(R.id.btn_DBs_selected));
			btn.setVisibility(View.GONE);
			btn.setOnClickListener(null);
		}

		// Metadaten der Liste laden
		try {
			// Metadata is read per user and list; a null result leaves lastMod at 0 and lastConfig
			// null, and a missing "conf" object reaches SendConfig.parse as null.
			final JSONObject json = IO_Util.getCheckListMetaData(
					DataSingleton.get().currentUser.getID(), listIndex, this);
			if (json != null) {
				lastMod = json.getLong("mod");
				lastConfig = SendConfig.parse(json.optJSONObject("conf"));
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			DebugUtility.logException(e);
			Toast.makeText(getApplicationContext(), R.string.error_io_read,
					Toast.LENGTH_LONG).show();
			// A read or parse failure ends the screen instead of showing a list whose dates and
			// configuration are unknown.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateCheckboxLabel();
		// DisplayLightActivity sets Const.backToSelection when a light test is cancelled or its
		// answer fails, so this list closes on return; updateChecklistView is a one-shot flag and
		// is reset before the redraw.
		if (Const.backToSelection)
			finish();
		else if (Const.updateChecklistView) {
			Const.updateChecklistView = false;
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Builds the checkbox text from the label, plus the modification date and, if a configuration
	 * is stored, its test date in parentheses; with lastMod at 0 only the bare label remains.
	 */
	private void updateCheckboxLabel() {
		String text = getString(R.string.test_params);
		final java.text.DateFormat date = android.text.format.DateFormat
				.getMediumDateFormat(CheckListActivity.this);
		final java.text.DateFormat time = android.text.format.DateFormat
				.getTimeFormat(CheckListActivity.this);
		if (lastMod > 0) {
			final Date mod = new Date(lastMod);

			text += " ("
					+ String.format(getString(R.string.mod_date),
							date.format(mod), time.format(mod));

			if (lastConfig != null) {
				final Date test = new Date(lastConfig.time);
				text += ", "
						+ String.format(getString(R.string.test_date),
								date.format(test), time.format(test));
				// A saved configuration exists, so the box is unticked and sending reuses that
				// configuration by default instead of running the parameter test again.
				cbTestParams.setChecked(false);
			}

			text += ")";
		}
		cbTestParams.setText(text);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btn_delete:
			// Only a delete that removed something counts as a change: the stored configuration no
			// longer fits the list, and the modification time moves to now.
			if (deleteSelectedItems()) {
				lastConfig = null;
				lastMod = new Date().getTime();
				updateCheckboxLabel();
			}
			break;
		case R.id.btn_to_other_list:
			PopupController.showCheckListsDialog(this, this, listIndex);
			break;
		case R.id.btn_DBs_selected:

			// zuerst Liste gefüllt?
			final ArrayList<Result> resultsToSend = collectResults();

			// eventuelle unversendbare Proben mitzählen
			short unsendableCount = 0;
			// Unsendable selections are only counted for a notice and are never sent; selecting
			// nothing but unsendable entries still leads to the pick-one message below.
			short i;
			for (i = 0; i < getAdapter().getUnsendableSelection().length; i++)
				if (getAdapter().getUnsendableSelection()[i])
					unsendableCount++;

			if (resultsToSend.size() == 0) {
				Toast.makeText(getApplicationContext(),
						R.string.please_pick_one_item, Toast.LENGTH_LONG)
						.show();
				break;
			}

			// einstweilige Popuphinweise, bleiben nicht dauerhaft sichtbar
			if (unsendableCount > 0)
				Toast.makeText(
						getApplicationContext(),
						unsendableCount + " "
								+ getString(R.string.selected_unsendable),
						Toast.LENGTH_SHORT).show();

			// Changed potencies are written to the list first, and the stored configuration is
			// dropped because it was made for the old values.
			if (getAdapter().potenciesModified()) {
				IO_Util.saveCheckList(this, DataSingleton.get().currentUser
						.getID(), listIndex);
				lastConfig = null;
			}

			// prüfen ob Guthaben ausreicht
			short db_credits = 0;
			// Adds up the credits of each selected database; for example, databases costing 3 and
			// 4 need 7, so a balance of 6 shows the warning and stops. The check applies only when
			// the send module uses credits.
			for (i = 0; i < DataSingleton.get().getDBs().length; i++) {
				if (DataSingleton.get().getDBs()[i].isSelected())
					db_credits += DataSingleton.get().getDBs()[i].getCredits();
			}
			if (Modules.send.useCredits() && db_credits > 0
					&& DataSingleton.get().userCredits < db_credits) {
				final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.attention);
				dialog.setMessage(R.string.not_enough_credits);
				dialog.setNeutralButton(R.string.OK, null);
				dialog.show();
				break;
			}

			// Wenn das Häkchen gesetzt wurde, zunächst TestActivity starten
			if (cbTestParams.isChecked()) {
				// Titles are joined with ';', for example A;B;C, and left in
				// DataSingleton.extraText for the following test.
				final StringBuilder resultNames = new StringBuilder(
						resultsToSend.get(0).getTitle());
				for (i = 1; i < resultsToSend.size(); i++) {
					resultNames.append(';')
							.append(resultsToSend.get(i).getTitle());
				}
				DataSingleton.get().extraText = resultNames.toString();
				final Intent intent = new Intent(getApplicationContext(),
						TestActivity.class);
				intent.putExtra(EXTRA_TEST_TYPE, TestType.PARAMS);
				startActivityForResult(intent, REQUEST_TEST_PARAMS);
			} else {
				// Unticked box: go straight to sending, with lastConfig preset when one is stored.
				launchConfig(resultsToSend, lastConfig);
			}
			break;
		default:
			super.onClick(v);
		}
	}

	/**
	 * Passes the results as an array; the configuration extra is added only when one exists, so
	 * SendConfigActivity starts without preset values otherwise.
	 */
	private void launchConfig(final ArrayList<Result> resultsToSend,
			final SendConfig config) {
		final Result[] results = resultsToSend.toArray(new Result[0]);
		final Intent intent = new Intent(getApplicationContext(),
				SendConfigActivity.class);
		intent.putExtra(SendConfigActivity.EXTRA_RESULTS, results);
		if (config != null)
			intent.putExtra(SendConfigActivity.EXTRA_CONFIG_PARAMS, config);
		startActivity(intent);
	}

	/**
	 * Index i of the selection array matches adapter item i; for example, a selection of false,
	 * true, true yields items 1 and 2.
	 */
	private ArrayList<Result> collectResults() {
		final ArrayList<Result> resultsToSend = new ArrayList<Result>();
		for (short i = 0; i < getAdapter().getSelected().length; i++)
			if (getAdapter().getSelected()[i]) {
				resultsToSend.add(getAdapter().getItem(i));
			}
		return resultsToSend;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A request returning RESULT_OK with a configuration is handled here. The new
		// configuration is persisted with the unchanged modification time.
		if (resultCode == RESULT_OK && data.hasExtra(SendConfigActivity.EXTRA_CONFIG_PARAMS)) {
			lastConfig = (SendConfig) data
					.getSerializableExtra(SendConfigActivity.EXTRA_CONFIG_PARAMS);
			try {
				IO_Util.updateCheckListMeta(DataSingleton.get().currentUser
						.getID(), listIndex, this, lastMod, lastConfig);
			} catch (IOException e) {
				e.printStackTrace();
				DebugUtility.logException(e);
			}
			// Results are collected again from the current selection, so the configuration just
			// saved is applied to whatever is still selected.
			updateCheckboxLabel();
			launchConfig(collectResults(), lastConfig);
		}
	}

	/**
	 * Removes each selected entry from the stored checklist and returns whether any was selected.
	 * The adapter keeps its old items until both loops are done, so getItem positions still match
	 * the selection arrays.
	 */
	private boolean deleteSelectedItems() {
		boolean found = false;
		for (int i = 0; i < getAdapter().getSelected().length; i++)
			if (getAdapter().getSelected()[i]) {
				found = true;
				DataSingleton.get().removeCheckListItem(getAdapter().getItem(i),
						listIndex);
			}

		// die nicht versendbaren nachträglich
		short unsendableStart = (short) ((getAdapter().getSelected().length > 0) ? getAdapter()
				.getSelected().length + 1 : 2);
		// Unsendable entries are read at unsendableStart + i: with 3 sendable entries the first
		// unsendable one is item 4, and with none it is item 2.
		for (short i = 0; i < getAdapter().getUnsendableSelection().length; i++)
			if (getAdapter().getUnsendableSelection()[i]) {
				found = true;
				DataSingleton.get().removeCheckListItem(
						getAdapter().getItem(unsendableStart + i), listIndex);
			}

		if (!found)
			Toast.makeText(getApplicationContext(),
					R.string.please_pick_one_item, Toast.LENGTH_LONG).show();
		else
			// alte Liste neu aufteilen
			getAdapter().setItems(splitChecklist(listIndex));
		return found;
	}

	@Override
	public CheckListAdapter getAdapter() {
		return (CheckListAdapter) super.getAdapter();
	}

	/**
	 * Partitions the stored checklist by isSendable and keeps list order in both parts; an empty
	 * list yields two empty arrays.
	 */
	private static Result[][] splitChecklist(final byte listIndex) {
		final Result[][] arrays = new Result[2][0];
		final ArrayList<Result> sendable = new ArrayList<Result>();
		final ArrayList<Result> unsendable = new ArrayList<Result>();
		for (int i = 0; i < DataSingleton.get().getLength(listIndex); i++)
			if (DataSingleton.get().getCheckListItem(i, listIndex)
					.isSendable())
				sendable.add(DataSingleton.get().getCheckListItem(i, listIndex));
			else
				unsendable.add(DataSingleton.get().getCheckListItem(i,
						listIndex));

		arrays[0] = sendable.toArray(new Result[0]);
		arrays[1] = unsendable.toArray(new Result[0]);
		return arrays;
	}

	@Override
	public void onListSelected(final byte otherListIndex) {
		// IO_Util.remember copies the selected entries into the other list and returns two counts.
		// The first is reported as remembered, and the second is shown as already remembered only
		// when it is above zero.
		final short[] remembered = IO_Util.remember(getAdapter(), otherListIndex);
		Toast.makeText(
				getApplicationContext(),
				remembered[0]
						+ " "
						+ getString(R.string.entries_remembered)
						+ ((remembered[1] > 0) ? " - " + remembered[1] + ' '
								+ getString(R.string.entries_already_remembered)
								: ""), Toast.LENGTH_SHORT).show();
		// The copied entries are then removed here, so the move changes this list; with nothing
		// selected, deleteSelectedItems shows its pick-one message.
		deleteSelectedItems();
		lastConfig = null;
		lastMod = new Date().getTime();
		updateCheckboxLabel();
	}

	@Override
	Object getFirstSelectedItem() {
		// A negative index means nothing is selected and gives null.
		final short index = getFirstSelectedItemIndex();
		return index < 0 ? null : getAdapter().getItem(index);
	}
}
