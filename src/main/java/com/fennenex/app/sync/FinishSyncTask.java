/*
 * Closes one sync once SyncThread has posted it to SyncView's handler, so it runs on the thread
 * that created that handler. It releases the database mutex taken in SyncView.onClick and
 * dismisses the progress dialog. It then shows an alert with a localized success text, or with
 * syncError.
 */
package com.fennenex.app.sync;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

class FinishSyncTask implements Runnable {

    final SyncView owner;
	
	FinishSyncTask(final SyncView syncView) {
		this.owner= syncView;
	}
	
	@Override
    public void run() {
        // Release the mutex.
        SyncMutex.getDatabaseMutex().release();

        // Close the progress dialog.
        if (this.owner.progressDialog != null) {
        	this.owner.progressDialog.dismissProgress();
        }

        String title;
        String message;
        // A null syncError marks a successful run.
        if (this.owner.syncError == null) {
            title = "";
            
            // Update the last.email.sync parameter if needed.
            if (AppHelpers.dateOf(this.owner.startDate) <= AppSettings2
                    .getInstance(this.owner.activity).getLastEmailSync()) {
                if (AppHelpers
                        .dateOf(this.owner.endDate) >= AppSettings2
                        .getInstance(this.owner.activity).getLastEmailSync()) {
                    AppSettings2.getInstance(this.owner.activity)
                            .setLastEmailSync(
                                    AppHelpers.dateOf(this.owner.endDate));
                }
            }

            message = Localizer.getInstance(this.owner.activity).getText(this.owner.activity, "954");
        } else {
            title = "Error!";
            message = this.owner.syncError;
        }

        AlertManager.showSimpleAlert(title, message);
    }

}
