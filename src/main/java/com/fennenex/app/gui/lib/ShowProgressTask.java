/*
 * Builds and shows a non-cancelable AlertDialog holding only a ProgressBar for
 * LoadingDialog.activity, then stores it in LoadingDialog.dialog so that DismissProgressTask can
 * close it.
 */
package com.fennenex.app.gui.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.accessibility.AccessibilityPinger;

class ShowProgressTask implements Runnable {

	@SuppressLint("InlinedApi")
	@Override
	public void run() {
		AppStorage.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				LoadingDialog.activity);
		builder.setCancelable(false);
		ProgressBar view = new ProgressBar(LoadingDialog.activity);
		if (LoadingDialog.message != null) {
			view.setContentDescription(LoadingDialog.message);
		}
		builder.setView(view);
		AlertDialog dialog;
		dialog = builder.create();
		if (LoadingDialog.message != null) {
			// When there is a message, a separate thread runs an AccessibilityPinger on the bar
			// with the accessibility-focused event type and a value of 5000.
			AccessibilityPinger accessibilityPinger = new AccessibilityPinger(
					view, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED,
					5000);
			new Thread(accessibilityPinger).start();
		}
		dialog.show();
		AppStorage.getInstance();
		// Stored only after show(), so a dismiss that runs first finds no dialog.
		LoadingDialog.dialog = dialog;
	}

}
