/*
 * Posted to the UI thread by SyncManager to show its listener's progress.
 */
package com.fennenex.lib.sync;

class NotifyStartRunnable implements Runnable {

	final SyncManager _this;
	
	NotifyStartRunnable(SyncManager mgr) {
		_this = mgr;
	}
	
	public void run() {
		_this.listener.showProgress();
	}
}
