/*
 * On the UI thread, focuses the form's first input unless the calculator reports suppression, then
 * resumes the calculator keyboard in either case.
 */
package com.fennenex.app.gui.lib.fields;

class FocusFirstFieldTask implements Runnable {

	final DelayedFocusTask owner;

	FocusFirstFieldTask(DelayedFocusTask owner) {
		this.owner = owner;
	}

	public void run() {
		if (!owner.owner.bolusCalculator.isSuppressed()) {
			owner.owner.firstInput.requestFocus();
		}
		owner.owner.bolusCalculator.resumeKeyboard();
	}

}
