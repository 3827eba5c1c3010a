/*
 * Builds a dialog that asks for one line of text and returns it through a callback. The
 * constructor installs an EditText as the dialog view and registers this object only on the OK
 * button, so onClick passes the caller's ID and the entered text to the listener. setText and
 * setType can adjust the field before show() is called, and the ID lets one listener tell several
 * prompts apart.
 */
package com.belrinex.BioRes.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.belrinex.BioRes.R;

public class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
    //
    // interface
    //
    public interface PromptListener
    {
        void onPromptDone(int ID, String input);
    }


    //
    // attributes
    //
    private final PromptListener listener;
    private final int ID;
    private EditText et;




    //
    // constructor
    //

    public PromptDialog(int id, Context ctx,int title, PromptListener l)
    {
        // Resolves the string resource title, then delegates to the String constructor.
        this(id,ctx,ctx.getString(title),l);
    }

    public PromptDialog(int id, Context ctx, String title, PromptListener l)
    {
        super(ctx);
        ID=id;
        et=new EditText(ctx);
        listener = l;
        // Cancel has no listener, so it just closes the dialog without any callback.
        setPositiveButton(R.string.OK,this).
                setNegativeButton(R.string.cancel, null).
                setTitle(title).
                setView(et);
    }

    //
    // modifiers
    //

    /**
     * sets the text as initial input within the prompt
     */
    public PromptDialog setText(String oldValue)
    {
        et.setText(oldValue);
        return this;
    }

    public PromptDialog setType(int inputType)
    {
        et.setInputType(inputType);
        return this;
    }

    //
    // override
    //
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // This is reached only from OK, the sole button that registers this object, so the
        // listener is required to be non-null.
        listener.onPromptDone(ID, et.getText().toString());
    }

    public int getID()
    {
        return ID;
    }
}
