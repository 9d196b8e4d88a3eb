/*
 * Recomputes both percent labels of a DoubleProgressDialog on every message. Each label divides a
 * progress value by progressBar's max, formats the ratio with the dialog's percent format and
 * shows it in bold. Example: progress 30 with max 120 gives 0.25, shown as 25%.
 */
package com.fennenex.app.gui.lib;

import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

class ProgressTextHandler extends Handler {

	final DoubleProgressDialog dialog;

	/**
	 * The no-argument Handler constructor binds to the looper of the creating thread, here the one
	 * running DoubleProgressDialog.onCreate.
	 */
	ProgressTextHandler(DoubleProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		int progress = dialog.progressBar.getProgress();
		int max = dialog.progressBar.getMax();
		double percent = (double) progress / (double) max;
		String format = dialog.percentFormat.format(percent);
		SpannableString tmp = new SpannableString(format);
		// Bold covers the whole formatted string, from 0 to its length.
		tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		dialog.progressPercentView.setText(tmp);

		// The second label reads the secondary progress of the second bar but divides by
		// progressBar's max.
		progress = dialog.secondaryProgressBar.getSecondaryProgress();
		max = dialog.progressBar.getMax();
		percent = (double) progress / (double) max;
		format = dialog.percentFormat.format(percent);
		tmp = new SpannableString(format);
		tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		dialog.secondaryPercentView.setText(tmp);
	}
}
