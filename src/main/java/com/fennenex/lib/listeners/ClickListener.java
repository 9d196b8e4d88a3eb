/*
 * Callback for a click on an Android View, which it receives.
 */
package com.fennenex.lib.listeners;

import android.view.View;

public interface ClickListener {
	
	void onClick(View view);
	
}
