/*
 * Static helpers that build the app's dialogs. These are a checklist picker with rename on long
 * click, a back-to-main-menu popup, non-cancelable progress dialogs, a user-type chooser and a GPS
 * warning; one more helper opens a settings panel. The picker and addChecklistNamesToAdapter share
 * one convention: the checklist at excludeIndex is left out of the list. List positions at or
 * after that index are therefore shifted up by one to get the real checklist index.
 */
package com.belrinex.BioRes.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.interfaces.CheckListNameProvider;
import com.belrinex.BioRes.interfaces.OnCheckListSelectedListener;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.User;
import com.belrinex.BioRes.view.ProgressDialog;

import java.io.IOException;

import org.json.JSONException;

/**
 * Klasse, die Pop-Ups oder deren Daten erstellt.
 */
@SuppressWarnings("CanBeFinal")
public class PopupController {

    /**
     * Zeigt alle Checklisten an.
     * @param listener Ein {@link OnCheckListSelectedListener}.
     * @see #showCheckListsDialog(BaseActivity, OnCheckListSelectedListener, byte)
     */
    public static void showCheckListsDialog(BaseActivity ctx, OnCheckListSelectedListener listener) {
        // -1 excludes no checklist, so every checklist is offered.
        showCheckListsDialog(ctx, listener, (byte) -1);
    }

    /**
     * Erstellt ein Popup, das den "Zurück zum Hauptmenü"-Button hat.
     * @param msg Die anzuzeigende Nachricht.
     * @see #showCheckListsDialog(BaseActivity, OnCheckListSelectedListener)
     */
    public static void showBackToMainMenuPopup(TestActivity act, String msg) {
        AlertDialog.Builder builder=new AlertDialog.Builder(act);
        // The neutral button reuses the activity's own listener for returning to the main screen.
        builder.setNeutralButton(R.string.back_to_main_menu, act.backToMainScreenListener);
        builder.setTitle("");
        builder.setMessage(msg);
        builder.show();
    }

