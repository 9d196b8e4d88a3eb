/*
 * Shows a StatisticView as the whole tab and hands the same view to TabContentActivity for its
 * show and hide calls.
 */
package com.fennenex.app.gui.tab;

import android.os.Bundle;

import com.fennenex.app.chart.StatisticView;
import com.fennenex.app.gui.lib.AbstractActionLayout;

/**
 * Statistics tab.
 */
public class StatisticActivity extends TabContentActivity {
	private StatisticView view;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built after super.onCreate has set ContextHolder.
		view = new StatisticView(this);
		setContentView(view);
	}

	@Override
	protected AbstractActionLayout getContentPage() {
		return view;
	}
}
