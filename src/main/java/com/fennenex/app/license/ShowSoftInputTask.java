/*
 * Runs on the UI thread after KeyboardDelayTask's delay and forces the soft keyboard open for
 * whichever view currently has focus inside the AboView.
 */
package com.fennenex.app.license;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowSoftInputTask implements Runnable {
	
	final KeyboardDelayTask owner;
	
	ShowSoftInputTask(KeyboardDelayTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		InputMethodManager mgr = (InputMethodManager)owner.owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(owner.owner.findFocus(), InputMethodManager.SHOW_FORCED);
	}
}
