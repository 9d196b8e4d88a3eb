/*
 * Runs on the UI thread after LicenseKeyboardDelayTask's delay and forces the soft keyboard open
 * for whichever view currently has focus inside the LicenseView.
 */
package com.fennenex.app.license;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class LicenseShowSoftInputTask implements Runnable {
	
	final LicenseKeyboardDelayTask owner;
	
	LicenseShowSoftInputTask(LicenseKeyboardDelayTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		InputMethodManager mgr = (InputMethodManager)owner.owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(owner.owner.findFocus(), InputMethodManager.SHOW_FORCED);
	}
}
