/*
 * Shows the current user's note, future note and show-front flag from DataSingleton, and toggles
 * between viewing and editing them with one button. Leaving edit mode writes the values to the
 * in-memory user and then replaces that user's entry in the stored list. Pressing back while
 * editing asks first: yes saves and leaves, no leaves without saving, cancel stays.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNoteActivity extends AbstractActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * The enabled state of currentText serves as the edit-mode flag for onClick and onBackPressed;
     * onCreate never sets it, so the layout decides the starting mode.
     */
    private EditText currentText;
    private EditText futureText;
    private Button btn;
    private CheckBox cb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_text);
        currentText = (EditText) findViewById(R.id.et_user_note);
        futureText = (EditText) findViewById(R.id.et_future_note);
        cb = (CheckBox) findViewById(R.id.cb_show_front);
        btn = (Button) findViewById(R.id.btn_edit_save);
        btn.setOnClickListener(this);
        // Fields are filled from the in-memory user, not from storage.
        cb.setChecked(DataSingleton.get().currentUser.showFutureText());
        currentText.setText(DataSingleton.get().currentUser.getUserText());
        futureText.setText(DataSingleton.get().currentUser.getFutureText());

    }


    @Override
    public void onClick(View v) {
        if (!currentText.isEnabled()) {
            btn.setText(getString(R.string.save).toUpperCase(Locale.getDefault()));

            //	Activate text field for editing
            futureText.setEnabled(true);
            currentText.setEnabled(true);
            cb.setEnabled(true);

        } else {
            // The fields are disabled before saving, so a later back press no longer asks about
            // unsaved changes.
            btn.setText(R.string.edit);

            //	Deactivate text field
            futureText.setEnabled(false);
            currentText.setEnabled(false);
            cb.setEnabled(false);

            //	Save the changes
            saveUser();
        }
    }

    @Override
    public void onBackPressed() {
        if (!currentText.isEnabled()) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.error_unsaved_changes)
                    .setPositiveButton(R.string.yes, this)
                    .setNegativeButton(R.string.no, this)
                    .setNeutralButton(R.string.cancel, null)
                    .show();
        }
    }

    private void saveUser() {
        // The in-memory user changes first and keeps the new values even if the file write below
        // fails.
        DataSingleton.get().currentUser.setShowFutureText(cb.isChecked());
        DataSingleton.get().currentUser.setFutureText(futureText.getText().toString());
        DataSingleton.get().currentUser.setUserText(currentText.getText().toString());
        try {
            // The first stored entry whose ID equals the current user's is replaced; with no match
            // the list is written back unchanged.
            JSONArray users = IO_Util.loadUsers(this);
            //	Iterate over all users
            for (short j = 0; j < users.length(); j++) {
                //	Load user data for this entry
                User user = new User((JSONObject) users.get(j));
                //	Check if this is the current user
                if (user.getID() == DataSingleton.get().currentUser.getID()) {
                    //	Replace the user in the JSON with the current one
                    users.put(j, DataSingleton.get().currentUser.toJSON());
                    //	Stop iterating over users
                    break;
                }
            }
            //	Save the updated user list
            IO_Util.saveUsers(users, this);
        } catch (JSONException e) {
            // A JSON error is only logged, while an I/O error also shows a toast.
            e.printStackTrace();
            DebugUtility.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
            DebugUtility.logException(e);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive has no break, so it saves and falls through to leave like negative. Calling
        // super.onBackPressed skips this class's unsaved-changes check.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveUser();
            case DialogInterface.BUTTON_NEGATIVE:
                super.onBackPressed();
                break;
        }
    }
}
