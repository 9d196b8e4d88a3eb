/*
 * Handles the OK button of the reminder dialog: it launches Main through an activity PendingIntent
 * and, only when sending succeeds, clears all of the app's notifications; the dialog is dismissed
 * either way.
 */
package com.fennenex.lib.remember;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fennenex.app.Main;

class RememberDialogClickListener implements DialogInterface.OnClickListener {
	
	final Context context;

	/**
	 * The receiver argument is not stored; only the context is kept for onClick.
	 */
	RememberDialogClickListener(RememberBroadcastReceiver rememberBroadcastReceiver, Context context) {
		this.context = context;
	}
	
	public void onClick(DialogInterface dialog, int arg1) {
		Intent notificationIntent2 = new Intent(context, Main.class);
		notificationIntent2.setAction(Intent.ACTION_MAIN);
		notificationIntent2.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent openIntent2 = PendingIntent.getActivity(context, 0, notificationIntent2, PendingIntent.FLAG_IMMUTABLE);
        
        try {
			// If send throws CanceledException, cancelAll is skipped and the reminder notification
			// stays visible.
			openIntent2.send(context, 0, notificationIntent2);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
        
        dialog.dismiss();
	}
	

}
