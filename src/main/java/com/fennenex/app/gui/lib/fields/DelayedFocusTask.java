/*
 * Waits 250 ms on a worker thread, then posts FocusFirstFieldTask to the owner's UI thread to
 * focus the first field.
 */
package com.fennenex.app.gui.lib.fields;

class DelayedFocusTask implements Runnable {

	final InputFormView owner;

	DelayedFocusTask(InputFormView owner) {
		this.owner = owner;
	}

	public synchronized void run() {
		try {
			this.wait(250);
		} catch (Exception e) {
			e.printStackTrace();
		}
		owner.activity.runOnUiThread(new FocusFirstFieldTask(this));
	}

}
