/*
 * Defers Activity.showDialog for a stored dialog id behind a Runnable, so whichever thread runs it
 * makes that single call.
 */
package com.fennenex.lib.obj;

import android.app.Activity;

public class DialogShower implements Runnable {
    private Activity activity;
    private int dialogId;
    
    public DialogShower(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    @Override
    public void run() {
        activity.showDialog(dialogId);
    }
}
