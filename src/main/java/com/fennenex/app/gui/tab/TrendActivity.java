/*
 * Shows a TrendController, itself the tab's view, and returns it as the page that
 * TabContentActivity shows on resume and hides on pause.
 */
package com.fennenex.app.gui.tab;

import android.os.Bundle;

import com.fennenex.app.trend.TrendController;
import com.fennenex.app.gui.lib.AbstractActionLayout;

/**
 * Trend tab.
 */
public class TrendActivity extends TabContentActivity {
	private TrendController view;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new TrendController(this);
		setContentView(view);
	}

	@Override
	protected AbstractActionLayout getContentPage() {
		return view;
	}
}
