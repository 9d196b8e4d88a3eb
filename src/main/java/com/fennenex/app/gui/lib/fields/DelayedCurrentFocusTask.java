/*
 * Waits 250 ms on a worker thread, then posts FocusCurrentFieldTask to the owner's UI thread to
 * refocus the last focused field.
 */
package com.fennenex.app.gui.lib.fields;

class DelayedCurrentFocusTask implements Runnable {

	final InputFormView owner;

	DelayedCurrentFocusTask(InputFormView owner) {
		this.owner = owner;
	}

	public synchronized void run() {
		try {
			this.wait(250);
		} catch (Exception e) {
			e.printStackTrace();
		}
		owner.activity.runOnUiThread(new FocusCurrentFieldTask(this));
	}

}
