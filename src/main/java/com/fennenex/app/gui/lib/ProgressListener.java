/*
 * Callback reporting a progress value from a SingleTouchHorizontalScrollView.
 */
package com.fennenex.app.gui.lib;

public interface ProgressListener {
	public void onProgressChanged(SingleTouchHorizontalScrollView sender, int progress);
}
