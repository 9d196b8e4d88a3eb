/*
 * Alert dialog with two progress bars and bold percent labels under them. Values set before
 * onCreate inflates the layout are kept in pending fields, and onCreate applies them once the
 * views exist. setProgress waits longer, until onStart, because it checks the started flag rather
 * than the bar. Each change that touches a bar posts an empty message to a ProgressTextHandler,
 * which recomputes both labels from the bars.
 */
package com.fennenex.app.gui.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennenex.app.R;

import java.text.NumberFormat;

public class DoubleProgressDialog extends AlertDialog {

	ProgressBar progressBar;
	ProgressBar secondaryProgressBar;

	TextView progressPercentView;
	TextView secondaryPercentView;

	/**
	 * Formats ratios as percentages; with zero fraction digits, 0.456 is shown as 46% in an
	 * English locale.
	 */
	NumberFormat percentFormat;

	private int pendingIncrement;
	private int pendingSecondaryIncrement;

	private Drawable pendingProgressDrawable;
	private Drawable pendingIndeterminateDrawable;

	private boolean pendingIndeterminate;
	private CharSequence pendingMessage;

	private int pendingMax = 0;
	private int pendingProgress;

	/**
	 * True between onStart and onStop; only while it is set does setProgress reach the bar.
	 */
	private boolean started;

	private Handler handler;
	private Context context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The parent context.
	 */
	public DoubleProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// scheduleUpdate depends on this handler, so nothing can be posted before onCreate; the
		// setters avoid that by checking progressBar, which is also first assigned here.
		handler = new ProgressTextHandler(this);

		View view = inflater.inflate(R.layout.alert_dialog_double_progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		secondaryProgressBar = (ProgressBar) view.findViewById(R.id.secondaryProgress);

		progressPercentView = (TextView) view.findViewById(R.id.progress_percent);

		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(0);

		secondaryPercentView = (TextView) view.findViewById(R.id.secondary_progress_percent);

		// The view must be given to AlertDialog before super.onCreate at the end of this method
		// installs the content.
		setView(view);

		// pendingMax starts at 0 meaning "not set", so only positive values are applied.
		if (pendingMax > 0) {
			progressBar.setMax(pendingMax);
		}

		// onStart has not yet run, so started is still false and this call only stores the value
		// again; onStart applies it.
		if (pendingProgress > 0) {
			setProgress(pendingProgress);
		}

		if (pendingIncrement > 0) {
			if (progressBar != null) {
				progressBar.incrementProgressBy(pendingIncrement);
				scheduleUpdate();
			} else {
				pendingIncrement = pendingIncrement + pendingIncrement;
			}
		}

		if (pendingSecondaryIncrement > 0) {
			if (secondaryProgressBar != null) {
				secondaryProgressBar.incrementSecondaryProgressBy(pendingSecondaryIncrement);
				scheduleUpdate();
			} else {
				pendingSecondaryIncrement = pendingSecondaryIncrement
						+ pendingSecondaryIncrement;
			}
		}

		if (pendingProgressDrawable != null) {
			if (progressBar != null) {
				progressBar.setProgressDrawable(pendingProgressDrawable);
			} else {
				pendingProgressDrawable = pendingProgressDrawable;
			}
		}

		if (pendingIndeterminateDrawable != null) {
			if (progressBar != null) {
				progressBar.setIndeterminateDrawable(pendingIndeterminateDrawable);
			} else {
				pendingIndeterminateDrawable = pendingIndeterminateDrawable;
			}
		}

		// progressBar is now non-null, so setMessage forwards straight to AlertDialog instead of
		// buffering.
		if (pendingMessage != null) {
			setMessage(pendingMessage);
		}

		if (progressBar != null) {
			progressBar.setIndeterminate(pendingIndeterminate);
		} else {
			pendingIndeterminate = pendingIndeterminate;
		}

		// One update right after creation makes both labels show the starting percentages.
		scheduleUpdate();

		super.onCreate(savedInstanceState);
	}

	private void scheduleUpdate() {
		// The message code is 0; the handler ignores the message contents, so any message triggers
		// a full recompute.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Set the maximum value.
	 * 
	 * @param max
	 *            The maximum value.
	 */
	public void setMax(int max) {
		// Before onCreate the bar is null and the value is kept in pendingMax; a kept value of 0
		// or less is never applied.
		if (progressBar != null) {
			progressBar.setMax(max);
			scheduleUpdate();
		} else {
			pendingMax = max;
		}
	}

	/**
	 * Set the progress value.
	 * 
	 * @param value
	 *            The progress value.
	 */
	public void setProgress(int value) {
		if (started) {
			progressBar.setProgress(value);
			scheduleUpdate();
		} else {
			pendingProgress = value;
		}
	}

	public void onStart() {
		super.onStart();
		started = true;
		// A pending 0 is skipped; after applying a value it is reset so a later restart does not
		// apply it again.
		if (pendingProgress > 0) {
			setProgress(pendingProgress);
			pendingProgress = 0;
		}
	}

	protected void onStop() {
		super.onStop();
		// After stopping, setProgress buffers into pendingProgress again until the next onStart.
		started = false;
	}

	/**
	 * Set the message text.
	 * 
	 * @param message
	 *            The message text.
	 */
	public void setMessage(CharSequence message) {
		if (progressBar != null) {
			super.setMessage(message);
		} else {
			pendingMessage = message;
		}
	}
}
