/*
 * Shows the settings view as the only page of a SinglePageNavBar; resume and pause reach that page
 * through getPage(), not the bar itself.
 */
package com.fennenex.app.gui.tab;

import android.os.Bundle;

import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.navbar.SinglePageNavBar;
import com.fennenex.app.menu.SettingsView;

/**
 * Setup tab: the settings menu inside a single page navigation bar.
 */
public class SettingsActivity extends TabContentActivity {
	private SinglePageNavBar navBar;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navBar = new SinglePageNavBar(this);
		navBar.setPage(new SettingsView(this));
		setContentView(navBar);
	}

	@Override
	protected AbstractActionLayout getContentPage() {
		// Set in onCreate, so onResume and onPause find a page.
		return navBar.getPage();
	}
}
