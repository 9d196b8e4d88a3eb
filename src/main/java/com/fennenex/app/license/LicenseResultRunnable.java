/*
 * Posted to LicenseView's handler by LicenseFetchThread, so that LicenseView.showResult runs on
 * the UI thread.
 */
package com.fennenex.app.license;

class LicenseResultRunnable implements Runnable {
	
	final LicenseView owner;
	
	LicenseResultRunnable(LicenseView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		LicenseView.showResult(owner);
	}
}
