/*
 * Runnable that TrendController posts after a dialog closes; it requests focus for the controller
 * and then reports it to accessibility services as focused.
 */
package com.fennenex.app.trend;

import android.annotation.SuppressLint;
import android.view.accessibility.AccessibilityEvent;

class TrendFocusTask implements Runnable {
    final TrendController controller;

    TrendFocusTask(TrendController controller) {
        this.controller = controller;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void run() {
        controller.requestFocus();
        controller
                .sendAccessibilityEvent(
                        AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }
}
