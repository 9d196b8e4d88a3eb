/*
 * Runs an automatic sync at most once per calendar day from an hourly repeating alarm.
 * scheduleAutoSync sets the alarm. Each onReceive compares today's YYYYMMDD value with the last
 * night-sync date in AppSettings2 and, if they differ and the screen is off, starts
 * AutoSyncRunnable on a new thread that holds a partial wake lock. AutoSyncTask writes that date
 * after a non-manual sync, which stops further runs the same day.
 */
package com.fennenex.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ContextHolder;

public class AutoSyncBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Equals the literal 0 passed to getBroadcast in scheduleAutoSync.
	 */
	public static final int requestCode = 0;
	
	public void onReceive(final Context context, Intent intent) {
		
		AppStorage appStorage = AppStorage.getInstance();
		appStorage.sync();
		
	    int nowYYYYMMDD = AppHelpers.today();
	    int lastAutoSyncYYYYMMDD = AppSettings2.getInstance(context).getLastNightSync();

	    // auto sync only once per day
	    if(lastAutoSyncYYYYMMDD != nowYYYYMMDD) {

	    	// do not perform autoSync if the screen is on
	    	boolean isScreenOn = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
		    // With the screen on nothing is started, and the next hourly alarm checks again.
		    if(!isScreenOn) {
		    	PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    	PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoSyncBroadcastReceiver");
		    	// The sync thread releases the lock when the sync is done, so the device stays
		    	// awake while it runs.
		    	wakeLock.acquire();
		    	
		    	ContextHolder.setContext(context);
		    	AutoSyncRunnable runnable = new AutoSyncRunnable(this, context, wakeLock);
		    	Thread thread = new Thread(runnable);
		    	thread.start();
		    }
	    }
	    
	    appStorage.unsync();
	}

	public static void scheduleAutoSync(Context context) {
		
	    AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent;
		Intent intent = new Intent(context, AutoSyncBroadcastReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	    // The first alarm fires one hour from now, e.g. scheduled at 22:15 it fires at 23:15 and
	    // then hourly; calling again with the same PendingIntent replaces the earlier alarm.
	    long startAtMillisecondsSinceEpoch = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;
	    // Repeat alarm every hour
	    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startAtMillisecondsSinceEpoch, AlarmManager.INTERVAL_HOUR, alarmIntent);
	}
}
