/*
 * Callback reporting an integer value from an ObservableScrollView.
 */
package com.fennenex.app.gui.lib;

public interface ValueListener {
	public void onValueChanged(ObservableScrollView sender, int value);
}
