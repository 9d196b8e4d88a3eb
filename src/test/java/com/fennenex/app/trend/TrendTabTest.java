/*
 * Builds two weeks of glucose readings and opens TrendActivity with a 7-day period. It then reads
 * StatsManager's report to check that each trend level compares the last week with the week
 * before. A second test drives TrendSettingsView directly. It checks that a chosen period is
 * stored and the trend flag raised, both normally and in blind mode, where the right bar button
 * also finishes the host.
 */
package com.fennenex.app.trend;

import static com.fennenex.app.chart.DiaryWriterHelper.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.fennenex.app.chart.DiaryWriterHelper;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.tab.TrendActivity;
import com.fennenex.app.trend.options.TrendSettingsView;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.stats.StatsManager;
import com.fennenex.lib.stats.StatsReport;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrendTabTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// ContextHolder is static, so it is set before any view or manager reads it.
		ContextHolder.setContext(ctx);
		AppSettings2.getInstance(ctx).setBlindMode(false);
	}

	@After
	public void tearDown() {
		AppSettings2.getInstance(ctx).setBlindMode(false); // the settings object outlives the test
	}

	@Test
	public void trendComparesLastWeekWithTheWeekBefore() throws Exception {
		// week before: one reading of 200 a day; last week: 100, 120 and 140 every day
		int[][] readings = new int[28][];
		int n = 0;
		// d counts down from 14 to 1, so rows are written oldest first.
		for (int d = 14; d >= 1; d--) {
			if (d > 7) {
				readings[n++] = new int[] { daysAgo(d), 800, 200 };
			} else {
				readings[n++] = new int[] { daysAgo(d), 800, 100 };
				readings[n++] = new int[] { daysAgo(d), 1200, 120 };
				readings[n++] = new int[] { daysAgo(d), 1800, 140 };
			}
		}
		DiaryWriterHelper.write(ctx, readings);
		// Period codes are bit flags: 1 << 2 is 7 days here, and the second test shows 1 << 3 for
		// 14 days and 1 << 4 for 30.
		AppSettings2.getInstance(ctx).setTrendZeitraum(1 << 2); // 7 days
		// Raising the flag makes the activity compute the trend when it starts.
		AppSettings.getInstance().setTrendChanged(true);

		TrendActivity tab = Robolectric.buildActivity(TrendActivity.class).setup().get();
		// Blocks until isTrendEnabled reads false, which the test takes to mean the report is
		// ready.
		DiaryWriterHelper.waitFor(() -> !AppSettings.getInstance().isTrendEnabled());

		StatsReport report = StatsManager.instance.getReport();
		assertEquals(0, report.getAverageTrendLevel()); // 1 -> 3 readings a day: better
		assertEquals(1, report.getAverageLevel()); // 3 a day meets "good"
		assertEquals(0, report.getPeakTrendLevel()); // HbA1c 8.3 -> 6.1: better
		assertEquals(0, report.getPeakLevel()); // 6.1 below 6.5
		// The week before has a single value of 200 each day, so its spread is 0. Last week's 100,
		// 120 and 140 give a population standard deviation of sqrt((400 + 0 + 400) / 3) = 16.3.
		assertEquals(2, report.getSpreadTrendLevel()); // SD 0 -> 16.3: worse
		assertEquals(0, report.getSpreadLevel());
		// The controller is the first child of the content frame, and its list is reached through
		// package-visible fields.
		TrendController controller = (TrendController) ((android.view.ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(controller.trendView.listView.getAdapter().getCount() >= 8); // 4 headers, 4 rows
	}

	@Test
	public void trendOptionsAreSavedOnLeavingAndInBlindMode() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared first, so that the true read below can only come from saving the options.
		AppSettings.getInstance().setTrendChanged(false);
		TrendSettingsView options = new TrendSettingsView(host);
		// Index 2 of the period group is 14 days, stored as 1 << 3.
		select((ItemListView) options.getChildAt(0), 2); // 14 days
		// getErrorMessage runs before the stored period is read; null means the choice was
		// accepted.
		assertNull(options.getErrorMessage());
		assertEquals(1 << 3, AppSettings2.getInstance(ctx).getTrendZeitraum());
		assertTrue(AppSettings.getInstance().isTrendEnabled());

		AppSettings2.getInstance(ctx).setBlindMode(true);
		AppSettings.getInstance().setTrendChanged(false);
		options = new TrendSettingsView(host);
		select((ItemListView) options.getChildAt(0), 3); // 30 days
		// Null is enough as the argument because the view's click handler is called directly.
		options.onClick(null); // the navigation bar's right button
		assertEquals(1 << 4, AppSettings2.getInstance(ctx).getTrendZeitraum());
		assertTrue(AppSettings.getInstance().isTrendEnabled());
		// In blind mode, saving also finishes the host activity.
		assertTrue(host.isFinishing());
	}

	/** Checks one period as a tap on it does in the single-choice list. */
	private static void select(ItemListView list, int index) {
		// The loop leaves exactly one entry true, or none at all when index is out of range.
		Vector<Boolean> periods = list.getGroupSelection(0);
		for (int i = 0; i < periods.size(); i++) {
			periods.set(i, i == index);
		}
	}
}
