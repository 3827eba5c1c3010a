/*
 * Shows a long toast with text fixed at construction whenever run, so it can be passed as a
 * Runnable to another thread's queue.
 */
package com.belrinex.BioRes.utils;

import android.content.Context;
import android.widget.Toast;

public class AsyncToast implements Runnable {
    private final Context ctx;
    private final String text;

    public AsyncToast(Context ctx, String text) {
        this.ctx = ctx;
        this.text = text;
    }

    public AsyncToast(Context ctx, int resource) {
        // The resource is resolved here, at construction, not when run.
        this(ctx, ctx.getString(resource));
    }

    @Override
    public void run() {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
    }
}
