/*
 * Shows a SyncView as the whole tab; the same view gets the show and hide calls on resume and
 * pause.
 */
package com.fennenex.app.gui.tab;

import android.os.Bundle;

import com.fennenex.app.sync.SyncView;
import com.fennenex.app.gui.lib.AbstractActionLayout;

/**
 * Sync tab.
 */
public class SyncActivity extends TabContentActivity {
	private SyncView view;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built after super.onCreate has set ContextHolder.
		view = new SyncView(this);
		setContentView(view);
	}

	@Override
	protected AbstractActionLayout getContentPage() {
		return view;
	}
}
