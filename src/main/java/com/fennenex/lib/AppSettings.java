package com.fennenex.lib;

import android.widget.TabHost;

import java.util.Vector;

/**
 * Runtime flags shared by the screens (not persistent: those are in AppSettings2). Writers name a
 * flag in their own words, so one field carries several names; each getter is the reader's name.
 */
public class AppSettings {

	/**
	 * The instance is created lazily; release() drops it so the flags restart from their defaults.
	 */
	private static AppSettings instance;

	/** Objects whose texts/lists are up to date; refreshAll() empties it so every one rebuilds. */
	private final Vector<Object> upToDate = new Vector<Object>();

	/**
	 * Only the reference is kept; matchesTabHost compares identity.
	 */
	private TabHost tabHost;

	// Data reload flags, set together by device imports (BluetoothStateHandler, Beurer/BLE
	// handlers), BluetoothSyncTask, NfcDispatcher, SyncManager and reload(), and by settings.
	/** Logbook data: read and cleared by LogbookLayout.onShow (isReloadPending). */
	private boolean logbookReload;
	/** Statistics data: read by StatisticView, cleared by StatisticLoader (isReloadNeeded). */
	private boolean statisticsReload = true;
	/** Chart scale and labels: read and cleared by GraphLayout.update. */
	private boolean chartRefresh;
	/** Trend report: read by StatsManager.runRefresh (isTrendEnabled), cleared by TrendRefreshTask. */
	private boolean trendChanged = true;

	// Set false by the same imports (2nd, 6th and 7th of the seven); only the readers named set them.
	/** LogbookLayout.onShow resets the scroll positions. */
	private boolean scrollReset;
	/** LogbookLayout.onShow resets the scroll positions and reloads. */
	private boolean fullReset;
	/** Main.onResume skips the logbook reload while editing. */
	private boolean editMode;

	// Display flags set by the settings screens, each read (and cleared) by one view.
	/** Chart value/time labels: GlucoseSummaryPanel, ReadingRowView (isRefreshNeeded()). */
	private boolean chartValues = true;
	/** Glucose limits and unit in the logbook summary: GlucoseSummaryView (isValueUpdated). */
	private boolean limitsChanged;
	/** Target values shown in the glucose unit: TargetRangeView (isValuesChanged). */
	private boolean targetValuesChanged;
	/** Target bounds of the day strip: DayStripView (isBoundsDirty). */
	private boolean boundsDirty;
	/** Day strip redraw: DayStripView (isRedrawPending). */
	private boolean redrawPending;
	/** Entry list columns: EntryListView (isRebuildRequested). */
	private boolean columnsChanged;
	/** Entry list redraw: EntryListView (isInvalidateRequested). */
	private boolean invalidate;
	/** Date texts: SyncView (isDateRefreshNeeded). */
	private boolean dateRefresh;
	/** Statistic settings list with its date item: HomeView (isStatisticsRebuildNeeded). */
	private boolean statisticsRebuild;
	/** Trend settings list: TrendSettingsView (isReloadRequired). */
	private boolean trendOptionsReload;
	/** Settings tab menu: SettingsView (isMenuChanged). */
	private boolean menuChanged;
	/** Setup list showing the units: SetupView (isSetupChanged). */
	private boolean setupChanged;
	/** Screens rebuilt after a language or colour change: SettingsView2, MainSettingsView2, NavigationBar. */
	private boolean refreshAllFlag;
	/** Summary page shown: LogbookLayout2.onShow lays its children out again (isLayoutChanged). */
	private boolean layoutChanged;

	// Written only, read by nobody yet: plain fields.
	private boolean wideLayout, infoShown, bolusChanged, sideFilesChanged;

	/**
	 * The constructor is private, so the single instance comes from getInstance().
	 */
	private AppSettings() {
	}

