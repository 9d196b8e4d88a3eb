/*
 * Waits up to 250 ms on a background thread, then has the UI thread run ShowSoftInputTask to open
 * AboView's keyboard.
 */
package com.fennenex.app.license;

/**
 * Show keyboard delayed
 *
 */
class KeyboardDelayTask implements Runnable {

	final AboView owner;

	KeyboardDelayTask(AboView owner) {
		this.owner = owner;
	}

	@Override
	public synchronized void run() {
		try {
			wait(250);
		} catch (Exception e) {
			e.printStackTrace();
		}
		owner.activity.runOnUiThread(new ShowSoftInputTask(this));
	}
}
