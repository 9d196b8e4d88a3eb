package com.fennenex.app.gui.tab;

import android.content.Intent;
import android.os.Bundle;

import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.logbook.LogbookLayout;
import com.fennenex.lib.storage.DiaryStore;

/**
 * Logbook (diary) tab.
 */
public class LogbookActivity extends TabContentActivity {
	private LogbookLayout layout;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LogbookLayout(this);
		setContentView(layout);
	}

	@Override
	protected AbstractActionLayout getContentPage() {
		return layout;
	}

	/**
	 * Reads the current month file again and shows its entries.
	 */
	public void reload() {
		// The store is reloaded before the layout, so reloadEntries shows the month file just
		// read.
		DiaryStore.getInstance(this).reloadCurrent(this);
		layout.reloadEntries();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 123456: the entry editor closed (LogbookLayout); 2: the bolus calculator closed
		// (GlucoseSummaryView). Both may have saved entries.
		if (requestCode == 123456 || requestCode == 2) {
			// The result code is not checked, so a cancelled editor also triggers a reload.
			layout.reloadEntries();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