	public static AppSettings getInstance() {
		// The first call after start or release() creates fresh flags: statisticsReload,
		// trendChanged and chartValues start true, and the rest start false.
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	/** Called when Main finishes; the next getInstance() starts with fresh flags. */
	public static void release() {
		// Objects marked before release() count as outdated again in the new instance.
		instance = null;
	}

	// "Up to date" registry, keyed by object (marks add, asks return true while not marked).
	public void markRefreshed(Object o) { upToDate.addElement(o); }
	/**
	 * All mark methods do the same thing. Marking twice adds a duplicate, which does no harm
	 * because only contains() is asked.
	 */
	public void markUpdated(Object o) { upToDate.addElement(o); }
	public void markViewUpdated(Object o) { upToDate.addElement(o); }
	public void markUpToDate(Object o) { upToDate.addElement(o); }
	public void markLocalized(Object o) { upToDate.addElement(o); }
	public void markReloaded(Object o) { upToDate.addElement(o); }
	public void markLabelsUpdated(Object o) { upToDate.addElement(o); }
	public void setUpdated(Object o) { upToDate.addElement(o); }
	public void registerView(Object o) { upToDate.addElement(o); }
	public void registerListener(Object o) { upToDate.addElement(o); }
	public void addListener(Object o) { upToDate.addElement(o); }
	public void applyTo(Object o) { upToDate.addElement(o); }
	public void applyBackground(Object o) { upToDate.addElement(o); }
	public void setActiveView(Object o) { upToDate.addElement(o); }
	public void clearTextUpdate(Object o) { upToDate.addElement(o); }
	/**
	 * A new object always needs a refresh until it marks itself.
	 */
	public boolean needsRefresh(Object o) { return !upToDate.contains(o); }
	public boolean needsUpdate(Object o) { return !upToDate.contains(o); }
	public boolean isViewOutdated(Object o) { return !upToDate.contains(o); }
	public boolean isLocalizationOutdated(Object o) { return !upToDate.contains(o); }
	public boolean isReloadRequested(Object o) { return !upToDate.contains(o); }
	public boolean needsLabelUpdate(Object o) { return !upToDate.contains(o); }
	public boolean isRefreshNeeded(Object o) { return !upToDate.contains(o); }
	public boolean isTextUpdateNeeded(Object o) { return !upToDate.contains(o); }
	/**
	 * This returns true while the object is not marked, like the other asks.
	 */
	public boolean isRegistered(Object o) { return !upToDate.contains(o); }
	/**
	 * Asking does not mark, so the answer stays true until a mark method adds the object.
	 */
	public boolean consumeTitleUpdate(Object o) { return !upToDate.contains(o); }

	/** Language change (LanguageSettingsView): every registered screen and the refresh-all readers rebuild. */
	public void refreshAll() {
		// Clearing the registry makes every ask return true until each object marks itself again.
		upToDate.removeAllElements();
		// The flag is set together with the clear, so readers outside the registry also rebuild.
		refreshAllFlag = true;
	}

	/** After a successful sync (AutoSyncTask) all data views reload. */
	public void reload() {
		// Only the four data flags are set; the reset, edit and display flags keep their values.
		logbookReload = statisticsReload = chartRefresh = trendChanged = true;
	}

	public void setTabHost(TabHost host) { tabHost = host; }
	/**
	 * A null host never matches, even before setTabHost is called.
	 */
	public boolean matchesTabHost(TabHost host) { return host != null && host == tabHost; }

	// logbookReload: 1st of the import seven; settings (columns, colour, weight unit, storage, glucose unit, definitions).
	public void setEntriesChanged(boolean b) { logbookReload = b; }
	public void setOptionA(boolean b) { logbookReload = b; }
	public void setDiaryReloadNeeded(boolean b) { logbookReload = b; }
	public void setLogbookOutdated(boolean b) { logbookReload = b; }
	public void setLogbookChanged(boolean b) { logbookReload = b; }
	public void setPendingSync(boolean b) { logbookReload = b; }
	public void setLogbookReload(boolean b) { logbookReload = b; }
	public void setRefreshLogbook(boolean b) { logbookReload = b; }
	public void setWeightRefreshNeeded(boolean b) { logbookReload = b; }
	public void setMeasurementsSynced(boolean b) { logbookReload = b; }
	/**
	 * This writes logbookReload, while isReloadNeeded reads a different flag.
	 */
	public void setReloadPending(boolean b) { logbookReload = b; }
	/**
	 * Reading does not clear the flag; LogbookLayout.onShow must pass false to one of the setters.
	 */
	public boolean isReloadPending() { return logbookReload; }

	// statisticsReload: 3rd of the seven; statistic settings (HomeView), targets, columns, colour, units, storage, a saved entry.
	public void setStatisticsChanged(boolean b) { statisticsReload = b; }
	public void setOptionC(boolean b) { statisticsReload = b; }
	public void setDiaryShowValues(boolean b) { statisticsReload = b; }
	public void setStatisticsReloadNeeded(boolean b) { statisticsReload = b; }
	public void setStatisticsOutdated(boolean b) { statisticsReload = b; }
	public void setDataChanged(boolean b) { statisticsReload = b; }
	public void setStatisticsReload(boolean b) { statisticsReload = b; }
	public void setStatisticsRefreshNeeded(boolean b) { statisticsReload = b; }
	public void setRefreshStatistics(boolean b) { statisticsReload = b; }
	public void setSettingsChanged(boolean b) { statisticsReload = b; }
	/**
	 * This writes statisticsReload; the logbook reader is isReloadPending.
	 */
	public void setReloadNeeded(boolean b) { statisticsReload = b; }
	public void setNeedsSync(boolean b) { statisticsReload = b; }
	/**
	 * The flag starts true, so the first show loads, and it stays true after a read until
	 * StatisticLoader clears it.
	 */
	public boolean isReloadNeeded() { return statisticsReload; }

	// chartRefresh: 4th of the seven (5th for the Beurer BF1/AS handlers); targets, columns, colour, glucose unit.
	public void setChartsChanged(boolean b) { chartRefresh = b; }
	public void setOptionD(boolean b) { chartRefresh = b; }
	public void setDiaryShowDetails(boolean b) { chartRefresh = b; }
	public void setChartReloadNeeded(boolean b) { chartRefresh = b; }
	public void setChartsOutdated(boolean b) { chartRefresh = b; }
	public void setChartsReload(boolean b) { chartRefresh = b; }
	public void setGraphRefreshNeeded(boolean b) { chartRefresh = b; }
	public void setRefreshGraph(boolean b) { chartRefresh = b; }
	public void setGraphsChanged(boolean b) { chartRefresh = b; }
	public void setChartRefreshNeeded(boolean b) { chartRefresh = b; }
	/**
	 * This flag starts false, unlike statisticsReload and trendChanged.
	 */
	public boolean isChartRefreshNeeded() { return chartRefresh; }

	// trendChanged: 5th of the seven (4th for BF1/AS); TrendSettingsView, targets, units, exchange unit, storage, a saved entry.
	public void setOverviewChanged(boolean b) { trendChanged = b; }
	public void setOptionE(boolean b) { trendChanged = b; }
	public void setDiaryShowNotes(boolean b) { trendChanged = b; }
	public void setEventsReloadNeeded(boolean b) { trendChanged = b; }
	public void setTrendsOutdated(boolean b) { trendChanged = b; }
	public void setReportsChanged(boolean b) { trendChanged = b; }
	public void setWidgetsOutdated(boolean b) { trendChanged = b; }
	public void setTrendRefreshNeeded(boolean b) { trendChanged = b; }
	public void setTrendChanged(boolean b) { trendChanged = b; }
	public void setNeedsUpload(boolean b) { trendChanged = b; }
	/**
	 * The flag starts true, so the first refresh runs the trend report.
	 */
	public boolean isTrendEnabled() { return trendChanged; }

	// scrollReset / fullReset / editMode: 2nd, 6th and 7th of the seven (always false there); Main clears editMode.
	public void setEntriesLoaded(boolean b) { scrollReset = b; }
	public void setOptionB(boolean b) { scrollReset = b; }
	public void setDiaryFiltered(boolean b) { scrollReset = b; }
	public void setDiaryModified(boolean b) { scrollReset = b; }
	public void setOverviewOutdated(boolean b) { scrollReset = b; }
	public void setLogbookCached(boolean b) { scrollReset = b; }
	public void setAutoUpload(boolean b) { scrollReset = b; }
	public boolean isScrollResetPending() { return scrollReset; }
	/**
	 * This reads the same field as isScrollResetPending.
	 */
	public boolean isViewResetPending() { return scrollReset; }
	public void setStatisticsLoaded(boolean b) { fullReset = b; }
	public void setOptionF(boolean b) { fullReset = b; }
	public void setDiarySearchActive(boolean b) { fullReset = b; }
	public void setImportRunning(boolean b) { fullReset = b; }
	public void setReportsOutdated(boolean b) { fullReset = b; }
	public void setStatisticsCached(boolean b) { fullReset = b; }
	public void setBackupNeeded(boolean b) { fullReset = b; }
	public boolean isFullResetPending() { return fullReset; }
	public void setChartsLoaded(boolean b) { editMode = b; }
	public void setOptionG(boolean b) { editMode = b; }
	public void setDiaryEditing(boolean b) { editMode = b; }
	public void setExportRunning(boolean b) { editMode = b; }
	public void setExportOutdated(boolean b) { editMode = b; }
	public void setChartsCached(boolean b) { editMode = b; }
	public void setExportNeeded(boolean b) { editMode = b; }
	public void setEditMode(boolean b) { editMode = b; }
	/**
	 * Imports set this false, so as far as Main.onResume sees, an import ends edit mode.
	 */
	public boolean isEditMode() { return editMode; }

	// chartValues: time format (DateTimeSettingsView), colour (ColorButtonBar); GlucoseSummaryPanel clears.
	public void setTimeFormatDirty(boolean b) { chartValues = b; }
	public void setRefreshDetails(boolean b) { chartValues = b; }
	public void setRefreshNeeded(boolean b) { chartValues = b; }
	/**
	 * The no-argument form reads this flag, while isRefreshNeeded(Object) asks the registry. The
	 * flag starts true, so the labels are built on the first show.
	 */
	public boolean isRefreshNeeded() { return chartValues; }

	// limitsChanged / targetValuesChanged / setupChanged: targets (TargetRangeView), units; the
	// glucose unit (UnitsSettingsView, setTargetsChanged) is shown by all three readers.
	public void setOverviewRefreshNeeded(boolean b) { limitsChanged = b; }
	public void setValueUpdated(boolean b) { limitsChanged = b; }
	public boolean isValueUpdated() { return limitsChanged; }
	/**
	 * One call sets all three flags to the same value, so clearing through it also clears the
	 * other two readers' flags.
	 */
	public void setTargetsChanged(boolean b) { limitsChanged = targetValuesChanged = setupChanged = b; }
	public void setValuesChanged(boolean b) { targetValuesChanged = b; }
	public boolean isValuesChanged() { return targetValuesChanged; }
	/**
	 * This is separate from setTargetsChanged: only the setup list reacts to it.
	 */
	public void setUnitRefreshNeeded(boolean b) { setupChanged = b; }
	public void setSetupChanged(boolean b) { setupChanged = b; }
	public boolean isSetupChanged() { return setupChanged; }

	// boundsDirty: target range (TargetRangeView); redrawPending: colour (ColorButtonBar). DayStripView clears.
	public void setLogbookRefreshNeeded(boolean b) { boundsDirty = b; }
	public void setBoundsDirty(boolean b) { boundsDirty = b; }
	public boolean isBoundsDirty() { return boundsDirty; }
	public void setRefreshHeader(boolean b) { redrawPending = b; }
	public void setRedrawPending(boolean b) { redrawPending = b; }
	public boolean isRedrawPending() { return redrawPending; }

	// columnsChanged: diary columns (MainSettingsView2), column definitions (DefinitionSync); EntryListView clears.
	public void setDiaryReload(boolean b) { columnsChanged = b; }
	public void setDefinitionsSynced(boolean b) { columnsChanged = b; }
	public void setTypesSynced(boolean b) { columnsChanged = b; }
	public void setSensorsSynced(boolean b) { columnsChanged = b; }
	public void setRebuildRequested(boolean b) { columnsChanged = b; }
	public boolean isRebuildRequested() { return columnsChanged; }

	// invalidate: date/time format (DateTimeSettingsView), colour (ColorButtonBar); EntryListView clears.
	public void setDisplayDirty(boolean b) { invalidate = b; }
	public void setRefreshList(boolean b) { invalidate = b; }
	public void setInvalidateRequested(boolean b) { invalidate = b; }
	public boolean isInvalidateRequested() { return invalidate; }

	// dateRefresh (SyncView) and statisticsRebuild (HomeView): date format (DateTimeSettingsView).
	public void setDateFormatDirty(boolean b) { dateRefresh = b; }
	public void setDateRefreshNeeded(boolean b) { dateRefresh = b; }
	public boolean isDateRefreshNeeded() { return dateRefresh; }
	public void setDateLabelsDirty(boolean b) { statisticsRebuild = b; }
	public void setStatisticsRebuildNeeded(boolean b) { statisticsRebuild = b; }
	public boolean isStatisticsRebuildNeeded() { return statisticsRebuild; }

	// trendOptionsReload: cleared and read by TrendSettingsView only.
	public void setReloadRequired(boolean b) { trendOptionsReload = b; }
	public boolean isReloadRequired() { return trendOptionsReload; }

	// menuChanged: colour (ColorButtonBar); SettingsView clears.
	public void setRefreshMenu(boolean b) { menuChanged = b; }
	public void setMenuChanged(boolean b) { menuChanged = b; }
	public boolean isMenuChanged() { return menuChanged; }

	// refreshAllFlag: refreshAll(), colour (ColorButtonBar); SettingsView2 clears, MainSettingsView2 and NavigationBar read.
	public void setRefreshPrefs(boolean b) { refreshAllFlag = b; }
	public void setRefreshAll(boolean b) { refreshAllFlag = b; }
	/**
	 * Three reads share one flag, and only SettingsView2 clears it, so the others see it for as
	 * long as it stays set.
	 */
	public boolean isRefreshAll() { return refreshAllFlag; }
	public boolean isReloadAll() { return refreshAllFlag; }
	public boolean hasRefreshRequest() { return refreshAllFlag; }

	// layoutChanged: LogbookLayout.showDaysAgo sets it right before the summary's onShow; also columns (MainSettingsView2).
	public void setStatisticsShown(boolean b) { layoutChanged = b; }
	public void setOverviewReload(boolean b) { layoutChanged = b; }
	public boolean isLayoutChanged() { return layoutChanged; }

	// Plain fields: MonthGridView reads wideLayout (never set); BolusRechnerActivity its info hint;
	// the rest is written only (exchange unit, storage side files).
	public boolean isWideLayout() { return wideLayout; }
	/**
	 * This reads the same field as isWideLayout; nothing assigns it, so both always return false.
	 */
	public boolean isLandscape() { return wideLayout; }
	/**
	 * The value lives as long as the instance, so after release() it reads false again.
	 */
	public void setInfoShown(boolean b) { infoShown = b; }
	public boolean isInfoShown() { return infoShown; }
	public void setBolusListChanged(boolean b) { bolusChanged = b; }
	public void setCalculatorChanged(boolean b) { bolusChanged = b; }
	public void setExportChanged(boolean b) { sideFilesChanged = b; }
	public void setRemindersChanged(boolean b) { sideFilesChanged = b; }
	public void setNotesChanged(boolean b) { sideFilesChanged = b; }
}
