/*
 * Lets the user pick a start and end date and start a sync over that range. Tapping a date row
 * queues a date picker, and pickerTarget tells onDateSet which calendar to update. The sync button
 * asks once for the storage permission, checks the range, takes the database mutex and starts
 * SyncThread. That thread sets syncError and posts finishTask through handler. FinishSyncTask then
 * releases the mutex and may move the stored last sync date, which updateDateRange reads as the
 * default start.
 */
package com.fennenex.app.sync;

import android.app.DatePickerDialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.app.AppHelpers;

import com.fennenex.app.Main;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.GlassButton;
import com.fennenex.app.gui.lib.ProgressHelper;
import com.fennenex.app.gui.lib.fields.DualTextRow;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBar;
import com.fennenex.app.gui.tab.SyncActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.BleUtils;

import java.util.Calendar;

/**
 * A view displaying sync options.
 */
public class SyncView extends AbstractActionLayout implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * 20 density-independent pixels converted to pixels and truncated, 40 at density 2.0; used as
     * the gap below the navigation bar.
     */
    private final static int MARGIN = (int) (20 * BleUtils.getDisplayMetrics().density);

    /**
     * Sync button height, 45 dp in pixels, 90 at density 2.0.
     */
    public final static int ROW_HEIGHT = (int) (45 * BleUtils.getDisplayMetrics().density);

    /**
     * Package-private so SyncThread and FinishSyncTask can reach it.
     */
    SyncActivity activity;

    private NavigationBar navBar;

    private GlassButton syncButton;

    private DualTextRow startDateView;

    private DualTextRow endDateView;

    /**
     * Null when no banner is shown; onMeasure and onLayout then skip the ad.
     */
    private BannerAd bannerView;

    /**
     * Keeps the time of day from when it was created, because later code changes only year, month
     * and day.
     */
    Calendar startDate;

    Calendar endDate;

    /**
     * 1 sends the next onDateSet to startDate, 2 to endDate.
     */
    private int pickerTarget;

    /**
     * Bound to the looper of the thread that constructs the view, so finishTask runs there rather
     * than in SyncThread.
     */
    final Handler handler = new Handler();

    /**
     * One instance, reused for every sync.
     */
    final Runnable finishTask = new FinishSyncTask(this);

    /**
     * Set by SyncThread just before it posts finishTask.
     */
    String syncError;

    /**
     * Handed to SyncManager in SyncThread and dismissed by FinishSyncTask.
     */
    ProgressHelper progressDialog;

    /**
     * Limits the permission request to one per view instance; later taps go straight to the date
     * check.
     */
    private boolean permissionRequested = false;

    /**
     * Constructs a new sync view.
     */
    public SyncView(final SyncActivity activity) {
        super(activity);

        // Remember the sync activity.
        this.activity = activity;

        this.activity = activity;

        this.navBar = new NavigationBar(activity);
        this.navBar.setFadingEdgeLength(0);

        NavItemConfig navItem = new NavItemConfig();
        navItem.setEnabled(false);
        navItem.setVisible(false);
        this.navBar.setItem(navItem);
        this.navBar.setFocusable(true);
        this.navBar.setFocusableInTouchMode(true);

        this.syncButton = new GlassButton(activity);
        this.syncButton.setOnClickListener(this);
        this.syncButton.setTextSize(16);
        this.syncButton.setTextColor(0xFFFFFFFF);
        this.syncButton.setGravity(Gravity.CENTER);

        this.startDateView = new DualTextRow(activity);
        this.startDateView.setIconType(1);

        this.endDateView = new DualTextRow(activity);
        this.endDateView.setIconType(3);

        this.startDateView.setOnClickListener(this);
        this.endDateView.setOnClickListener(this);

        // Sets both dates and their texts before the rows are added; selecting the start row
        // together with pickerTarget 1 keeps selection and target in step.
        updateDateRange();
        this.startDateView.setSelected(true);
        this.pickerTarget = 1;

        // replaceAll takes a regular expression, so the dot is escaped to strip literal periods
        // from the progress text.
        String text = Localizer.getInstance(activity).getText(activity, "958")
                .replaceAll("\\.", "");
        this.progressDialog = new ProgressHelper(activity, text);

        // Each child is positioned by explicit coordinates in onLayout, not by this order.
        addView(this.syncButton);
        addView(this.startDateView);
        addView(this.endDateView);
        addView(this.navBar);
    }

    @Override
    public void onShow() {
        // Add an advertisement to the layout.
        if (AppSettings2.getInstance(this.activity).getAppMode() == 4
                || AppSettings2.getInstance(this.activity).getAppMode() == 3) {
            this.bannerView = BannerManager.getInstance(this.activity)
                    .loadBanner(this.activity, LayoutSizes.rowHeight, this,
                            false);
            if (this.bannerView != null) {
                removeView(((AdBannerView) this.bannerView).getView());
                this.bannerView = null;
            }
        } else {
            this.bannerView = BannerManager.getInstance(this.activity)
                    .loadBanner(this.activity, LayoutSizes.rowHeight, this,
                            true);
            addView(((AdBannerView) this.bannerView).getView());
        }

        // Check whether a rebuild of the content is needed.
        if (AppSettings.getInstance().isTextUpdateNeeded(this) == true) {
            TextView startLabel = this.startDateView.leftText;
            startLabel.setText(Localizer.getInstance(this.activity).getText(
                    this.activity, "66"));
            UnitFormatter.fitTextToWidth(startLabel, startLabel.getWidth());
            TextView endLabel = this.endDateView.leftText;
            endLabel.setText(Localizer.getInstance(this.activity).getText(
                    this.activity, "67"));
            UnitFormatter.fitTextToWidth(endLabel, endLabel.getWidth());
            this.navBar.setTitleText(Localizer.getInstance(this.activity).getText(
                    this.activity, "947"));
            this.syncButton.setText(Localizer.getInstance(this.activity).getText(
                    this.activity, "409"));
            AppSettings.getInstance().clearTextUpdate(this);
        }

        // Check whether a list refresh is needed.
        if (AppSettings.getInstance().isDateRefreshNeeded() == true) {
            // The flag is cleared before the date texts are rewritten.
            AppSettings.getInstance().setDateRefreshNeeded(false);
            this.startDateView.setRightText(AppHelpers.dateText(
                    this.startDate, this.activity));
            this.endDateView.setRightText(AppHelpers.dateText(
                    this.endDate, this.activity));
        }

        // The range is recomputed on every show, so dates picked earlier are replaced by the
        // defaults, and selection and pickerTarget go back to the start row.
        updateDateRange();
        this.startDateView.setSelected(true);
        this.endDateView.setSelected(false);
        this.pickerTarget = 1;
    }

    @Override
    public synchronized void onHide() {
    }

    @Override
    public void onClick(View v) {
        if (v == this.startDateView) {
            // In modes 1 and 2, taps on the date rows are ignored, so the range from
            // updateDateRange stays.
            if (AppSettings2.getInstance(this.activity).getAppMode() == 2
                    || AppSettings2.getInstance(this.activity).getAppMode() == 1) {
                return;
            }

            this.startDateView.setSelected(true);
            this.endDateView.setSelected(false);
            // Calendar months are zero-based like the picker's, so they pass through unchanged and
            // come back the same way in onDateSet.
            AlertManager.queueDatePicker(this.startDate.get(Calendar.YEAR), 
            		this.startDate.get(Calendar.MONTH), 
            		this.startDate.get(Calendar.DAY_OF_MONTH), 
            		this);
            this.pickerTarget = 1;
        } else if (v == this.endDateView) {
            if (AppSettings2.getInstance(this.activity).getAppMode() == 2
                    || AppSettings2.getInstance(this.activity).getAppMode() == 1) {
                return;
            }

            this.startDateView.setSelected(false);
            this.endDateView.setSelected(true);
            AlertManager.queueDatePicker(this.endDate.get(Calendar.YEAR), 
            		this.endDate.get(Calendar.MONTH), 
            		this.endDate.get(Calendar.DAY_OF_MONTH), this);
            this.pickerTarget = 2;
        } else if (v == this.syncButton) {
        	// Ask for the storage permission once.
			if (this.permissionRequested == false &&
					UnitFormatter.isPermissionMissing(Main.instance, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.permissionRequested = true;
				UnitFormatter.requestPermissionsReflective(Main.instance, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 4);
				return;
			}
			
        	// Check the dates.
            if (this.startDate.after(this.endDate)) {
                return;
            }

            // Released by FinishSyncTask, which SyncThread posts after runSync returns.
            SyncMutex.getDatabaseMutex().acquire();
            new SyncThread(this).start();
        }
    }

    private void updateDateRange() {
        // Mode 1 uses a fixed range ending now; other modes start at the stored last sync date.
        if (AppSettings2.getInstance(this.activity).getAppMode() == 1) {
            this.startDate = Calendar.getInstance();
            // 24 * 3600 * 1000 * 6 is 518,400,000 ms, small enough for int arithmetic, so the
            // range covers today and the six days before.
            this.startDate.setTimeInMillis(this.startDate.getTimeInMillis()
                    - (24 * 3600 * 1000 * 6));    // Six days.
            this.endDate = Calendar.getInstance();
            this.startDateView.setRightText(AppHelpers.dateText(this.startDate,
                    this.activity));
            this.endDateView.setRightText(AppHelpers.dateText(this.endDate,
                    this.activity));
            // Accessibility descriptions are set only in this branch, joining the row label and
            // the spoken date with "; ".
            this.startDateView.setContentDescription(Localizer.getInstance(
                    this.activity).getText(this.activity, "66")
                    + "; " + AppHelpers.spokenDate(AppHelpers.dateText(this.startDate,
                            this.activity)));
            this.endDateView.setContentDescription(Localizer.getInstance(
                    this.activity).getText(this.activity, "67")
                    + "; " + AppHelpers.spokenDate(AppHelpers.dateText(this.endDate,
                            this.activity)));
        } else {
            int year;
            int month;
            int day;
            
            // Decodes a value laid out as year * 10000 + month * 100 + day: the quotient by 10000
            // is the year, the middle two digits are the month and the last two the day.
            int lastEmailSync = AppSettings2.getInstance(this.activity).getLastEmailSync();
        
            year = lastEmailSync / 10000;
            month = (lastEmailSync % 10000) / 100;
            day = (lastEmailSync % 10000) % 100;
            
            this.startDate = Calendar.getInstance();
            this.startDate.set(Calendar.YEAR, year);
            // The stored month is 1-based and Calendar.MONTH is 0-based.
            this.startDate.set(Calendar.MONTH, month - 1);
            this.startDate.set(Calendar.DAY_OF_MONTH, day);
            // startDate is created first, so picking the same day for both keeps start a few
            // milliseconds earlier, and onClick accepts the range.
            this.endDate = Calendar.getInstance();
            this.startDateView.setRightText(AppHelpers.dateText(this.startDate,
                    this.activity));
            this.endDateView.setRightText(AppHelpers.dateText(this.endDate,
                    this.activity));
        }
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
        // Only year, month and day change, and the time of day stays for the after() check in
        // onClick; any other pickerTarget value is ignored.
        if (this.pickerTarget == 1) {
            this.startDate.set(Calendar.YEAR, year);
            this.startDate.set(Calendar.MONTH, month);
            this.startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            this.startDateView.setRightText(AppHelpers.dateText(this.startDate,
                    this.activity));
            this.startDateView.setContentDescription(Localizer.getInstance(
                    this.activity).getText(this.activity, "66")
                    + "; " + AppHelpers.dateText(this.startDate,
                            this.activity));
        } else if (this.pickerTarget == 2) {
            this.endDate.set(Calendar.YEAR, year);
            this.endDate.set(Calendar.MONTH, month);
            this.endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            this.endDateView.setRightText(AppHelpers.dateText(this.endDate,
                    this.activity));
            this.endDateView.setContentDescription(Localizer.getInstance(
                    this.activity).getText(this.activity, "67")
                    + "; " + AppHelpers.dateText(this.endDate,
                            this.activity));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Both branches place the same children; the banner branch also puts the ad in the bottom
        // row. Row height comes from the selected cell drawable, and button width from the blank
        // cell drawable.
        if (this.bannerView != null) {
            int h = DrawableCache
                    .getBlackCellBottomSelected()
                    .getHeight();
            this.navBar.layout(0, 0, right - left, NavigationBar.barHeight);

            int w = DrawableCache
                    .getBlackCellBottomBlank()
                    .getWidth();
            // Centres the button. Example: width 480 and drawable 400 give x = 40, so the button
            // spans 40..440. If the drawable is wider than the view, the button gets 10 px on each
            // side and the view width minus 20.
            int x = (right - left) - w;
            if (x < 0) {
                x = 10;
                w = getWidth() - 20;
            } else {
                x /= 2;
            }

            // Rows are stacked below the bar and MARGIN. Example: barHeight 88, MARGIN 40 and h
            // 100 put the start row at 128..228 and the end row at 228..328, and the button runs
            // from 348 to 348 + ROW_HEIGHT.
            this.startDateView.layout(0, NavigationBar.barHeight + MARGIN, right - left,
                    NavigationBar.barHeight + MARGIN + h);
            this.endDateView.layout(0, NavigationBar.barHeight + MARGIN + h, right - left,
                    NavigationBar.barHeight + MARGIN + 2 * h);
            ((AdBannerView) this.bannerView).layoutAd(0, bottom - top - LayoutSizes.rowHeight,
                    right - left, bottom - top);
            this.syncButton.layout(x, NavigationBar.barHeight
                    + MARGIN + 2 * h + 20, x + w, NavigationBar.barHeight + 
                    MARGIN + 2 * h
                    + 20 + ROW_HEIGHT);
        } else {
            int h = DrawableCache
                    .getBlackCellBottomSelected()
                    .getHeight();
            this.navBar.layout(0, 0, right - left, NavigationBar.barHeight);

            int w = DrawableCache
                    .getBlackCellBottomBlank()
                    .getWidth();
            int x = (right - left) - w;
            if (x < 0) {
                x = 10;
                w = getWidth() - 20;
            } else {
                x /= 2;
            }
            
            this.startDateView.layout(0, NavigationBar.barHeight + MARGIN, right - left,
                    NavigationBar.barHeight + MARGIN + h);
            this.endDateView.layout(0, NavigationBar.barHeight + MARGIN + h, right - left,
                    NavigationBar.barHeight + MARGIN + 2 * h);
            this.syncButton.layout(x, NavigationBar.barHeight
                    + MARGIN + 2 * h + 20, x + w, NavigationBar.barHeight + 
                    MARGIN + 2 * h
                    + 20 + ROW_HEIGHT);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scale the child views and set size of this graphical object.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if (this.bannerView != null) {
            int hh = DrawableCache
                    .getBlackCellBottomSelected()
                    .getHeight();
            // The navigation bar is offered the full size, and each date row one cell height.
            this.navBar.measure(w, h);
            this.startDateView.measure(w, hh);
            this.endDateView.measure(w, hh);
            ((AdBannerView) this.bannerView).measureAd(w, LayoutSizes.rowHeight);
        } else {
            int hh = DrawableCache
                    .getBlackCellBottomSelected()
                    .getHeight();
            this.navBar.measure(w, h);
            this.startDateView.measure(w, hh);
            this.endDateView.measure(w, hh);
        }
        
        // The button is sized to the drawable width and ROW_HEIGHT here, even when onLayout later
        // narrows it.
        int width = DrawableCache
                .getBlackCellBottomBlank()
                .getWidth();
        this.syncButton.setWidth(width);
        this.syncButton.setHeight(ROW_HEIGHT);
        this.syncButton.measure(width, ROW_HEIGHT);

        // Takes the full size offered.
        setMeasuredDimension(w, h);
    }

}
