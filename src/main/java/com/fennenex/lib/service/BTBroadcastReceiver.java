/*
 * Polls Bluetooth devices by rescheduling itself. While AppSettings2 reports polling devices, each
 * onReceive starts a BluetoothSyncTask and sets a one-shot alarm that fires this receiver again 5
 * seconds later. Once no polling devices remain, no new alarm is set and the chain ends until
 * scheduleBluetoothCheck is called again.
 */
package com.fennenex.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.bluetooth.BluetoothSyncTask;

public class BTBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Holds the last scheduled PendingIntent; the same intent and request code give a matching one
	 * on every call.
	 */
	private static PendingIntent alarmIntent;
	
	public void onReceive(Context context, Intent intent) {

		AppStorage appStorage = AppStorage.getInstance();
		appStorage.sync();
		
		AppHelpers.bondedDevices();
		
		if(AppSettings2.getInstance(context).hasPollingDevices()) {
			BluetoothSyncTask btSyncTask = new BluetoothSyncTask();
			btSyncTask.start7(context);
			
			scheduleBluetoothCheck(context);
		}
		
		appStorage.unsync();
	}

	public static void scheduleBluetoothCheck(Context context) {
	    AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, BTBroadcastReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	    long startAtMillisecondsSinceEpoch = System.currentTimeMillis() + 5000; // 5 seconds in the future
	    alarmMgr.set(AlarmManager.RTC_WAKEUP, startAtMillisecondsSinceEpoch, alarmIntent);
	}
}
