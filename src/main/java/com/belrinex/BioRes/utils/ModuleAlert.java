/*
 * Builds a warning dialog saying that a bookable item (a module or a DB set) ends soon. The
 * positive button opens WebViewActivity with a "task" extra holding a view ID chosen from the item
 * type and item ID. The negative button runs the caller's callback instead. The constructor sets
 * the title, message and both buttons, then calls create().
 */
package com.belrinex.BioRes.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.WebViewActivity;

/**
 * Pop-Up zum Führen zum Modul-Kauf
 */
public class ModuleAlert extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	/**
	 * Runs for every click that is not the positive button; when null, such a click does nothing.
	 */
	private Runnable callback;
	private Bookable type;
	/**
	 * Only read for MODULE, where it picks the view ID sent to the booking page; a DBSET ignores
	 * it.
	 */
	private int itemID;

	public ModuleAlert(Context context, String moduleName, int id, Bookable type, Runnable onNegativeButtonClicked) {
		super(context);
		this.callback = onNegativeButtonClicked;
		this.type = type;
		this.itemID = id;

		setTitle(R.string.hint_title);

        // Stays empty for an unrecognised type, so the message then shows the module name with no
        // type word before it.
        String bType = "";
        switch(type) {
            case MODULE:
                bType = context.getString(R.string.module);
                break;
            case DBSET:
                bType = context.getString(R.string.dbset);
                break;
            default:
                DebugUtility.log("Unbekannter Typ!");
        }
		// A space is added after the first text, but none between the type word and the module
		// name.
		setMessage(context.getString(R.string.ending_soon1)+" "+bType+moduleName+context.getString(R.string.ending_soon2));

		setPositiveButton(R.string.extend, this);
		setNegativeButton(R.string.proceed_anyway, this);

		create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive and negative buttons are set, so the else branch serves the negative
		// button.
		if(which == DialogInterface.BUTTON_POSITIVE) {
            // Gehe zur Buchungs-Seite
			Intent intent = new Intent(getContext().getApplicationContext(), WebViewActivity.class); // Intent, um ins Internetmenü zu gelangen
            // Stays 0 for an unknown module ID or type, so the activity then receives task 0.
            int fastAccess = 0;
            switch(type) {
                case MODULE:
                    switch(itemID) { // Button für die Buchungsseite abhängig vom Modul
                        // IDs 6 and 11 have no case and fall through to the default log entry,
                        // which leaves fastAccess at 0.
                        case 1:
                            // Sende-Modul
                            fastAccess = R.id.btn_send;
                            break;
                        case 2:
                            // Benutzer-Modul
                            fastAccess = R.id.btn_changeAccount;
                            break;
                        case 3:
                            // Synchronisations-Modul
                            fastAccess = R.id.cb_doBackup;
                            break;
                        case 4:
                            // Licht-Modul
                            fastAccess = R.id.btn_lightTest;
                            break;
                        case 5:
                            // Orgon-Modul
                            fastAccess = R.id.btn_orgonTest;
                            break;
                        case 7:
                            // Dioden-Modul
                            fastAccess = R.id.rb_diode;
                            break;
                        case 8:
                            fastAccess = R.id.btn_sendCheckList;
                            break;
                        case 9:
                            // Foto-Modul
                            fastAccess = R.id.cb_second_pic;
                            break;
                        case 10:
                            // Musik-Modul
                            fastAccess = R.id.btn_musicTest;
                            break;
                        case 12:
                            fastAccess = R.id.btn_user_export;
                            break;
                        default:
                            DebugUtility.log("Unbekannte ID!");
                    }
                    break;
                case DBSET:
                    fastAccess = R.id.btn_buyDBs;
                    break;
                default:
                    DebugUtility.log("Unbekannter Typ!");
            }
			// The chosen view resource ID travels as an int under the key "task".
			intent.putExtra("task", fastAccess);
			// The Intent is built with the application context, but it is started through the
			// builder's own context.
			getContext().startActivity(intent); // Starte Activity
		} else if(callback!=null)
			callback.run();
	}

    /**
     * Decides both the word shown in the message and which booking target the positive button
     * opens.
     */
    public enum Bookable {
        MODULE, DBSET
    }
}
