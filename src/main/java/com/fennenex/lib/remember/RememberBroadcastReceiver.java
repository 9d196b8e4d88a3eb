/*
 * Shows a reminder when an alarm fires. scheduleReminder sets a one-shot RTC_WAKEUP alarm aimed at
 * this receiver. onReceive then posts a notification that opens Main, plays the default
 * notification sound, vibrates once, cancels any pending reminder alarm and shows a dialog in an
 * overlay window, whose OK button goes to RememberDialogClickListener. Scheduling and cancelling
 * both build the receiver intent with request code 0 and FLAG_IMMUTABLE, so they address the same
 * PendingIntent and a new schedule replaces an earlier one.
 */
package com.fennenex.lib.remember;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.fennenex.app.Main;
import com.fennenex.app.R;
import com.fennenex.lib.text.Localizer;

import java.util.Calendar;

public class RememberBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Pattern for Vibrator.vibrate without repeat: waits 700 ms, vibrates 600 ms, pauses 500 ms.
	 */
	private static long[] vibratePattern = {700, 600, 500};

	/**
	 * Used both to create the channel and to build the notification, so on API 26 and later the
	 * notification is posted on that channel.
	 */
	private static final String CHANNEL_ID = "remember";
	
	public void onReceive(final Context context, Intent intent) {
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RememberBroadcastReceiver");
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Ticker and title come from the same Localizer key, so they show the same text; the
		// dialog further down reuses the title and message keys.
		String notification = Localizer.getInstance(context).getText(context, "249");
		String title = Localizer.getInstance(context).getText(context, "249");
		String message = Localizer.getInstance(context).getText(context, "5536");

		Intent notificationIntent = new Intent(context, Main.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and the same flags, so a later request for the same Main launch intent
		// returns this same PendingIntent.
		PendingIntent openIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		// From API 26 on a notification is only shown on a channel.
		if(Build.VERSION.SDK_INT >= 26) {
			// Runs on every broadcast; for an id that already exists Android keeps the one channel
			// and only updates its name.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
		}
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentIntent(openIntent);
        builder.setAutoCancel(true);
        // With the fixed id below, a reminder posted while an earlier one is still shown updates
        // it without alerting again.
        builder.setOnlyAlertOnce(true);
        builder.setContentTitle(title);
        builder.setTicker(notification);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.launch_icon);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        
        notificationManager.notify(1, builder.build());

        // Failures here are only printed, so the vibration, the alarm cancelling and the dialog
        // still run.
        try {
            Uri notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notificationTone);
            r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// Plays the pattern once (repeat index -1).
		v.vibrate(vibratePattern, -1);

		Intent intent2 = new Intent(context, RememberBroadcastReceiver.class);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
		// Matches the PendingIntent from scheduleReminder (same receiver class, request code 0),
		// so a reminder scheduled in the meantime is dropped.
		am.cancel(pendingIntent);

	    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
	    builder2.setTitle(Localizer.getInstance(context).getText(context, "249"));
	    builder2.setMessage(Localizer.getInstance(context).getText(context, "5536"));
	    builder2.setPositiveButton("OK", new RememberDialogClickListener(this, context));

	    AlertDialog dialog = builder2.create();
	    
	    // A dialog shown from a receiver has no activity window, so it needs a system window type;
	    // from API 26 TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT for this.
	    if(Build.VERSION.SDK_INT >= 26) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
	    
	    dialog.show();
	    
        wakeLock.acquire();
        wakeLock.release();
	}

	/**
	 * Example: minutesInFuture 30 at 23:50 gives 00:20 the next day, since Calendar.add rolls over
	 * hours and days; RTC_WAKEUP wakes the device at that wall-clock time.
	 */
	public static void scheduleReminder(final Context context, final int minutesInFuture) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, RememberBroadcastReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.MINUTE, minutesInFuture);
	    
	    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}
	
}
