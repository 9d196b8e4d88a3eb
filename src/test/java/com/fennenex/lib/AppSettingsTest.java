package com.fennenex.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	private AppSettings s;

	@Before
	public void setUp() {
		// Dropping the singleton gives each test, and each setUp() call inside a test, a fresh
		// instance with no flags left over from an earlier writer.
		AppSettings.release();
		s = AppSettings.getInstance();
		// readers clear their flags as they do after a load
		s.setReloadPending(false);
		s.setReloadNeeded(false);
		s.setChartRefreshNeeded(false);
		s.setTrendChanged(false);
	}

	/**
	 * The four reader flags must be raised, and none of the edit, full-reset or scroll-reset flags
	 * may come on as a side effect.
	 */
	private void assertDataReloads() {
		assertTrue(s.isReloadPending());          // LogbookLayout
		assertTrue(s.isReloadNeeded());           // StatisticView
		assertTrue(s.isChartRefreshNeeded());     // GraphLayout
		assertTrue(s.isTrendEnabled());           // StatsManager
		assertFalse(s.isEditMode() || s.isFullResetPending() || s.isScrollResetPending());
	}

	/** Each writer's seven-flag pattern (T,F,T,T,T,F,F) reaches the logbook, statistics, chart and trend readers. */
	@Test
	public void importAndSyncPatternsMarkDataViewsForReload() {
		// SyncManager
		s.setDiaryReloadNeeded(true); s.setDiaryModified(false); s.setChartReloadNeeded(true);
		s.setStatisticsReloadNeeded(true); s.setEventsReloadNeeded(true); s.setImportRunning(false); s.setExportRunning(false);
		assertDataReloads();
		// Called again between writers so each pattern must raise the flags by itself instead of
		// inheriting them from the previous writer.
		setUp(); // BeurerBf1/As device handlers
		s.setLogbookOutdated(true); s.setOverviewOutdated(false); s.setStatisticsOutdated(true);
		s.setTrendsOutdated(true); s.setChartsOutdated(true); s.setReportsOutdated(false); s.setExportOutdated(false);
		assertDataReloads();
		setUp(); // BleDeviceHandler
		s.setPendingSync(true); s.setAutoUpload(false); s.setDataChanged(true); s.setChartsOutdated(true);
		s.setWidgetsOutdated(true); s.setBackupNeeded(false); s.setExportNeeded(false);
		assertDataReloads();
		setUp(); // BluetoothSyncTask
		s.setOptionA(true); s.setOptionB(false); s.setOptionC(true); s.setOptionD(true);
		s.setOptionE(true); s.setOptionF(false); s.setOptionG(false);
		assertDataReloads();
		setUp(); // AutoSyncTask
		s.reload();
		assertDataReloads();
	}

	/** A glucose unit change (UnitsSettingsView) reaches the summary limits, target values and setup list. */
	@Test
	public void unitChangeReachesEveryUnitReader() {
		s.setEntriesChanged(true); s.setGraphsChanged(true); s.setOverviewChanged(true);
		s.setStatisticsChanged(true); s.setReportsChanged(true); s.setTargetsChanged(true);
		assertDataReloads();
		assertTrue(s.isValueUpdated() && s.isValuesChanged() && s.isSetupChanged());
		// Clearing one reader's flag must leave the other unit readers still pending.
		s.setValueUpdated(false);                 // GlucoseSummaryView handled it
		assertTrue(s.isValuesChanged() && s.isSetupChanged());
	}

	/** refreshAll (language change) empties the up-to-date registry and raises the refresh-all readers. */
	@Test
	public void refreshAllClearsRegistry() {
		Object view = new Object();
		// Once marked, the view counts as current until refreshAll empties the registry.
		s.markUpToDate(view);
		assertFalse(s.needsUpdate(view) || s.isViewOutdated(view) || s.isRefreshAll());
		s.refreshAll();
		assertTrue(s.needsUpdate(view) && s.isViewOutdated(view) && s.isReloadAll() && s.hasRefreshRequest());
	}
}
