/*
 * Posted to AboView's handler by SyncThread, so that AboView.showResult runs on the UI thread.
 */
package com.fennenex.app.license;

class ResultRunnable implements Runnable {

	final AboView owner;

	ResultRunnable(AboView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		AboView.showResult(owner);
	}
}
