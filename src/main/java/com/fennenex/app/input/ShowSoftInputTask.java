package com.fennenex.app.input;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft input on the UI thread.
 *
 */
class ShowSoftInputTask implements Runnable {

	
	final DelayedFocusTask owner;
	
	
	
	
	/**
	 * Constructor.
	 * 
	 * @param owner_ determines owning class.
	 */
	ShowSoftInputTask(final DelayedFocusTask owner_) {
		this.owner = owner_;
	}


	
	/**
	 * Concrete run() method.
	 */
	@Override
	public void run() {
		// Runs on the UI thread, posted by DelayedFocusTask after its pause, so the focused field
		// exists before the soft input is forced open.
		final InputMethodManager mgr = (InputMethodManager)owner.owner.
				activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(owner.owner.findFocus(), 
				InputMethodManager.SHOW_FORCED);
		// Editor action listeners are attached only outside password change; there Enter/Done
		// would finish the activity before the two entries are compared.
		if (owner.owner.mode != InputPane.MODE_PASS_CHANGE) {
	 		owner.owner.primaryField.getEditText().
	 			setOnEditorActionListener(owner.owner);
	 		owner.owner.secondaryField.getEditText().
	 			setOnEditorActionListener(owner.owner);
		}
	}
	
	
}
