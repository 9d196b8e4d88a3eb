/*
 * Runs one sync from the last e-mail sync date up to now, holding the database mutex with the
 * loading indicator on. SyncManager does the work; the mutex and indicator are released before
 * results are handled. On success the e-mail sync date advances and settings reload; on error an
 * automatic run stores an alert instead. Only automatic runs record the night-sync date checked by
 * AutoSyncBroadcastReceiver.
 */
package com.fennenex.lib.sync;

import android.content.Context;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.logbook.LogbookLayout;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;

import java.util.Calendar;

public class AutoSyncTask {
	
	public void runSync(Context context, boolean isManualSync) {
		
		AppStorage.getInstance().sync();
		
		// These flags track what has been taken, so the catch block undoes only that; e.g. if
		// acquire throws, only the loading indicator is turned off.
		boolean isLoading = false;
		boolean isDbMutexAcquired = false;
		
		try {
	    	LoadingDialog.setLoading(true, "AutoSync");
	    	isLoading = true;
			SyncMutex.getDatabaseMutex().acquire();
			isDbMutexAcquired = true;
			AppStorage.getInstance().sync();
			Calendar startDate = Calendar.getInstance();
			// the last e-mail sync date is stored as YYYYMMDD
			int lastEmailSyncYYYYMMDD = AppSettings2.getInstance(context).getLastEmailSync();

			// year = value / 10000, month = (value % 10000) / 100, day = value % 100; the time of
			// day stays the current one.
			int dateYYYYMMDD = lastEmailSyncYYYYMMDD;
			int yearYYYY = dateYYYYMMDD / 10000;
			int monthMM = (dateYYYYMMDD % 10000) / 100;
			int dayDD = dateYYYYMMDD % 100;
			startDate.set(Calendar.YEAR, yearYYYY);
			startDate.set(Calendar.MONTH, monthMM - 1); // Java Calendar months are zero-based
			startDate.set(Calendar.DATE, dayDD);
			
			Calendar endDate = Calendar.getInstance();
			
			SyncManager syncManager = new SyncManager(context, null);
			syncManager.setStartDate(startDate);
			syncManager.setEndDate(endDate);
			syncManager.runSync();
			String errorMessages = syncManager.getErrorMessage();
			AppStorage.getInstance().sync();
			if(!isManualSync) {
				// Written before errors are checked, so a failed automatic sync still counts as
				// that day's run.
				AppSettings2.getInstance(context).setLastNightSync(AppHelpers.dateOf(endDate));
			}
	    	LoadingDialog.setLoading(false, "AutoSync");
	    	isLoading = false;
			SyncMutex.getDatabaseMutex().release();
			isDbMutexAcquired = false;
			if(errorMessages != null) {
				if(!isManualSync) {
					AlertManager.storeAlert("Error - Synchronisation", errorMessages);
				}
			} else {
				System.out.println("doFinishAppSync: " + isManualSync);
				// Only an error-free run moves the start date forward, so after a failure the next
				// run covers the same range again.
				AppSettings2.getInstance(context).setLastEmailSync(AppHelpers.dateOf(endDate));
				AppSettings.getInstance().reload();
				if(!isManualSync) {
					LogbookLayout.refreshInstance();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			AppStorage.getInstance().sync();
			if(isLoading) {
				LoadingDialog.setLoading(false, "AutoSync");
			}
			if(isDbMutexAcquired) {
				SyncMutex.getDatabaseMutex().release();
			}
		}
		System.out.println("Autosync finished");
	}
	
}
