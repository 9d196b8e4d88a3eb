/*
 * Wraps a DoubleProgressDialog that cannot be cancelled and counts progress steps itself.
 * Dismissing or resetting returns both the count and the dialog to 0.
 */
package com.fennenex.app.gui.lib;

import android.app.Activity;

public class ProgressHelper {

	final private DoubleProgressDialog dialog;
	private int progress = 0;

	public ProgressHelper(Activity activity, String message) {
		dialog = new DoubleProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void dismissProgress() {
		if (dialog.isShowing()) {
			progress = 0;
			dialog.setProgress(0);
			dialog.dismiss();
		}
	}

	public void incrementProgress() {
		++progress;
		dialog.setProgress(progress);
	}

	public void resetProgress() {
		progress = 0;
		dialog.setProgress(0);
	}

	public void showProgress() {
		dialog.show();
	}

	public void setProgressValue(int value) {
		// Sets the dialog maximum, which is the step count that incrementProgress counts up to.
		dialog.setMax(value);
	}
}
