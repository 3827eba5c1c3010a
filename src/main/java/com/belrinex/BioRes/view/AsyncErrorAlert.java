/*
 * A Runnable that, when run, shows a non-cancelable error dialog whose only button is OK. The
 * message comes from a string or a string resource, and a listener can be chained on before run().
 * run() must execute on the UI thread, since it builds and shows the dialog.
 */
package com.belrinex.BioRes.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belrinex.BioRes.R;

public class AsyncErrorAlert implements Runnable{

	private final String msg;
	private final Context ctx;
	/**
	 * Stays null unless setListener is called, in which case OK only dismisses the dialog.
	 */
	private DialogInterface.OnClickListener listener;
	
	public AsyncErrorAlert(String msg,Context ctx){
		this.msg=msg;
		this.ctx=ctx;
	}

	public AsyncErrorAlert(int msgID,Context ctx){
		// The resource is resolved at construction, so later changes to the context's locale don't
		// affect the message.
		this.msg=ctx.getString(msgID);
		this.ctx=ctx;
	}
	
	public AsyncErrorAlert setListener(DialogInterface.OnClickListener listener){
		this.listener=listener;		
		return this;
	}
	
	@Override
	public void run() {
		new AlertDialog.Builder(ctx)
				.setNeutralButton(R.string.OK, listener)
				.setCancelable(false)
				.setTitle(R.string.error)
				.setMessage(msg).show();
	}
}
