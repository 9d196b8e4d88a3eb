package com.fennenex.lib.service;

import android.content.Context;
import android.os.PowerManager;

import com.fennenex.lib.sync.AutoSyncTask;

/**
 * Runs an automatic, not manual, sync off the receiver thread.
 */
class AutoSyncRunnable implements Runnable {
	
	final Context context;
	final PowerManager.WakeLock wakeLock;

	/**
	 * The receiver argument is not kept; the wake lock is released once the sync is done.
	 */
	AutoSyncRunnable(AutoSyncBroadcastReceiver autoSyncBroadcastReceiver, Context context, PowerManager.WakeLock wakeLock) {
		this.context = context;
		this.wakeLock = wakeLock;
	}
	
	public void run() {
		try {
			AutoSyncTask autoSyncTask = new AutoSyncTask();
			autoSyncTask.runSync(context, false);
		} finally {
			wakeLock.release();
		}
	}
}
