package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.PopupController;

/**
 * The extra-text step of manual sending: keeps the text, then loads the entries of the chosen DBs
 * (task 4) for SelectEntriesActivity, as SelectDBsActivity does without this step.
 */
public class ExtratextActivity extends AJAX_Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extratext);
		((EditText) findViewById(R.id.et_extraText)).setText(DataSingleton.get().extraText);
		findViewById(R.id.btn_extraTextDone).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		DataSingleton.get().extraText = ((EditText) findViewById(R.id.et_extraText)).getText().toString();
		if (Config.offline)
			Toast.makeText(getApplicationContext(), R.string.not_when_offline, Toast.LENGTH_LONG).show();
		else if (!NetworkUtility.isOnline(getApplicationContext()))
			Toast.makeText(getApplicationContext(), R.string.connect_to_internet, Toast.LENGTH_LONG).show();
		else
			new NetworkUtility((byte) 4).setDialog(PopupController.getProgressDialog(this))
					.execute(IO_Util.generateDBList(DataSingleton.get().getDBs(), getTestType(), (short) -1));
	}

	@Override
	public void onFinishedRequest(byte task, Boolean success, Object resultData) {
		if (task == 4 && success != null && success) {
			Intent intent = new Intent(getApplicationContext(), SelectEntriesActivity.class);
			intent.putExtra(SelectEntriesActivity.EXTRA_RESULTS, (Result[]) resultData);
			startActivity(intent);
		}
	}
}
