/*
 * A Robolectric test of the night auto-sync against a SyncServerStandIn on localhost. @Before
 * registers an account and starts the server, trusting its certificate through the javax.net.ssl
 * trust store properties. It also points ServerConfig.syncUrl at the server. @After stops the
 * server and clears those properties so later tests do not inherit them. The test drives the
 * hourly alarm that Main schedules through deliver(), which sends the alarm's PendingIntent and
 * drains the main looper.
 */
package com.fennenex.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.AppHelpers;

import com.fennenex.app.Main;
import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.standin.SyncServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Night auto-sync against the stand-in server (stubs/), trusted through the run's trust store setting. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncBroadcastReceiverTest {
	private SyncServerStandIn server;
	private Context ctx;

	@Before
	public void startServer() throws Exception {
		server = new SyncServerStandIn();
		server.addUser("anna@example.org", "secret");
		server.startTrusted();
		// The static sync URL must point at the server before Main is built, since Main's setup
		// already schedules the sync alarm.
		ServerConfig.syncUrl = server.getSyncUrl();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	@Test
	public void hourlyAlarmFromMainSyncsOnceADayWhileTheScreenIsOffAndLeavingMainSyncs() throws Exception {
		int today = AppHelpers.dateOf(java.util.Calendar.getInstance());
		AppSettings2 settings = AppSettings2.getInstance(ctx);
		settings.setFirstStart(false);
		settings.setAppMode(3);
		settings.setNightAutoSync(true);
		settings.setAppFinishAutoSync(true);
		settings.setOnlineUserName("anna@example.org");
		settings.setOnlinePassword("secret");
		settings.setLastEmailSync(today);
		// A last night sync of 0 means no night sync today, so the first screen-off delivery
		// should sync; the wait loop then expects the value to become today.
		settings.setLastNightSync(0);

		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		// This is the alarm Main set during setup; the checks cover its wake-up type, its hourly
		// interval and its target receiver.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		assertEquals(AutoSyncBroadcastReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Screen on: no sync.
		PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsInteractive(true);
		// Clearing wake locks first means a null latest wake lock after delivery shows that this
		// screen-on delivery started no sync.
		ShadowPowerManager.clearWakeLocks();
		deliver(alarm);
		assertNull(ShadowPowerManager.getLatestWakeLock());

		// Screen off: the first delivery of the day syncs, and holds a wake lock until it is done.
		shadowOf(power).setIsInteractive(false);
		// The database mutex is held across the delivery and released only after the wake lock is
		// seen held, so the lock check cannot race a sync that ends early.
		SyncMutex.getDatabaseMutex().acquire();
		deliver(alarm);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		SyncMutex.getDatabaseMutex().release();
		long end = System.currentTimeMillis() + 60000;
		// Polls for up to 60 s, pumping the main looper, until three things are true: the wake
		// lock is released, the last night sync equals today, and the mutex can be taken again.
		// The successful tryAcquire is released right after the loop.
		while (lock.isHeld() || settings.getLastNightSync() != today || !SyncMutex.getDatabaseMutex().tryAcquire()) {
			assertTrue("auto-sync did not finish", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		SyncMutex.getDatabaseMutex().release();
		// "@!" is the prefix of the salted hash SyncServerStandIn.hash builds, so the plain
		// password was replaced by the hashed form.
		assertTrue(settings.getCodedOnlinePassword().startsWith("@!"));

		// A second delivery the same day starts no sync.
		ShadowPowerManager.clearWakeLocks();
		deliver(alarm);
		assertNull(ShadowPowerManager.getLatestWakeLock());

		// Leaving the app runs the finish auto-sync (a fresh password needs the server's salt).
		settings.setOnlinePassword("secret");
		main.get().finish();
		// finish() followed by pause, stop and destroy takes Main through leaving the app, where
		// the finish auto-sync runs.
		main.pause().stop().destroy();
		assertTrue(settings.getCodedOnlinePassword().startsWith("@!"));
	}

	private static void deliver(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
