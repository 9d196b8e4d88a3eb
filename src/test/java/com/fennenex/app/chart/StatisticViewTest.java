/*
 * Drives the statistics tab end to end: readings go into month files, the tab opens with a reload
 * pending, and each test waits until the figures are applied before checking StatsRefresher's
 * daily report and the summary page's text views. Cases cover the period choice, an empty period,
 * an unready SD card, two month files, mmol/l display, reloading after the options page changes,
 * and the variability index.
 */
package com.fennenex.app.chart;

import static com.fennenex.app.chart.DiaryWriterHelper.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.tab.StatisticActivity;
import com.fennenex.app.home.HomeView;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.readings.ReadingsStatistics;
import com.fennenex.lib.readings.ReadingsSummary;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.readings.StatsRefresher;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticViewTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The settings are shared singletons, so each test starts from mg/dl, internal storage and
		// normal display.
		ContextHolder.setContext(ctx);
		ProfileSettings.getInstance(ctx).setBloodGlucoseUnit(0);
		AppSettings2.getInstance(ctx).setSaveDataOnSdCard(false);
		AppSettings2.getInstance(ctx).setBlindMode(false);
	}

	/** Opens the statistics tab with a reload pending and waits until the figures are applied. */
	private ActivityController<StatisticActivity> openTab(int period) throws Exception {
		// The period and the reload flag are set before the activity is built so it loads on
		// creation; waitFor gives up after 500 rounds of 10 ms, about five seconds, so a stuck
		// reload fails at the assertions instead of hanging.
		AppSettings2.getInstance(ctx).setStatistikZeitraum(period);
		AppSettings.getInstance().setReloadNeeded(true);
		ActivityController<StatisticActivity> tab = Robolectric.buildActivity(StatisticActivity.class).setup();
		DiaryWriterHelper.waitFor(() -> !AppSettings.getInstance().isReloadNeeded());
		return tab;
	}

	/**
	 * First value is the reading count, second the maximum, third the minimum.
	 */
	private static ReadingRowView figures() {
		return StatisticView.getInstance().summaryPage.scaleView;
	}

	@Test
	public void tabShowsFiguresOfTheChosenPeriod() throws Exception {
		// Dates ascend as write requires; the reading 20 days back falls outside the 7-day period,
		// leaving 100, 150 and 200.
		DiaryWriterHelper.write(ctx, new int[][] { { daysAgo(20), 800, 400 }, { daysAgo(5), 800, 200 },
				{ daysAgo(2), 800, 150 }, { daysAgo(0), 800, 100 } });
		openTab(8); // 7 days

		ReadingsSummary day = StatsRefresher.instance.getDailyReport();
		assertEquals(3, day.getReadingCount());
		// Mean is (100 + 150 + 200) / 3 = 150, and deviations of -50, 0 and 50 give sqrt(5000 / 3)
		// = 40.82.
		assertEquals(150f, day.getMean(), 0.01f);
		assertEquals(40.82f, day.getStdDev(), 0.01f); // population SD of 100, 150, 200
		assertEquals(6.94f, day.getEstimatedHba1c(), 0.01f); // (150 + 100) / 36
		assertEquals("3", figures().firstValueView.getText().toString());
		assertEquals("200", figures().secondValueView.getText().toString()); // maximum
		assertEquals("100", figures().thirdValueView.getText().toString()); // minimum
		assertTrue(StatisticView.getInstance().flipper.getParent() != null); // pages shown
	}

	@Test
	public void emptyPeriodGivesZerosWithoutError() throws Exception {
		// Nothing is written here, yet the load must finish with error code 0, no exception
		// message and a count of 0.
		openTab(8);
		assertEquals(0, StatsRefresher.instance.getErrorCode());
		assertNull(StatsRefresher.instance.getExceptionMessage());
		assertEquals("0", figures().firstValueView.getText().toString());
	}

	@Test
	public void sdCardNotReadyIsReported() throws Exception {
		AppSettings2.getInstance(ctx).setSaveDataOnSdCard(true);
		// Saving on SD card while external storage is unmounted leaves the month files unreadable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		openTab(8);
		assertEquals(3, StatisticView.getInstance().loadStatus); // shown as "SD Card not ready!"
	}

	@Test
	public void periodAcrossMonthsReadsBothMonthFiles() throws Exception {
		// The day before the first of this month is the last day of the previous month, so the two
		// readings land in different month files, both within 45 days of today.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int firstOfMonth = androidx.core.app.AppHelpers.dateOf(first);
		first.add(Calendar.DAY_OF_MONTH, -1);
		DiaryWriterHelper.write(ctx, new int[][] { { androidx.core.app.AppHelpers.dateOf(first), 800, 120 },
				{ firstOfMonth, 800, 140 } });
		openTab(64); // 45 days
		assertEquals(2, StatsRefresher.instance.getDailyReport().getReadingCount());
		// Both files are read: (120 + 140) / 2 = 130.
		assertEquals(130f, StatsRefresher.instance.getDailyReport().getMean(), 0.01f);
	}

	@Test
	public void mmolDisplayConvertsTheFigures() throws Exception {
		ProfileSettings.getInstance(ctx).setBloodGlucoseUnit(1);
		// Readings of 90 and 180 mg/dl average 135; the expected 7.5 and 10 are 135 and 180
		// divided by 18.
		DiaryWriterHelper.write(ctx, new int[][] { { daysAgo(1), 800, 90 }, { daysAgo(0), 800, 180 } });
		openTab(8);
		assertTrue(figures().titleView.getText().toString().endsWith("(mmol/l)"));
		assertEquals(7.5f, StatsRefresher.instance.getDailyReport().getMean(), 0.05f); // 135 mg/dl
		assertEquals("10", figures().secondValueView.getText().toString()); // maximum, 180 mg/dl
	}

	@Test
	public void changedStatisticOptionsReloadTheTab() throws Exception {
		DiaryWriterHelper.write(ctx, new int[][] { { daysAgo(3), 800, 200 }, { daysAgo(0), 800, 100 } });
		// With only today in the period, the reading from 3 days ago is left out.
		ActivityController<StatisticActivity> tab = openTab(2); // today
		assertEquals("1", figures().firstValueView.getText().toString());

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		HomeView options = new HomeView(host);
		// The selection vector is edited in place, and saving relies on HomeView reading these
		// flags back.
		Vector<Boolean> periods = ((ItemListView) options.getChildAt(0)).getGroupSelection(0);
		for (int i = 0; i < periods.size(); i++) {
			periods.set(i, i == 2); // "7 days"
		}
		assertNull(options.getErrorMessage()); // leaving the options page saves them
		// Selection index 2 is stored as 8, the value openTab uses for 7 days.
		assertEquals(8, AppSettings2.getInstance(ctx).getStatistikZeitraum());
		assertTrue(AppSettings.getInstance().isReloadNeeded());

		// Pause and resume make the tab pick up the pending reload; both readings then fall within
		// 7 days, giving 2.
		tab.pause().resume();
		DiaryWriterHelper.waitFor(() -> !AppSettings.getInstance().isReloadNeeded());
		assertEquals("2", figures().firstValueView.getText().toString());
	}

	@Test
	public void variabilityIndexIsPerKilogramForPoundProfiles() {
		// The profile uses pounds but weight is stored as kg x100, so the index stays per
		// kilogram; per pound it would be 14 / 154.3, about 0.091.
		ProfileSettings.getInstance(ctx).setKg(false);
		SensorSlots slots = new SensorSlots();
		slots.setVersion(20240305);
		slots.setCode(830);
		slots.setSerial(830);
		String[][] values = { { "4", "14" }, { "9", "7000" } }; // 14 units, 70 kg stored as kg x100
		for (String[] v : values) {
			SensorRecord record = SensorRecord.generate();
			record.setCode("202403050830");
			record.setType(Integer.parseInt(v[0]));
			record.setPrefix("006");
			record.setFrequency((byte) 1);
			record.setValue(v[1]);
			SensorSlots.add(slots, record);
		}
		Vector<SensorSlots> days = new Vector<SensorSlots>();
		days.add(slots);
		// This day is written straight through DiaryStore because it needs a units record and a
		// weight record, which DiaryWriterHelper does not make.
		DiaryStore store = DiaryStore.createInstance();
		store.setDate(20240305, ctx);
		store.replaceRange(20240305, 20240305, days, new Vector());
		assertEquals(0, store.saveMonth(ctx));

		Calendar day = androidx.core.app.AppHelpers.midnightOf(20240305);
		ReadingsSummary summary = new ReadingsStatistics().fetchReadings(day, day, ctx);
		assertEquals(0.2f, summary.getVariabilityIndex(), 0.001f); // 14 units / 70 kg
	}
}
