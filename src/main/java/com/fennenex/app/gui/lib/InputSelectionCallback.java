package com.fennenex.app.gui.lib;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Selection action mode callback that never opens, so the field offers no copy and paste.
 */
class InputSelectionCallback implements ActionMode.Callback {

	final NumericFieldView view;
	final ScrollFormView parent;

	InputSelectionCallback(NumericFieldView view, ScrollFormView parent) {
		this.view = view;
		this.parent = parent;
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Returning false cancels the mode, so no copy and paste menu appears.
		return false;
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	/**
	 * There is nothing to undo, since the mode never starts.
	 */
	public void onDestroyActionMode(ActionMode mode) {
	}
}
