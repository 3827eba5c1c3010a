/*
 * Shows one of three instruction texts, chosen by EXTRA_TYPE: "send", "test" or "sendExpl". It
 * returns RESULT_OK only when the user ticks the confirmation checkbox and taps next. With
 * EXTRA_NO_NEXT the next button and checkbox are hidden, and the Config skip flags are ignored, so
 * the text is only shown. When Config.askForWifi is set, a dialog first asks for the connection
 * type, stores the answer in NetworkUtility.onlyWLAN and saves the config. Going back from the
 * "sendExpl" screen sets Const.backToSelection when test results are not shown.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.Features;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.NetworkUtility;

import java.io.IOException;

import org.json.JSONException;

/**
 * Aktivität zur Darstellung der allgemein Hinweise
 *
 */
public class RulesActivity extends AbstractActivity implements View.OnClickListener {
	/**
	 * Intent-Extra für die Art der Aktivität:
	 * "test": Allgemeine Informationen zum Test
	 * "send": Informationen zum Senden
	 * "sendExpl": Erklärungstext zum Senden
	 */
	public static final String EXTRA_TYPE = "type";
	/**
	 * Intent-Extra, das den Weiter-Button und die Bestätigung ausblendet.
	 */
	public static final String EXTRA_NO_NEXT = "no_next";

	/**
	 * Read from the intent extras in onCreate and used for the switch and in onBackPressed; the
	 * extras must contain EXTRA_TYPE.
	 */
	private String type;
	private boolean noNext = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rules);

		type = getIntent().getExtras().getString(EXTRA_TYPE);

		// The dialog is only shown here; the answer is handled later in its click listener.
		if (Config.askForWifi) {
			// Ask user of internet type
			showWifiMessage();
		}

		noNext = getIntent().getBooleanExtra(EXTRA_NO_NEXT, false);
		// Without next and the checkbox, the back button is the only way out, and no RESULT_OK can
		// be set.
		if (noNext) {
			findViewById(R.id.btn_next).setVisibility(View.GONE);
			findViewById(R.id.cb_noRules).setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.btn_next)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_back)).setOnClickListener(this);

		switch (type) {

		case "send":
			// A skip flag only applies when the next button is shown.
			if (Config.skipSendRules && !noNext) {
				finish();
			}
			((TextView) findViewById(R.id.tv_instructions)).setText(NetworkUtility
					.parseHTML(getString(R.string.instructionsForSending)));
			((TextView) findViewById(R.id.tv_rulesHead)).setText(R.string.stepsManual);
			break;
		// The "test" case keeps the layout's heading and only replaces the text.
		case "test": // start new research
			if (Config.skipTestRules && !noNext) {
				finish();
			}
			((TextView) findViewById(R.id.tv_instructions)).setText(NetworkUtility
					.parseHTML(getString(R.string.instructionalText)));
			break;
		case "sendExpl":
			if (Config.skipSendExplanation && !noNext) {
				finish();
			}
			((TextView) findViewById(R.id.tv_instructions)).setText(NetworkUtility
					.parseHTML(getString(R.string.explanationForSending)));
			((TextView) findViewById(R.id.tv_rulesHead)).setText(R.string.sendHintsHead);
			break;
		default:
			DebugUtility.logError("Unknown type for RulesActivity!");
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_next:
			// Next succeeds only with the checkbox ticked; otherwise a toast asks for confirmation
			// and the activity stays open.
			if (((CheckBox) findViewById(R.id.cb_noRules)).isChecked()) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.please_confirm, Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.btn_back:
			// Routed through onBackPressed so that the backToSelection rule also applies to this
			// button.
			onBackPressed();
			break;
		default:
			DebugUtility.log("Unbekannte ID!");
			break;
		}
	}

	private void showWifiMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.internet_type);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button is "always". Any other button restricts to WLAN.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					NetworkUtility.onlyWLAN = false;
				} else {
					NetworkUtility.onlyWLAN = true;
				}
				// Cleared before saving, so the question is not asked again. If saving fails, a
				// toast is shown, but the in-memory flag and onlyWLAN have already changed.
				Config.askForWifi = false;
				try {
					IO_Util.saveConfig(getApplicationContext());
				} catch (JSONException | IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_saving_conf,
							Toast.LENGTH_SHORT).show();
					DebugUtility.logException(e);
				}
			}
		};
		builder.setPositiveButton(R.string.always, clickListener);
		builder.setNegativeButton(R.string.wifi_only, clickListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// The flag is set before super.onBackPressed closes the activity.
		if (!Features.showTestResults(this) && type.contentEquals("sendExpl")) {
			Const.backToSelection = true;
		}
		super.onBackPressed();
	}
}
