/*
 * Worker thread for one sync: it runs SyncManager over the owner's date range, stores the error
 * message in the owner, then posts finishTask to the owner's handler.
 */
package com.fennenex.app.sync;

import com.fennenex.lib.sync.SyncManager;

class SyncThread extends Thread {
	
    final SyncView owner;

    SyncThread(final SyncView syncView) {
        this.owner= syncView;
    }
	
	@Override
    public void run() {
        SyncManager s = new SyncManager(owner.activity, owner.progressDialog);
        s.setStartDate(owner.startDate);
        s.setEndDate(owner.endDate);
        s.runSync();
        this.owner.syncError = s.getErrorMessage();
        this.owner.handler.post(this.owner.finishTask);
    }
}
