/*
 * Waits up to 250 ms on a background thread, then has the UI thread run LicenseShowSoftInputTask
 * to open LicenseView's keyboard.
 */
package com.fennenex.app.license;

/**
 * Show keyboard delayed
 *
 */
class LicenseKeyboardDelayTask implements Runnable {

	final LicenseView owner;

	LicenseKeyboardDelayTask(LicenseView owner) {
		this.owner = owner;
	}

	@Override
	public synchronized void run() {
		try {
			wait(250);
		} catch (Exception e) {
			e.printStackTrace();
		}
		owner.activity.runOnUiThread(new LicenseShowSoftInputTask(this));
	}
}
