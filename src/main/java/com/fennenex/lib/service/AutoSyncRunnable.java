package com.fennenex.lib.service;

import android.content.Context;

import com.fennenex.lib.sync.AutoSyncTask;

/**
 * Runs an automatic, not manual, sync off the receiver thread.
 */
class AutoSyncRunnable implements Runnable {
	
	final Context context;

	/**
	 * The receiver argument is not kept.
	 */
	AutoSyncRunnable(AutoSyncBroadcastReceiver autoSyncBroadcastReceiver, Context context) {
		this.context = context;
	}
	
	public void run() {
		AutoSyncTask autoSyncTask = new AutoSyncTask();
		autoSyncTask.runSync(context, false);
	}
}
