/*
 * Launches Main under Robolectric and checks what a user meets on start: five tabs labelled from
 * the Localizer table, the logbook on today's date, an activity behind each tab, the start wizard
 * only on a first start, and the rating prompt held back until seven days after the first launch.
 */
package com.fennenex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fennenex.app.gui.wizard.StartWizardActivity;
import com.fennenex.app.host.Views;
import com.fennenex.app.logbook.NavigationBar;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Reads the label from the android.R.id.title view inside the tab indicator at the given
	 * index.
	 */
	private static String tabLabel(TabHost tabHost, int index) {
		return ((TextView) tabHost.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.title)).getText().toString();
	}

	@Test
	public void startsWithFiveTabsLabelledFromTheTextTable() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tabHost = main.getTabHost();
		assertEquals(5, tabHost.getTabWidget().getTabCount());
		Localizer localizer = Localizer.getInstance(main);
		// Labels are compared with Localizer entries by key rather than with literal text, so the
		// check holds in any language.
		assertEquals(localizer.getText(main, "5083"), tabLabel(tabHost, 0));
		assertEquals(localizer.getText(main, "28"), tabLabel(tabHost, 1));
		assertEquals(localizer.getText(main, "29"), tabLabel(tabHost, 2));
		// the logbook opens on today: its bar shows the date once laid out, split as the bar splits it
		shadowOf(Looper.getMainLooper()).idle();
		NavigationBar bar = Views.find(tabHost.getCurrentView(), NavigationBar.class);
		// Child 3 of the navigation bar holds the date label.
		String label = ((TextView) bar.getChildAt(3)).getText().toString();
		assertEquals(androidx.core.app.AppHelpers.dateText(androidx.core.app.AppHelpers.today(), main), label.replace('\n', '.'));
		// Each tab switch must leave a current child activity in the LocalActivityManager, so
		// every tab's activity has to start.
		for (int i = 0; i < 5; i++) {
			tabHost.setCurrentTab(i);
			assertNotNull(main.getLocalActivityManager().getCurrentActivity());
		}
	}

	@Test
	public void firstStartOpensTheWizardOnce() {
		// The settings singleton outlives one test: start from a fresh install's value.
		AppSettings2.getInstance(RuntimeEnvironment.getApplication()).setFirstStart(true);
		Main first = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(StartWizardActivity.class.getName(),
				shadowOf((android.app.Activity) first).getNextStartedActivity().getComponent().getClassName());
		// A second launch starts nothing, which shows the first launch cleared the first-start
		// flag in the shared settings.
		Main second = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(shadowOf((android.app.Activity) second).getNextStartedActivity());
	}

	@Test
	public void ratingPromptShowsAfterSevenDaysAndNotBefore() {
		Context context = RuntimeEnvironment.getApplication();
		long day = 86400L * 1000L;
		// Six days after the first launch is one day short, so no rating dialog may appear.
		context.getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", UnitFormatter.startOfTodayMillis() - 6 * day).commit();
		Robolectric.buildActivity(Main.class).setup();
		assertFalse(rateDialogShown());
		// Seven days back must show the prompt; with the launch before, this pins the threshold at
		// exactly seven days.
		context.getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", UnitFormatter.startOfTodayMillis() - 7 * day).commit();
		Robolectric.buildActivity(Main.class).setup();
		assertTrue(rateDialogShown());
	}

	/**
	 * Looks for the rating prompt among Robolectric's alert dialogs by the latest dialog's title
	 * suffix; no dialog at all counts as not shown.
	 */
	private static boolean rateDialogShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && shadowOf(dialog).getTitle().toString().endsWith(" FenneNex");
	}
}
