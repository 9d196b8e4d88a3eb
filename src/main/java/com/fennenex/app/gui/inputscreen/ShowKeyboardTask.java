/*
 * Runs on the UI thread after FocusDelayTask's pause and asks the input method service to force
 * the soft keyboard for the text screen's focused view.
 */
package com.fennenex.app.gui.inputscreen;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {
	final FocusDelayTask delayTask;

	ShowKeyboardTask(FocusDelayTask delay) {
		delayTask = delay;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) delayTask.screen.activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(delayTask.screen.findFocus(), InputMethodManager.SHOW_FORCED);
	}
}