    /**
     * Zeigt ein Popup, um Checklisten auswählen zu können.
     *
     * @param listener     Ein {@link OnCheckListSelectedListener}.
     * @param excludeIndex Was soll ausgelassen werden (-1 für "keine")?
     * @see #showBackToMainMenuPopup(TestActivity, String)
     */
    public static void showCheckListsDialog(BaseActivity ctx, OnCheckListSelectedListener listener, byte excludeIndex) {
        // With only one checklist, no dialog is shown and index 0 is reported at once, without
        // looking at excludeIndex.
        if (Features.getMaxChecklists()==1)
            listener.onListSelected((byte) 0); // Nur ein Element
        else {
            final Dialog dialog = new Dialog(ctx);
            // Final so that the rename handler can clear the adapter and fill it again.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line);
            ListView view = new ListView(ctx);
            dialog.addContentView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dialog.setTitle(R.string.pick_checklist);

            view.setAdapter(adapter);
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    // Maps the list position back to a checklist index. With excludeIndex 2,
                    // positions 0 and 1 stay 0 and 1, and position 2 becomes checklist 3.
                    int i = (excludeIndex > -1 && position >= excludeIndex ? position + 1 : position);
                    listener.onListSelected((byte) i);
                }
            });
            // Chosen once when the dialog opens. Names are read and saved either on the current
            // user or through a new Config instance.
            final CheckListNameProvider nameProvider;
            if(Config.useIndividualCheckListNames)
                nameProvider=DataSingleton.get().currentUser;
            else
                nameProvider=new Config();

            // Checkliste per langem Klick umbenennen
            view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Uses the same position-to-index mapping as a normal click, so the right
                    // checklist gets renamed.
                    final int pos = (excludeIndex > -1 && position >= excludeIndex ? position + 1 : position);
                    AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                    final EditText et=new EditText(ctx);
                    et.setText(nameProvider.getCheckListName((byte) pos));
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is set and the list rebuilt before saving. If saving then
                            // fails, the new name stays in memory and on screen, and only a toast
                            // reports the error.
                            nameProvider.setCheckListName((byte) pos, et.getText().toString());
                            adapter.clear();
                            addChecklistNamesToAdapter(adapter, ctx, excludeIndex);
                            adapter.notifyDataSetChanged();
                            try {
                                nameProvider.triggerSave();
                            } catch (IOException | JSONException ex) {
                                ex.printStackTrace();
                                DebugUtility.logException(ex);
                                Toast.makeText(ctx, R.string.error_while_saving, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null).setTitle(R.string.rename).setView(et).show();

                    // Returning true consumes the long click, so the item click handler does not
                    // run as well.
                    return true;
                }
            });
            addChecklistNamesToAdapter(adapter, ctx, excludeIndex);

            dialog.show();
        }
    }

    /**
     * Adds one entry for each index from 0 up to Features.getMaxChecklists() minus 1, skipping
     * excludeIndex. Each entry is the alias followed by its length in parentheses, for example
     * "Name (4)". R.string.checklist is passed along to getCheckListAlias.
     */
    static void addChecklistNamesToAdapter(ArrayAdapter<String> adapter, Context ctx, byte excludeIndex) {
        for (byte i = 0; i < Features.getMaxChecklists(); i++) {
            if (i != excludeIndex) adapter.add(DataUtility.getCheckListAlias(i, ctx.getString(R.string.checklist)) + " (" + DataSingleton.get().getLength(i) + ")");
        }
    }

    public static ProgressDialog getProgressDialog(BaseActivity parent) {
        return getProgressDialog(parent, parent.getString(R.string.loading));
    }

    public static ProgressDialog getProgressDialog(BaseActivity parent, int titleID) {
        return getProgressDialog(parent, parent.getString(titleID));
    }

    public static ProgressDialog getProgressDialog(BaseActivity parent, String title) {
        ProgressDialog prog = new ProgressDialog(parent);
        prog.setTitle(title);
        // Not cancelable by the user, so the caller must dismiss it.
        prog.setCancelable(false);

        return prog;
    }

    /**
     * Lässt den Typ eines neuen Benutzers auswählen und setzt ihn.
     *
     * @param newUser Ein {@link User} für einen neuen Benutzer.
     */
    public static void showUserTypePopup(final User newUser, final BaseActivity ctx, final Runnable callback) {
        final Dialog dialog = new Dialog(ctx);
        ListView view = new ListView(ctx);
        TextView text = new TextView(ctx);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Converts 10sp to pixels for the current display; the top and bottom padding use twice
        // that value.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, ctx.getResources().getDisplayMetrics());
        text.setPadding(padding, padding * 2, padding, padding * 2);
        text.setClickable(false);
        text.setText(R.string.no_user_type);
        dialog.setTitle(R.string.please_select);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The header takes list position 0, so the five types start at position 1 in the switch
        // below. It is not selectable, so a tap on it leaves the dialog open.
        view.addHeaderView(text, null, false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line);
        adapter.add(ctx.getString(R.string.human));
        adapter.add(ctx.getString(R.string.group));
        adapter.add(ctx.getString(R.string.animal));
        adapter.add(ctx.getString(R.string.place));
        adapter.add(ctx.getString(R.string.plant));
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The dialog is hidden rather than dismissed, and this happens before the position
                // is checked.
                dialog.hide();
                // Position 0 is the header, so positions 1 to 5 follow the order in which the
                // adapter entries were added.
                switch (position) {
                    case (1):
                        newUser.setType(User.Type.HUMAN);
                        break;
                    case (2):
                        newUser.setType(User.Type.GROUP);
                        break;
                    case (3):
                        newUser.setType(User.Type.ANIMAL);
                        break;
                    case (4):
                        newUser.setType(User.Type.PLACE);
                        break;
                    case (5):
                        newUser.setType(User.Type.PLANT);
                        break;
                    default: // 0 -> Header
                        return;
                }

                // Runs only after a type has been set; a header position returns earlier without
                // calling it.
                callback.run();
            }
        });
        dialog.show();
    }

    public static void showGPSWarning(BaseActivity ctx, int accuracy) {
        // Fills accuracy into the resource string with String.format, so that string needs one
        // integer placeholder.
        String msg= String.format(ctx.getString(R.string.low_gps_accuracy), accuracy);

        new AlertDialog.Builder(ctx).setNeutralButton(R.string.OK, null).setTitle(R.string.warning).setMessage(msg).show();
    }

    public static void showSettingsPanel(String panelAction, Context ctx) {
        // panelAction becomes the intent action unchanged, with no extras and no flags.
        Intent panelIntent = new Intent(panelAction);
        ctx.startActivity(panelIntent);
    }
}
