/*
 * On the UI thread, requests focus for the form's lastFocusedField, reached through the delaying
 * task's owner.
 */
package com.fennenex.app.gui.lib.fields;

class FocusCurrentFieldTask implements Runnable {

	final DelayedCurrentFocusTask owner;

	FocusCurrentFieldTask(DelayedCurrentFocusTask owner) {
		this.owner = owner;
	}

	public void run() {
		owner.owner.lastFocusedField.requestFocus();
	}

}
