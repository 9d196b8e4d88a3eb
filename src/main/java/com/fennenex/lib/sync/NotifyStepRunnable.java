/*
 * Posted to the UI thread by SyncManager to advance its listener's progress after each completed
 * send.
 */
package com.fennenex.lib.sync;

class NotifyStepRunnable implements Runnable {

	final SyncManager _this;

	NotifyStepRunnable(SyncManager mgr) {
		_this = mgr;
	}

	public void run() {
		_this.listener.incrementProgress();
	}
}
