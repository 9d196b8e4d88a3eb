/*
 * Posted to the UI thread by SyncManager to reset its listener's progress.
 */
package com.fennenex.lib.sync;

class NotifyFinishRunnable implements Runnable {

	final SyncManager _this;

	NotifyFinishRunnable(SyncManager mgr) {
		_this = mgr;
	}

	public void run() {
		_this.listener.resetProgress();
	}
}
