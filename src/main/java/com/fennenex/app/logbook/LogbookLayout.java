/*
 * Builds and arranges a logbook screen made of two navigation bars that show the current diary
 * date, a horizontally scrolling pager, a day-entry grid and a statistics view. Which of these are
 * attached depends on orientation, on a wide-screen flag and on a pane mode, and layoutChildren
 * places each child by hand from the ItemSizes and LayoutSizes values. When an ad banner has a
 * view, a strip is kept free for it at the bottom. Date changes go through DiaryStore and set
 * needsReload, so the next loadEntries call rebuilds the filtered vectors that getEntries and
 * getExtraEntries return. onShow applies pending reset flags from AppSettings, refreshes the
 * children and starts a 250 ms poll timer that onHide cancels, while the static activity, instance
 * and selectedEntry fields share state with other classes.
 */
package com.fennenex.app.logbook;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.DatePicker;

import com.fennenex.app.R;
import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.inputscreen.InputScreenActivity;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.ProgressListener;
import com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView;
import com.fennenex.app.gui.tab.LogbookActivity;
import com.fennenex.app.chart.SingleStatisticController;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

// the top-level logbook screen: pager, navbar, day list and summary all live here
public class LogbookLayout
        extends AbstractActionLayout
        implements
        LogbookSource,
        ProgressListener,
        DatePickerDialog.OnDateSetListener,
        Runnable,
        Refreshable {

    // describes which mix of pager / list / summary is on screen
    private static final int PANE_MODE_PAGER = 1;
    private static final int PANE_MODE_LIST = 2;
    private static final int PANE_MODE_SUMMARY = 3;
    /**
     * The combined mode is chosen in the constructor when wideLayout is set; setSummaryMode and
     * setPanesSwapped read or set the same four values, and layoutChildren branches on them.
     */
    private static final int PANE_MODE_PAGER_AND_LIST = 4;
    // views
    private LogbookLayout2 pager;
    /**
     * createEntryList replaces this with a fresh grid built for the current orientation, and
     * setPanesSwapped calls it, so a grid reference kept from earlier stops being a child of this
     * layout.
     */
    private MonthGridView entryList;
    /**
     * This view is created but not added in the constructor; only showDaysAgo and the summary
     * branch of setPanesSwapped attach it, though layoutChildren measures it in several branches
     * either way.
     */
    private SingleStatisticController summaryView;
    /**
     * The top bar is built with the arguments true, false and the bottom bar with false,
     * !wideLayout; both get the same date title, but the constructor attaches only one of them.
     */
    private NavigationBar topBar;
    private NavigationBar bottomBar;
    /**
     * Stays null until run(), posted from onShow, loads it. In app modes 3 and 4 it is set back to
     * null, and layoutChildren reserves the bottom strip only when it is non-null and hasAdView is
     * true.
     */
    private BannerAd adBanner;
    // state
    private int paneMode = PANE_MODE_PAGER;
    /**
     * True from openEntryEditor until the next onShow; other classes read it through isInputOpen.
     */
    private boolean inputOpen;
    /**
     * Gates the rebuild in loadEntries. Each reload path sets it before reattachPages and rebuild,
     * so any loadEntries call those trigger rebuilds the vectors instead of returning the cached
     * ones.
     */
    private boolean needsReload;
    // live screens
    static LogbookActivity activity;
    /**
     * Set in the constructor, so the most recently built layout is the one that getInstance and
     * refreshInstance see.
     */
    static LogbookLayout instance;
    // cache
    private Vector entries;
    /**
     * Holds at most two rows, one for slot 9 and one for slot 7 of the pending day, and each is
     * added only when its visibility flag is on.
     */
    private Vector extraEntries;
    /**
     * A new timer is created on every onShow, and onHide cancels only the one stored here.
     */
    private Timer refreshTimer;
    /**
     * openEntryEditor sets this to the chosen day's slots before starting the input screen; the
     * constructor and onShow clear it.
     */
    public static SensorSlots selectedEntry;
    /**
     * Computed from the width in layoutChildren; loadEntries never returns fewer rows than this,
     * so the grid always spans the visible width.
     */
    private int visibleRows;
    /**
     * Number of days kept by the last rebuild; it keeps its value across loadEntries calls while
     * needsReload is false.
     */
    private int entryCount;

    // screen is large enough to show pager and list together
    private boolean wideLayout;

    // builds the navigation bars, the pager, the orientation-specific entry list and the summary view
    public LogbookLayout(LogbookActivity activity) {
        super(activity);
        // Both statics are set before anything else because the navigation bars, pager and grid
        // below are all built from LogbookLayout.activity.
        instance = this;
        LogbookLayout.activity = activity;
        inputOpen = false;
        selectedEntry = null;
        needsReload = true;
        // wideLayout holds when the shorter screen side fits one tab height plus two field widths.
        // For example, with a tab height of 100 and a field width of 300, the shorter side must be
        // at least 700 pixels.
        int minDimension = Math.min(
                getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels);
        if (minDimension >= ItemSizes.tabHeight + (2 * ItemSizes.fieldWidth)) {
            wideLayout = true;
        }
        topBar = new NavigationBar(LogbookLayout.activity, this, true, false);
        // The last argument is true only on narrow screens, so the bottom bar differs in that one
        // flag between the two layouts.
        bottomBar = new NavigationBar(LogbookLayout.activity, this, false, !wideLayout);
        topBar.setId(45456);
        bottomBar.setId(R.id.PORTRAIT_TOOLTIP);
        // The DiaryStore calendar is turned into an int date code by dateOf and then formatted;
        // both bars receive the same text.
        String dateText = androidx.core.app.AppHelpers.dateText(
                androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(LogbookLayout.activity).getCalendar()),
                LogbookLayout.activity);
        topBar.setTitle(dateText);
        bottomBar.setTitle(dateText);
        pager = null;
        pager = new LogbookLayout2(LogbookLayout.activity, this);
        pager.setId(2);
        // Scroll positions reported by the pager come back to onProgressChanged, which mirrors
        // them onto the entry grid.
        pager.setScrollListener(this);
        // This has to run after wideLayout is known, because the grid is built with the flag
        // landscape && !wideLayout.
        createEntryList();
        paneMode = PANE_MODE_PAGER;
        if (wideLayout) {
            paneMode = PANE_MODE_PAGER_AND_LIST;
        }
        // In landscape the bottom bar is attached, and the entry grid joins the pager only on wide
        // screens; in portrait the top bar, pager and grid are all attached.
        NavigationBar selectedBar = topBar;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            selectedBar = bottomBar;
            addView(pager);
            if (wideLayout) {
                addView(entryList);
            }
        } else {
            addView(pager);
            addView(entryList);
        }
        addView(selectedBar);
        // The summary view is constructed here but left detached until a pane-mode change adds it.
        summaryView = new SingleStatisticController(LogbookLayout.activity);
        // Opaque dark background behind every pane.
        setBackgroundColor(0xFF141414);
    }

    private void layoutChildren(int left, int top, int right, int bottom) {
        // singlePane marks narrow landscape, the same case in which createEntryList built the grid
        // with its landscape flag.
        boolean singlePane = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !wideLayout) {
            singlePane = true;
        }
        // rowIndex counts the fixed rows the grid needs: it starts at 1 in single-pane mode and
        // gains one for each of the nine category visibility flags that is on.
        int rowIndex = singlePane ? 1 : 0;
        if (AppSettings2.getInstance(activity).isEreignisSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isBeKheSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isBolusSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isBasalSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isBlutdruckSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isSportSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isGewichtSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isBemerkungSichtbar()) {
            rowIndex++;
        }
        if (AppSettings2.getInstance(activity).isAttachmentSichtbar()) {
            rowIndex++;
        }
        // In single-pane mode a count of exactly 1 means no category flag was on, so the starting
        // row is dropped as well; with all flags off, 1 becomes 0.
        if (singlePane && rowIndex == 1) {
            rowIndex = 0;
        }
        // The list height is the number of category rows plus the number of selected profile
        // types, times the item height. For example, 3 flags on and 2 types with an item height of
        // 48 give 5 × 48 = 240.
        int listHeight = rowIndex + UnitFormatter.getSelectedTypes(activity).size();
        listHeight *= ItemSizes.itemHeight;
        int width = right - left;
        // Counts how many columns of buttonHeight fit after the icon column, plus one for a partly
        // visible column. For example, a width of 720, an icon size of 80 and a button height of
        // 64 give 640 / 64 + 1 = 11.
        visibleRows = (width - ItemSizes.iconSize) / ItemSizes.buttonHeight + 1;
        // actionHeight is the height of the banner strip. closeButtonWidth, taken from the tab
        // height, serves as both the bar height and the top offset of every pane.
        int actionHeight = LayoutSizes.rowHeight;
        int closeButtonWidth = ItemSizes.tabHeight;
        // When a banner view exists, every pane ends actionHeight above the bottom and the banner
        // fills that last strip.
        if (adBanner != null && ((AdBannerView) adBanner).hasAdView()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (paneMode == PANE_MODE_SUMMARY) {
                    summaryView.measure(width, (bottom - top) - closeButtonWidth - actionHeight);
                    summaryView.layout(0, closeButtonWidth, width, (bottom - top) - actionHeight);
                } else if (paneMode == PANE_MODE_PAGER_AND_LIST) {
                    int pagerChartHeight = ItemSizes.fieldWidth;
                    // The pager is laid out no taller than the space left between the bar and the
                    // banner, but it is still measured at the full field width. For example, a
                    // height of 400, a bar of 100 and a banner of 50 leave 250, which is below a
                    // field width of 300, so the pager spans 250.
                    if (bottom - top - closeButtonWidth - actionHeight < pagerChartHeight) {
                        pagerChartHeight = bottom - top - closeButtonWidth - actionHeight;
                    }
                    pager.measure(width, ItemSizes.fieldWidth);
                    pager.layout(0, closeButtonWidth, width, closeButtonWidth + pagerChartHeight);
                    // The grid starts below the full field width, not the capped pager height, and
                    // its height is cut to whatever remains above the banner.
                    int listOffset = closeButtonWidth + ItemSizes.fieldWidth;
                    if (listHeight > (bottom - top) - actionHeight - listOffset) {
                        listHeight = (bottom - top) - actionHeight - listOffset;
                    }
                    entryList.measure(width, listHeight);
                    entryList.layout(0, listOffset, width, listOffset + listHeight);
                } else if (paneMode == PANE_MODE_PAGER) {
                    int pagerChartHeight = ItemSizes.fieldWidth;
                    if (bottom - top - closeButtonWidth - actionHeight < pagerChartHeight) {
                        pagerChartHeight = bottom - top - closeButtonWidth - actionHeight;
                    }
                    pager.measure(width, ItemSizes.fieldWidth);
                    pager.layout(0, closeButtonWidth, width, closeButtonWidth + pagerChartHeight);
                } else if (paneMode == PANE_MODE_LIST) {
                    // In list-only mode the grid sits right under the bar and is cut to the space
                    // above the banner.
                    if (listHeight > (bottom - top) - actionHeight - closeButtonWidth) {
                        listHeight = (bottom - top) - actionHeight - closeButtonWidth;
                    }
                    entryList.measure(width, listHeight);
                    entryList.layout(0, closeButtonWidth, width, closeButtonWidth + listHeight);
                }
            } else {
                // In portrait with a banner, the pager and grid are stacked under the bar, and the
                // summary view gets the height left between the grid and the banner.
                int pagerChartHeight = ItemSizes.fieldWidth;
                int listOffset = closeButtonWidth + pagerChartHeight;
                if (listHeight > bottom - top - actionHeight - listOffset) {
                    listHeight = bottom - top - actionHeight - listOffset;
                }
                pager.measure(width, pagerChartHeight);
                entryList.measure(width, listHeight);
                pager.layout(0, closeButtonWidth, width, closeButtonWidth + pagerChartHeight);
                entryList.layout(0, listOffset, width, listOffset + listHeight);
                summaryView.measure(width, bottom - top - (listOffset + listHeight) - actionHeight);
                summaryView.layout(0, listOffset + listHeight, width, (bottom - top) - actionHeight);
            }
            ((AdBannerView) adBanner).measureAd(width, actionHeight);
            ((AdBannerView) adBanner).layoutAd(0, (bottom - top) - actionHeight, width, bottom - top);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (paneMode == PANE_MODE_SUMMARY) {
                summaryView.measure(width, (bottom - top) - closeButtonWidth);
                summaryView.layout(0, closeButtonWidth, width, bottom - top);
            } else {
                // summaryTop records where the last laid-out pane ends, so the summary view can
                // take the rest of the height.
                int summaryTop;
                if (paneMode == PANE_MODE_PAGER_AND_LIST) {
                    int pagerChartHeight = ItemSizes.fieldWidth;
                    if (bottom - top - closeButtonWidth < pagerChartHeight) {
                        pagerChartHeight = bottom - top - closeButtonWidth;
                    }
                    pager.measure(width, ItemSizes.fieldWidth);
                    pager.layout(0, closeButtonWidth, width, closeButtonWidth + pagerChartHeight);
                    int listOffset = closeButtonWidth + ItemSizes.fieldWidth;
                    if (listHeight > (bottom - top) - listOffset) {
                        listHeight = (bottom - top) - listOffset;
                    }
                    entryList.measure(width, listHeight);
                    entryList.layout(0, listOffset, width, listOffset + listHeight);
                    summaryTop = listOffset + listHeight;
                } else if (paneMode == PANE_MODE_PAGER) {
                    int pagerChartHeight = ItemSizes.fieldWidth;
                    if (bottom - top - closeButtonWidth < pagerChartHeight) {
                        pagerChartHeight = bottom - top - closeButtonWidth;
                    }
                    pager.measure(width, ItemSizes.fieldWidth);
                    pager.layout(0, closeButtonWidth, width, closeButtonWidth + pagerChartHeight);
                    // In pager-only mode the summary view starts below the full field width even
                    // when the pager was laid out shorter.
                    summaryTop = closeButtonWidth + ItemSizes.fieldWidth;
                } else if (paneMode == PANE_MODE_LIST) {
                    if (listHeight > (bottom - top) - closeButtonWidth) {
                        listHeight = (bottom - top) - closeButtonWidth;
                    }
                    entryList.measure(width, listHeight);
                    entryList.layout(0, closeButtonWidth, width, closeButtonWidth + listHeight);
                    summaryTop = closeButtonWidth + listHeight;
                } else {
                    // In any other mode the summary view begins directly under the bar.
                    summaryTop = closeButtonWidth;
                }
                // the summary view takes the remaining height
                summaryView.measure(width, (bottom - top) - summaryTop);
                summaryView.layout(0, summaryTop, width, bottom - top);
            }
        } else {
            // In portrait without a banner, only the pager and grid are placed, and the grid is
            // cut at the bottom edge; the summary view is not measured in this branch.
            int pagerChartHeight = ItemSizes.fieldWidth;
            int listOffset = closeButtonWidth + pagerChartHeight;
            if (listHeight > bottom - top - listOffset) {
                listHeight = bottom - top - listOffset;
            }
            pager.measure(width, pagerChartHeight);
            entryList.measure(width, listHeight);
            pager.layout(0, closeButtonWidth, width, closeButtonWidth + pagerChartHeight);
            entryList.layout(0, listOffset, width, listOffset + listHeight);
        }
        // Both bars are measured and placed at the top-left whichever one is attached, so swapping
        // them needs no layout change here.
        topBar.measure(width, closeButtonWidth);
        bottomBar.measure(width, closeButtonWidth);
        topBar.layout(0, 0, width, closeButtonWidth);
        bottomBar.layout(0, 0, width, closeButtonWidth);
    }

    /**
     * dateCode uses the year * 10000 + month * 100 + day form built by onDateSet and selectToday.
     * The method asks DiaryStore to load that day and then rebuilds every pane from the new data.
     */
    public void loadDate(int dateCode) {
        // Only the states 2, 3 and 4 are turned into an error below; any other value goes on
        // without a message.
        int state = DiaryStore.getInstance(activity).refreshDate(dateCode, activity);
        needsReload = true;

        pager.reattachPages();
        entryList.rebuild();
        topBar.setTitle(androidx.core.app.AppHelpers.dateText(
                androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));
        bottomBar.setTitle(androidx.core.app.AppHelpers.dateText(
                androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));

        // refreshLayout resets both scroll positions and lays the children out again at the
        // current bounds, so the new day appears without waiting for a layout pass.
        refreshLayout();


        // report any load error
        String err = null;
        // State 2 produces a localized message built with the diary file name, and states 3 and 4
        // produce a fixed text; the message is handed to AlertManager.storeAlert.
        if (state == 2) {
            err = Localizer.getInstance(activity)
                    .formatTwo(activity, "5054", " ",
                            DiaryStore.getInstance(activity).getFileName());
        } else if (state == 3 || state == 4) {
            err = "SD-Card not ready!";
        }
        if (err != null) {
            AlertManager.storeAlert("Error", err);
        }
    }

    /**
     * rowIndex counts only the days that pass the same type filter as loadEntries. The method maps
     * that row back to the day's raw index in DiaryStore before opening the input screen.
     */
    public void openEntryEditor(int rowIndex) {
        // role 2 cannot open the edit screen
        if (AppSettings2.getInstance(activity).getAppMode() == 2) {
            return;
        }

        // acquire database mutex
        SyncMutex.getDatabaseMutex().acquire();

        // get pending days
        int day = 0;
        // Total number of days in the store, filtered or not.
        int days = DiaryStore.getInstance(activity).countPending();

        // filter pending days and extract requested index
        Vector selectedTypes = UnitFormatter.collectEnabledTypes(activity);
        // Type 1 is added to the enabled types so that days holding it pass the filter, just as
        // they do in loadEntries.
        selectedTypes.add(Integer.valueOf(1));
        // MAX_VALUE stays in place when rowIndex is past the last matching day; the check before
        // selectedEntry then fails and the input screen opens with selectedEntry still null.
        int rowIntern = Integer.MAX_VALUE;
        int count = 0;
        while (day < days) {
            // get current day
            boolean addToList = false;
            SensorSlots sensorSlots = DiaryStore.getInstance(activity).getDayAt(day);

            if (SensorSlots.containsAny(sensorSlots, selectedTypes)) {
                addToList = true;
            }

            // add to pending days if data set is not empty
            if (addToList) {
                // Example: if days 0, 2 and 3 match and rowIndex is 1, day 0 raises count to 1,
                // day 1 is skipped, and at day 2 count equals 1, so rowIntern becomes 2.
                if (count == rowIndex) {
                    rowIntern = day;
                    break;
                }
                // increment row
                count++;
            }

            // increment day
            day++;
        }

        // mark input as open (Main skips its logbook reload while editing)
        inputOpen = true;
        // Edit mode is flagged in the shared settings before the input screen starts.
        AppSettings.getInstance().setEditMode(true);
        selectedEntry = null;

        // set entry date
        InputScreenActivity.date = androidx.core.app.AppHelpers.dateText(
                DiaryStore.getInstance(activity).getCalendar(), activity);

        // set selected entry
        if (rowIntern < DiaryStore.getInstance(activity).countPending()) {
            // The raw index is checked again against the current count, so an out-of-range or
            // unmatched row leaves selectedEntry null.
            selectedEntry = DiaryStore.getInstance(activity).getDayAt(rowIntern);
        }

        // start input activity with result
        Intent intent = new Intent(
                getContext(),
                InputScreenActivity.class);
        // Request code 123456 is the value the activity sees again when the input screen returns
        // its result.
        activity.startActivityForResult(
                intent, 123456);
    }

    // shows the single-statistic controller for N days ago
    public void showDaysAgo(int daysAgo) {
        // fill view with data
        summaryView.setLiveMode(true);
        // The clock is moved back daysAgo − 1 whole days and then cut to midnight. For example,
        // daysAgo 1 gives today and daysAgo 3 gives two days ago.
        Calendar model = Calendar.getInstance();
        model.setTimeInMillis(System.currentTimeMillis() - ((((long) daysAgo) - 1L) * 24L * 60L * 60L * 1000L));
        summaryView.setCalendar(androidx.core.app.AppHelpers.midnightOf(androidx.core.app.AppHelpers.dateOf(model)));
        AppSettings.getInstance().setStatisticsShown(true);
        summaryView.onShow();

        // show view
        removeView(pager);
        removeView(entryList);
        removeView(summaryView);
        addView(summaryView);
        paneMode = PANE_MODE_SUMMARY;
    }

    @Override
    public void onShow() {
        // roles 4 and 3: create the banner without showing it and remove its view
        if ((AppSettings2.getInstance(activity).getAppMode() == 4)
                || (AppSettings2.getInstance(activity).getAppMode() == 3)) {
            BannerManager manager = BannerManager.getInstance(activity);
            adBanner = manager.loadBanner(activity,
                    LayoutSizes.rowHeight, this, false);
            if (adBanner != null) {
                removeView(((AdBannerView) adBanner).getView());
                adBanner = null;
            }
        } else {
            // In the other modes run() is posted to this thread's looper, so the banner is added
            // on a later pass of the message loop, after onShow has returned.
            new Handler().post(this);
        }

        // reset input
        inputOpen = false;

        // reset scroll positions and update layout
        if (AppSettings.getInstance().isScrollResetPending() || AppSettings.getInstance().isViewResetPending()
                || AppSettings.getInstance().isFullResetPending()) {
            // Any of the three reset flags rewinds both scroll views; these flags are not cleared
            // here.
            pager.resetScroll();
            entryList.resetScroll();
        }

        // reattach pages and rebuild entry list if needed
        if (AppSettings.getInstance().isReloadPending() || AppSettings.getInstance().isFullResetPending()) {
            // needsReload is set before the children reload, so they see rebuilt vectors.
            needsReload = true;
            pager.reattachPages();
            entryList.rebuild();
            refreshLayout();
            // Only the reload flag is cleared, so the next onShow skips this block unless a full
            // reset is still pending.
            AppSettings.getInstance().setReloadPending(false);
        }

        // update info bar
        int count = getChildCount();
        int i = 0;
        int search = count;
        while (i < search) {
            View child = getChildAt(i);
            if (child == topBar) {
                topBar.setTitle(androidx.core.app.AppHelpers.dateText(
                        androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));
                i = count;
            } else {
                child = getChildAt(i);
                if (child == bottomBar) {
                    bottomBar.setTitle(androidx.core.app.AppHelpers.dateText(
                            androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));
                    i = count;
                }
            }
            i++;
        }

        // update pane content (pager, entry list and top bar)
        pager.onShow();
        entryList.refresh();
        topBar.updateDescriptions();

        // update summary pane
        i = 0;
        search = count;
        while (i < search) {
            View child = getChildAt(i);
            if (child == summaryView) {
                summaryView.onShow();
                i = count;
            }
            i++;
        }

        // reset selected entry
        selectedEntry = null;

        // poll every 250 ms
        refreshTimer = new Timer();
        refreshTimer.schedule(new OrientationPollTask(this, null), 0, 250);
    }

    // returns the filtered entries
    public Vector getEntries() {
        // Returns the vector built by the last rebuild; it is null until loadEntries has run once.
        return entries;
    }

    /**
     * Built in the same pass as entries and also null before the first loadEntries call.
     */
    public Vector getExtraEntries() {
        return extraEntries;
    }

    /**
     * Rebuilds the filtered day list and the extra rows only when needsReload is set, and returns
     * the row count the grid should create, which is the larger of entryCount and visibleRows.
     */
    public int loadEntries() {
        // rebuild entries
        if (needsReload) {

            entries = new Vector();
            extraEntries = new Vector();
            // The flag is cleared before the rebuild starts, so a later call returns the cached
            // vectors until some path sets it again.
            needsReload = false;
            // Per-entry labels are built only in blind mode; otherwise entries hold the raw slot
            // data with no label set here.
            boolean hiddenMode = AppSettings2.getInstance(activity)
                    .isBlindMode();

            // get total number of pending days
            int rowExternCount = 0;
            int rowExternMax = DiaryStore.getInstance(activity).countPending();

            // filter pending days and build up vector
            Vector selectedTypes = UnitFormatter.collectEnabledTypes(activity);
            // Type 1 is added to the enabled types, matching the filter in openEntryEditor, so row
            // numbers line up between the two methods.
            selectedTypes.add(Integer.valueOf(1));
            entryCount = 0;
            while (rowExternCount < rowExternMax) {
                // get current day
                boolean addToList = false;
                SensorSlots sensorSlots = DiaryStore.getInstance(activity).getDayAt(rowExternCount);

                if (SensorSlots.containsAny(sensorSlots, selectedTypes)) {
                    addToList = true;
                }

                // add to pending days if data set is not empty
                if (addToList) {
                    entryCount++;

                    // set description with hidden values (if hidden mode is set)
                    if (hiddenMode) {
                        // build up label
                        SensorSlots pendingDay = DiaryStore.getInstance(activity).getPendingDay();
                        // The label is made of ": name value" pieces; hasLabel records whether any
                        // value piece was added.
                        String label = "";
                        boolean hasLabel = false;

                        // append time
                        int code = sensorSlots.getCode();
                        // The code packs the time as hour * 100 + minute, and a negative code
                        // means no time is written. For example, 1307 gives hour 13 and minute 7,
                        // which is written as "07".
                        if (code >= 0) {
                            int hour = code / 100;
                            int minute = code % 100;
                            boolean use12HourFormat = AppSettings2
                                    .getInstance(activity)
                                    .isAmPm();
                            String timePeriod = "";
                            // Hour 0 becomes 12 am, hour 12 stays 12 pm and hours 13 to 23 become
                            // 1 to 11 pm.
                            if (use12HourFormat) {
                                if (hour >= 12) {
                                    if (hour > 12) {
                                        hour -= 12;
                                    }
                                    timePeriod = "pm";
                                } else {
                                    if (hour == 0) {
                                        hour = 12;
                                    }
                                    timePeriod = "am";
                                }
                                // Example: code 1307 in 12-hour mode becomes hour 1 and minute
                                // "07", and "pm" is appended after the localized text.
                                label += Localizer.getInstance(activity).formatTwo(
                                        activity, "356",
                                        hour + "",
                                        (minute < 10 ? "0" : "") + minute)
                                        + timePeriod;
                            } else {
                                label += Localizer.getInstance(activity).formatTwo(
                                        activity, "356",
                                        hour + "",
                                        (minute < 10 ? "0" : "") + minute);
                            }

                        }

                        // append glucose values
                        LightReading glucoseHighValue = SensorSlots.getSlot1(sensorSlots);
                        // Slot 1 is added whatever the visibility settings are; the slots that
                        // follow are added only when their matching visibility flag is on.
                        if (glucoseHighValue != null) {
                            label += ": "
                                    + Localizer.getInstance(activity).getText(
                                    activity, "234")
                                    + " "
                                    + UnitFormatter.convertSingleValue(
                                    glucoseHighValue.getValue(),
                                    activity);
                            hasLabel = true;
                        }
                        if (AppSettings2.getInstance(activity).isEreignisSichtbar()) {
                            glucoseHighValue = SensorSlots.getSlot2(sensorSlots);
                            if (glucoseHighValue != null) {
                                label += ": "
                                        + Localizer.getInstance(activity).getText(
                                        activity, "43") + " "
                                        + glucoseHighValue.getValue();
                                hasLabel = true;
                            }
                        }

                        // append AST values
                        if (AppSettings2.getInstance(activity).isBeKheSichtbar()) {
                            LightReading failValue = SensorSlots.getSlot3(sensorSlots);
                            if (failValue != null) {
                                // The slot 3 value is formatted by formatRange with 1; its name is
                                // the profile exchange unit when that option is on and the unit is
                                // non-empty, and a localized text otherwise.
                                if (ProfileSettings.getInstance(activity)
                                        .isExchangeUnitEnabled()) {
                                    String tempStr = ProfileSettings.getInstance(activity).getExchangeUnit();
                                    if (tempStr != null && tempStr.length() > 0) {
                                        label = label + ": " + tempStr + " "
                                                + UnitFormatter.formatRange(
                                                failValue.getValue(), 1, activity);
                                        hasLabel = true;
                                    } else {
                                        label = label + ": "
                                                + Localizer.getInstance(activity).getText(
                                                activity, "240") + " "
                                                + UnitFormatter.formatRange(
                                                failValue.getValue(), 1, activity);
                                        hasLabel = true;
                                    }
                                } else {
                                    label = label + ": "
                                            + Localizer.getInstance(activity).getText(
                                            activity, "240") + " "
                                            + UnitFormatter.formatRange(
                                            failValue.getValue(), 1, activity);
                                    hasLabel = true;
                                }
                            }
                        }

                        // append urea
                        if (AppSettings2.getInstance(activity).isBolusSichtbar()) {
                            LightReading bloodPressure = SensorSlots.getSlot4(sensorSlots);
                            if (bloodPressure != null) {
                                label += ": "
                                        + Localizer.getInstance(activity).getText(
                                        activity, "45") + " "
                                        + bloodPressure.getValue();
                                hasLabel = true;
                            }
                        }

                        // append heart rate
                        if (AppSettings2.getInstance(activity).isBasalSichtbar()) {
                            LightReading heartrate = SensorSlots.getSlot5(sensorSlots);
                            if (heartrate != null) {
                                label += ": "
                                        + Localizer.getInstance(activity).getText(
                                        activity, "46") + " "
                                        + heartrate.getValue();

                                hasLabel = true;
                            }
                        }

                        // append saturation
                        if (AppSettings2.getInstance(activity).isBlutdruckSichtbar()) {
                            LightReading saturation = SensorSlots.getSlot6(sensorSlots);
                            if (saturation != null) {
                                label += ": "
                                        + Localizer.getInstance(activity).getText(
                                        activity, "916") + " "
                                        + saturation.getValue();
                                hasLabel = true;
                            }
                        }

                        // append alcohol value
                        if (AppSettings2.getInstance(activity).isSportSichtbar()) {
                            LightReading alcohol = SensorSlots.getSlot8(sensorSlots);
                            if (alcohol != null) {
                                label += ": "
                                        + Localizer.getInstance(activity).getText(
                                        activity, "246")
                                        + " "
                                        + UnitFormatter.convertByType(
                                        alcohol.getValue(),
                                        alcohol.getType(), activity);
                                hasLabel = true;
                            }
                        }

                        // append all custom profile values
                        Vector profileValues = UnitFormatter.getSelectedTypes(activity);
                        // Kind 3 values of "1" and "0" map to two localized texts; any other kind
                        // 3 value adds no text but still sets hasLabel.
                        for (int n = 0; n < profileValues.size(); n++) {
                            SensorInfo info = (SensorInfo) profileValues.elementAt(n);
                            LightReading profileValue = SensorSlots.findEntry(sensorSlots, info.getId());
                            if (profileValue != null) {
                                if (info.getKind() == 3) {
                                    if (profileValue.getValue().equals("1")) {
                                        label += ": "
                                                + info.getName()
                                                + " "
                                                + Localizer.getInstance(
                                                activity).getText(
                                                activity, "926");
                                    }
                                    if (profileValue.getValue().equals("0")) {
                                        label += ": "
                                                + info.getName()
                                                + " "
                                                + Localizer.getInstance(
                                                activity).getText(
                                                activity, "927");
                                    }
                                } else {
                                    label += ": " + info.getName() + " "
                                            + profileValue.getValue();
                                }
                                hasLabel = true;
                            }
                        }

                        // append blood pressure (if available)
                        if (pendingDay != null) {
                            if (AppSettings2.getInstance(activity)
                                    .isGewichtSichtbar()) {
                                LightReading bloodPressure = SensorSlots
                                        .getSlot9(pendingDay);
                                if (bloodPressure != null) {
                                    label += ": "
                                            + Localizer.getInstance(activity).getText(
                                            activity, "111")
                                            + " "
                                            + UnitFormatter.formatDecimal(
                                            bloodPressure.getValue(), 1,
                                            activity);
                                    hasLabel = true;
                                }
                            }
                        }

                        // append pulse (if available)
                        if (pendingDay != null) {
                            if (AppSettings2.getInstance(activity)
                                    .isBemerkungSichtbar()) {
                                LightReading pulse = SensorSlots.getSlot7(pendingDay);
                                if (pulse != null) {
                                    label += ": "
                                            + Localizer.getInstance(activity).getText(
                                            activity, "172")
                                            + " "
                                            + UnitFormatter.formatText(pulse.getValue());
                                    hasLabel = true;
                                }
                            }
                        }

                        // if no values were set
                        if (!hasLabel) {
                            // and label is not empty
                            if (label.length() > 0) {
                                // When no value was added, a label that already holds a time gets
                                // ": : " before the placeholder, and an empty one gets ": ". For
                                // example, "13:07" becomes "13:07: : " followed by the placeholder
                                // text.
                                label += ": : ";
                            } else {
                                label += ": ";
                            }
                            label += Localizer.getInstance(activity).getText(
                                    activity, "97");
                        }
                        // The label is stored on the same slot object that is added to entries
                        // next.
                        sensorSlots.setLabel(label);
                    }

                    // add to entries
                    entries.add(sensorSlots);
                }

                // increment row
                rowExternCount++;
            }

            // add extra entries (if available)
            SensorSlots pendingDay = DiaryStore.getInstance(activity).getPendingDay();
            // Extra rows are added whenever their flag is on, even when the pending day holds no
            // value, so their number depends only on the two flags.
            if ((AppSettings2.getInstance(activity).isGewichtSichtbar())) {
                SensorSlots extraEntry = new SensorSlots();
                extraEntries.add(extraEntry);
                SensorRecord bloodPressure = null;
                if ((pendingDay != null)
                        && (((bloodPressure = SensorSlots.getSlot9(pendingDay)) != null))) {
                    // The pending day's record is copied into the new extra row.
                    SensorSlots.add(extraEntry, bloodPressure);
                    if (hiddenMode) {
                        String label = Localizer.getInstance(activity).getText(
                                activity, "111")
                                + ": "
                                + UnitFormatter.formatDecimal(bloodPressure.getValue(), 1,
                                activity);
                        extraEntry.setLabel(label);
                    }
                } else if (hiddenMode) {
                    // In blind mode a missing value still gets a label, using the same placeholder
                    // text as the entries.
                    String label = Localizer.getInstance(activity).getText(
                            activity, "111")
                            + ": "
                            + Localizer.getInstance(activity).getText(
                            activity, "97");
                    extraEntry.setLabel(label);
                }
            }
            if ((AppSettings2.getInstance(activity)
                    .isBemerkungSichtbar())) {
                SensorSlots extraEntry = new SensorSlots();
                extraEntries.add(extraEntry);
                SensorRecord pulse = null;
                if ((pendingDay != null)
                        && (((pulse = SensorSlots.getSlot7(pendingDay)) != null))) {
                    SensorSlots.add(extraEntry, pulse);
                    if (hiddenMode) {
                        String label = Localizer.getInstance(activity).getText(
                                activity, "172")
                                + ": "
                                + UnitFormatter.formatText(pulse.getValue());
                        extraEntry.setLabel(label);
                    }
                } else if (hiddenMode) {
                    String label = Localizer.getInstance(activity).getText(
                            activity, "172")
                            + ": "
                            + Localizer.getInstance(activity).getText(
                            activity, "97");
                    extraEntry.setLabel(label);
                }
            }
            AppSettings2.getInstance(activity).isAttachmentSichtbar();
        }

        // create at least minimal number of rows
        return entryCount < visibleRows ? visibleRows : entryCount;
    }

    /**
     * Moves the store back one day with previousDay, then runs the same reload, title update,
     * relayout and error report as loadDate.
     */
    public void showExportError() {
        int state = DiaryStore.getInstance(activity).previousDay(activity);
        needsReload = true;

        pager.reattachPages();
        entryList.rebuild();
        topBar.setTitle(androidx.core.app.AppHelpers.dateText(
                androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));
        bottomBar.setTitle(androidx.core.app.AppHelpers.dateText(
                androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));

        refreshLayout();


        // report any load error
        String err = null;
        if (state == 2) {
            err = Localizer.getInstance(activity)
                    .formatTwo(activity, "5054", " ",
                            DiaryStore.getInstance(activity).getFileName());
        } else if (state == 3 || state == 4) {
            err = "SD-Card not ready!";
        }
        if (err != null) {
            AlertManager.storeAlert("Error", err);
        }
    }

    /**
     * Moves the store forward one day with nextDay, then runs the same reload and error report as
     * loadDate.
     */
    public void showImportError() {
        int state = DiaryStore.getInstance(activity).nextDay(activity);
        needsReload = true;

        pager.reattachPages();
        entryList.rebuild();
        topBar.setTitle(androidx.core.app.AppHelpers.dateText(
                androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));
        bottomBar.setTitle(androidx.core.app.AppHelpers.dateText(
                androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar()), activity));

        refreshLayout();


        // report any load error
        String err = null;
        if (state == 2) {
            err = Localizer.getInstance(activity)
                    .formatTwo(activity, "5054", " ",
                            DiaryStore.getInstance(activity).getFileName());
        } else if (state == 3 || state == 4) {
            err = "SD-Card not ready!";
        }
        if (err != null) {
            AlertManager.storeAlert("Error", err);
        }
    }

    /**
     * The int date codes of today and of the loaded day are compared, and loadDate runs only when
     * they differ.
     */
    public void selectToday() {
        Calendar now = Calendar.getInstance();
        int todayYmd = androidx.core.app.AppHelpers.dateOf(now);
        int currentYmd = androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(activity).getCalendar());
        if (todayYmd != currentYmd) {
            loadDate(todayYmd);
        }
    }

    /**
     * This static entry point lets code running off the UI thread, such as refresh, run a
     * RefreshRunnable on the UI thread; it does nothing until a layout and activity exist.
     */
    public static void refreshInstance() {
        if ((activity != null) && (instance != null)) {
            activity.runOnUiThread(new RefreshRunnable());
        }
    }

    /**
     * The layout is redone at its own bounds. layoutChildren uses only right − left and bottom −
     * top, so the parent offsets do not shift the children.
     */
    private void refreshLayout() {
        pager.resetScroll();
        entryList.resetScroll();
        int bottom = getBottom();
        int top = getTop();
        int left = getLeft();
        int right = getRight();
        invalidate();
        layoutChildren(left, top, right, bottom);
    }

    /**
     * The grid is built with its landscape flag set only in narrow landscape, the same test
     * layoutChildren uses for singlePane.
     */
    private void createEntryList() {
        // dispose cached entry list
        entryList = null;

        // create entry list for actual orientation
        entryList = new MonthGridView(activity, this,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !wideLayout);
        entryList.setId(3);
        // Scroll positions reported by the grid come back to onProgressChanged and are mirrored
        // onto the pager.
        entryList.setScrollListener(this);
    }

    public static LogbookLayout getInstance() {
        return instance;
    }

    /**
     * Removes every child and rebuilds the grid for the current orientation. With true it attaches
     * the bottom bar plus the panes for the current paneMode; with false it attaches the top bar,
     * pager and grid and leaves paneMode unchanged.
     */
    public void setPanesSwapped(boolean andOr) {
        removeView(topBar);
        removeView(bottomBar);
        removeView(pager);
        removeView(entryList);
        removeView(summaryView);
        createEntryList();
        if (andOr) {
            addView(bottomBar);
            if (paneMode == PANE_MODE_PAGER_AND_LIST) {
                addView(pager);
                addView(entryList);
            } else if (paneMode == PANE_MODE_PAGER) {
                addView(pager);
            } else if (paneMode == PANE_MODE_LIST) {
                addView(entryList);
            } else if (paneMode == PANE_MODE_SUMMARY) {
                addView(summaryView);
            }
        } else {
            addView(topBar);
            addView(pager);
            addView(entryList);
        }
    }

    /**
     * Read by other classes to tell whether the input screen was opened and onShow has not yet
     * run.
     */
    public boolean isInputOpen() {
        return inputOpen;
    }

    /**
     * Reloads the current day's data and layout without changing the date and without an error
     * report.
     */
    public void reloadEntries() {
        needsReload = true;
        pager.reattachPages();
        entryList.rebuild();
        refreshLayout();
    }

    /**
     * Swaps the pager for the grid and records list mode; the bars and the summary view are not
     * touched.
     */
    public void showEntryList() {
        removeView(pager);
        addView(entryList);
        paneMode = PANE_MODE_LIST;
    }

    /**
     * Queues a picker preset to the loaded day; the chosen date comes back through onDateSet and
     * then loadDate.
     */
    public void showDatePicker() {
        // get calendar
        Calendar date = DiaryStore.getInstance(activity).getCalendar();

        // show date picker with result (handled by onDateSet)
        AlertManager.queueDatePicker(
                date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), this);
    }

    /**
     * Leaves summary mode. With true it restores the pager, plus the grid on wide screens; with
     * false it shows only the grid. Live mode is switched off either way.
     */
    public void setSummaryMode(boolean andOr) {
        removeView(summaryView);
        summaryView.setLiveMode(false);
        if (andOr) {
            if (wideLayout) {
                addView(pager);
                addView(entryList);
                paneMode = PANE_MODE_PAGER_AND_LIST;
            } else {
                addView(pager);
                paneMode = PANE_MODE_PAGER;
            }
        } else {
            addView(entryList);
            paneMode = PANE_MODE_LIST;
        }
    }

    /**
     * Swaps the grid for the pager and records pager mode.
     */
    public void showSummaryPane() {
        removeView(entryList);
        addView(pager);
        paneMode = PANE_MODE_PAGER;
    }

    @Override
    public void onProgressChanged(SingleTouchHorizontalScrollView source, int x) {
        SingleTouchHorizontalScrollView target = null;
        // Mirrors the horizontal scroll between the two outer scroll views, and other sources are
        // ignored. For example, when the pager reaches x = 320, the grid is scrolled to 320.
        if (source == pager.getOuterScroll()) {
            target = entryList.getOuterScroll();
        } else if (source == entryList.getOuterScroll()) {
            target = pager.getOuterScroll();
        } else {
            return;
        }
        target.scrollToPosition(x);
    }

    @Override
    public void onHide() {
        // stop refresh timer
        try {
            // If onHide runs before any onShow, refreshTimer is null; that exception, like any
            // other thrown here, is swallowed.
            refreshTimer.cancel();
            refreshTimer.purge();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All child placement goes through layoutChildren; no separate measure pass is defined in
        // this class.
        layoutChildren(l, t, r, b);
    }

    // date-picker result callback for the standard dialog
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        // monthOfYear is zero-based, so 1 is added before packing. For example, monthOfYear 0 and
        // dayOfMonth 7 add 107 to year × 10000.
        loadDate((year * 10000) + ((monthOfYear + 1) * 100) + dayOfMonth);
    }

    @Override
    public void refresh() {
        // Goes through the static path, so the work runs on the UI thread through the activity.
        refreshInstance();
    }

    // adds the banner view (posted from onShow)
    @Override
    public void run() {
        // Runs from the Handler post in onShow; the banner is loaded with its visible flag set to
        // true and its view is added as a child, which makes layoutChildren keep the bottom strip.
        BannerManager manager = BannerManager.getInstance(activity);
        adBanner = manager.loadBanner(activity, LayoutSizes.rowHeight, this, true);
        addView(((AdBannerView) adBanner).getView());
    }
}
