/*
 * Checks that tapping the night auto-sync toggle on page 13 changes nothing in app mode 1. In app
 * mode 3 the same tap turns the setting on and leaves an hourly repeating alarm aimed at
 * AutoSyncBroadcastReceiver, and a second tap turns it off again with no alarm left. Each tap
 * opens a fresh page and pauses it before the settings and the AlarmManager shadow are read.
 */
package com.fennenex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.fennenex.app.Main;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.service.AutoSyncBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncToggleTest {

	/**
	 * Pre-order depth-first walk, so a CheckCell's index is its place in view tree order. Nested
	 * groups are searched too, including CheckCells that are themselves groups.
	 */
	private static List<CheckCell> toggles(View view, List<CheckCell> found) {
		if (view instanceof CheckCell)
			found.add((CheckCell) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				toggles(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** VTS 13: taps the night auto-sync toggle (the second one) and leaves the page. */
	private static void tapNightSyncAndLeave() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationBarActivity.class);
		intent.putExtra("ViewToShow", 13);
		ActivityController<NavigationBarActivity> page = Robolectric.buildActivity(NavigationBarActivity.class, intent).setup();
		// Index 1 is the second CheckCell in tree order; a page with fewer than two would throw
		// here.
		toggles(page.get().getContentView().getPage(), new ArrayList<CheckCell>()).get(1).performClick();
		page.pause();
	}

	@Test
	public void nightAutoSyncToggleSchedulesAndCancelsTheAlarmOnlyWithASubscription() {
		Context context = RuntimeEnvironment.getApplication();
		// Main's licence watch sets the app mode on its first pass; Main.onDestroy stops it and waits for that pass.
		Robolectric.buildActivity(Main.class).setup().pause().stop().destroy();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Starting from off makes the outcome of the first tap known.
		AppSettings2.getInstance(context).setNightAutoSync(false);

		AppSettings2.getInstance(context).setAppMode(1);
		tapNightSyncAndLeave();
		assertFalse(AppSettings2.getInstance(context).isNightAutoSync());
		// Zero alarms confirms that the mode 1 tap scheduled nothing.
		assertEquals(0, alarms.getScheduledAlarms().size());

		AppSettings2.getInstance(context).setAppMode(3);
		tapNightSyncAndLeave();
		assertTrue(AppSettings2.getInstance(context).isNightAutoSync());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		assertEquals(AutoSyncBroadcastReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Same page and same toggle: this tap must switch the setting back off and remove the
		// alarm.
		tapNightSyncAndLeave();
		assertFalse(AppSettings2.getInstance(context).isNightAutoSync());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
