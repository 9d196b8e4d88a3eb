/*
 * Robolectric test that runs a reminder from start to finish. scheduleReminder sets an alarm, and
 * sending that alarm's PendingIntent posts a notification and shows a dialog. Pressing the
 * dialog's positive button starts Main and clears the notification. The main looper is idled after
 * each trigger, so the queued broadcast and click work runs before the next assertions.
 */
package com.fennenex.lib.remember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.fennenex.app.Main;
import com.fennenex.lib.text.Localizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RememberBroadcastReceiverTest {

	@Test
	public void scheduledReminderPostsItsNotificationAndOkOpensMain() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		// Taken before scheduling so the trigger check is a lower bound: for 30 minutes the alarm
		// must be due no earlier than before + 1,800,000 ms.
		long before = System.currentTimeMillis();
		// What ConsentClickListener does with "30" typed into the consent dialog.
		RememberBroadcastReceiver.scheduleReminder(ctx, 30);

		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 30 * 60000L turns the minutes argument into milliseconds, and the long literal keeps the
		// product in long arithmetic.
		assertTrue(alarm.getTriggerAtMs() >= before + 30 * 60000L);
		// Sending the PendingIntent acts as the alarm going off; the receiver's work only runs
		// once the main looper is idled next.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowNotificationManager notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is looked up under id 1, so a reminder posted under another id would
		// leave this null.
		Notification posted = notifications.getNotification(1);
		assertNotNull(posted);
		assertEquals(Localizer.getInstance(ctx).getText(ctx, "249"), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Localizer.getInstance(ctx).getText(ctx, "5536"), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent's saved Intent must name Main, so tapping the notification opens the
		// main screen.
		assertEquals(Main.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		// The delivered reminder removed its alarm.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		// The dialog is taken as the latest one shown, which in this test is the reminder's.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling again lets the click handler's queued work run before the started activity is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Main.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
		// Pressing OK must both cancel the posted notification and close the dialog.
		assertEquals(0, notifications.size());
		assertTrue(!dialog.isShowing());
	}
}
