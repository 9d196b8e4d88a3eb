/*
 * Runnable that moves focus to the given StatisticView's detail page and sends an
 * accessibility-focused event for it; StatisticView.onDismiss posts it after 500 ms.
 */
package com.fennenex.app.chart;

import android.annotation.SuppressLint;
import android.view.accessibility.AccessibilityEvent;

class FocusTask implements Runnable {

	final StatisticView view;
	
	FocusTask(StatisticView view) {
		this.view = view;
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void run() {
		// move the accessibility focus to the detail page
		view.detailPage.requestFocus();
		view.detailPage.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
	}
	
}
