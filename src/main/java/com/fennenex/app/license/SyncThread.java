/*
 * Background thread for AboView that takes the database mutex, refreshes the owner's
 * LicenseManager, records any Throwable and posts showResult.
 */
package com.fennenex.app.license;

import com.fennenex.lib.sync.SyncMutex;

class SyncThread extends Thread {
	
	final AboView owner;
	
	SyncThread(AboView owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.syncError = null;
		try {
			SyncMutex.getDatabaseMutex().acquire();
			owner.syncState.refresh(false, owner.activity);
		} catch (Throwable e) {
			owner.syncError = e;
		}
		// Posted even when the acquire or the refresh throws, so showResult runs after every
		// attempt.
		owner.handler.post(owner.resultRunnable);
	}
}
