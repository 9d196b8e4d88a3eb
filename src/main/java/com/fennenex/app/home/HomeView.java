/*
 * Shows two check lists built from two stored bit masks and writes back the first checked entry of
 * each list as a one-bit mask. rebuildSyncView builds the list from AppSettings2, and
 * saveSelections reads it back by group index. Both methods must therefore agree on the order of
 * the groups and on the bit offset of i + 1. Saving is triggered by onClick, which is reachable
 * from the navigation button set up in blind mode, and by getErrorMessage. onShow attaches or
 * drops an ad banner, and onMeasure and onLayout give the banner the bottom row whenever it holds
 * an ad.
 */
package com.fennenex.app.home;

import android.app.Activity;
import android.view.View;

import androidx.core.app.AppHelpers;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

import java.util.Calendar;
import java.util.Vector;

/**
 * A view with two check lists for the statistic settings.
 */
public class HomeView extends NavigationScreen implements View.OnClickListener {

    /**
     * Host activity, used for settings, localized text and banner loading, and finished after a
     * save in onClick.
     */
    private Activity activity;

    /**
     * Navigation item returned by getNavigationItem; its right-hand click is routed to onClick
     * only in blind mode.
     */
    private NavItemConfig navBar;

    /**
     * Banner from BannerManager; null when none was loaded or when onShow dropped it, and then
     * measure and layout give the list the full height.
     */
    private BannerAd bannerView;

    /**
     * Current list; rebuildSyncView replaces the instance, so a reference to an older one points
     * at a detached view.
     */
    private ItemListView syncView;

    /**
     * Constructs a new home view.
     */
    public HomeView(final Activity activity) {
        super(activity);

        this.activity = activity;

        this.navBar = new NavItemConfig();
        this.navBar.setEnabled(false);

        // In blind mode the item is shown, sends its right-hand click to onClick (save and
        // finish), and gets label resource id 1 and a localized description; otherwise it stays
        // hidden.
        if (AppSettings2.getInstance(activity).isBlindMode()) {
            this.navBar.setVisible(true);
            this.navBar.setRightClickListener(this);
            this.navBar.setLabelResId(1);
            this.navBar.setDescription(Localizer.getInstance(activity).getText(
                    activity, "174"));
        } else {
            this.navBar.setVisible(false);
        }

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Builds the first list here so syncView is non-null before any measure, layout or save,
        // all of which use it without a null check.
        this.rebuildSyncView();
    }

    /**
     * Rebuilds the list from the stored masks, discarding any check states not yet saved. Group 0
     * has nine period rows and group 1 has eight timing rows; each row's state comes from bit i +
     * 1 of its mask, so bit 0 is never read.
     */
    private void rebuildSyncView() {
        // Clear the old.
        if (this.syncView != null) {
            // Detaches the previous list so that only one list is a child.
            removeView(this.syncView);
        }

        // Build the new.
        this.syncView = new ItemListView(this.activity, false, false);

        // Row labels of the period group: today's date first, then localized entries; the last
        // entry reuses the text of key "64" with each '3' replaced by '6'.
        Vector<String> days1 = new Vector<String>();
        days1.add(AppHelpers.dateText(
                Calendar.getInstance(), this.activity));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "177"));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "178"));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "60"));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "61"));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "62"));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "63"));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "64"));
        days1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "64").replace('3', '6'));

        // Descriptions for the same nine rows, with the same texts except that the date row goes
        // through AppHelpers.spokenDate.
        Vector<String> days2 = new Vector<String>();
        days2.add(AppHelpers.spokenDate(
                AppHelpers.dateText(Calendar.getInstance(), this.activity)));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "177"));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "178"));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "60"));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "61"));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "62"));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "63"));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "64"));
        days2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "64").replace('3', '6'));

        // Check states for the period rows. Example: a stored mask of 8 is 1 << 3, so only i = 2,
        // the third row, is checked; a mask of 1 checks nothing because bit 0 is skipped.
        Vector<Boolean> statCheckboxes2 = new Vector<Boolean>();
        for (int i = 0; i < 9; i++) {
            statCheckboxes2.add((AppSettings2.getInstance(this.activity)
                    .getStatistikZeitraum() & (1 << (i + 1))) != 0 ? true
                    : false);
        }

        // For each group, the header, labels, check states and descriptions are added in that
        // order. saveSelections reads the period states with index 0 and the timing states with
        // index 1, so this group must stay first.
        this.syncView.addHeader(Localizer.getInstance(this.activity).getText(
                this.activity, "229"));
        this.syncView.addGroup(days1);
        this.syncView.addSelectionGroup(statCheckboxes2);
        this.syncView.addDescriptions(days2);

        // Labels for the eight timing rows: key "520" first, then "513" to "519".
        Vector<String> timings1 = new Vector<String>();
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "520"));
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "513"));
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "514"));
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "515"));
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "516"));
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "517"));
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "518"));
        timings1.add(Localizer.getInstance(this.activity).getText(this.activity,
                "519"));

        // Descriptions for the timing rows, identical to their labels.
        Vector<String> timings2 = new Vector<String>();
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "520"));
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "513"));
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "514"));
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "515"));
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "516"));
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "517"));
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "518"));
        timings2.add(Localizer.getInstance(this.activity).getText(this.activity,
                "519"));

        // Check states for the timing rows, from bits 1 to 8 of getStatistikBlutzuckerMesszeiten.
        Vector<Boolean> statCheckboxes1 = new Vector<Boolean>();
        for (int i = 0; i < 8; i++) {
            statCheckboxes1.add((AppSettings2.getInstance(this.activity)
                    .getStatistikBlutzuckerMesszeiten() & (1 << (i + 1))) != 0 ? true
                    : false);
        }
        this.syncView.addHeader(Localizer.getInstance(this.activity).getText(
                this.activity, "5107"));
        this.syncView.addGroup(timings1);
        this.syncView.addSelectionGroup(statCheckboxes1);
        this.syncView.addDescriptions(timings2);

        // Adding the child requests a new measure and layout, which is where the list gets its
        // bounds.
        addView(this.syncView);
    }

    /**
     * Runs each time the screen is shown. In app mode 3 or 4 the banner is loaded with false, and
     * any view that comes back is removed and the field cleared, so the list keeps the full
     * height. Other modes load with true and add the banner view.
     */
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

        if (AppSettings.getInstance().isStatisticsRebuildNeeded()) {
            // The flag is cleared before rebuilding, so one request leads to one rebuild.
            AppSettings.getInstance().setStatisticsRebuildNeeded(false);
            rebuildSyncView();
        }
    }

    /**
     * Nothing is stopped on hide; unsaved check states stay in the list until the next rebuild.
     */
    @Override
    public void onHide() {
    }

    /**
     * Reached from the navigation item's right-hand click, which the constructor wires up in blind
     * mode.
     */
    @Override
    public void onClick(View v) {
        // Save the settings ... (a change requests a reload; no change leaves a pending one)
        if (saveSelections()) {
            AppSettings.getInstance().setSettingsChanged(true);
        }

        // ... and go one step backwards.
        this.activity.finish();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Children are placed on every pass, so a rebuilt list or a new banner gets its bounds.
        // When an ad is showing, the bottom row of LayoutSizes.rowHeight pixels is kept for it.
        if (this.bannerView != null && ((AdBannerView) this.bannerView).hasAdView()) {
            // Example: a 480 × 800 view with rowHeight 50 puts the list at 0..750 and the ad at
            // 750..800. Coordinates are relative to this view, hence right - left and bottom -
            // top.
            this.syncView.layout(0, 0, right - left, bottom - top
                    - LayoutSizes.rowHeight);
            ((AdBannerView) this.bannerView).layoutAd(0, bottom - top
                    - LayoutSizes.rowHeight, right - left, bottom - top);
        } else {
            // Without an ad view, the list fills the whole view.
            this.syncView.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scale the child views and set size of this graphical object.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Same split as onLayout: with rowHeight 50 the list is measured 50 pixels shorter, and
        // the ad gets exactly one row.
        if (this.bannerView != null && ((AdBannerView) this.bannerView).hasAdView()) {
            this.syncView.measure(w, h - LayoutSizes.rowHeight);
            ((AdBannerView) this.bannerView).measureAd(w, LayoutSizes.rowHeight);
        } else {
            this.syncView.measure(w, h);
        }

        // Takes the full size offered, whatever the children measured.
        setMeasuredDimension(w, h);
    }

    @Override
    public String getErrorMessage() {
        // Saves the selections as a side effect; the method returns null in every case.
        if (saveSelections()) {
            AppSettings.getInstance().setSettingsChanged(true);
        }
        return null;
    }

    @Override
    public NavItemConfig getNavigationItem() {
        return this.navBar;
    }

    @Override
    public String getTitle() {
        // Title text from localized key "199".
        return Localizer.getInstance(this.activity).getText(this.activity, "199");
    }

    @Override
    public void onRefresh() {
        // Rebuilds from the stored settings, so check states not yet saved are lost.
        rebuildSyncView();
    }

    /**
     * Saves the selections to the settings. Only the first checked entry of
     * each list is looked at.
     */
    public boolean saveSelections() {
        // True only if at least one of the two masks was rewritten.
        boolean settingsWereChanged = false;

        // Period check boxes.
        Vector<Boolean> periodCheckboxes = this.syncView
                .getGroupSelection(0);
        // Finds the first checked period row. If its bit i + 1 is already set in the stored mask,
        // nothing is written; otherwise the mask is replaced by that single bit, dropping any
        // other bits. Example: stored 6 with first checked i = 2 gives 8, and 6 & 8 is 0, so 8 is
        // stored; with i = 0, bit 2 is set in 6, so nothing changes.
        for (int i = 0; i < 9; i++) {
            // The group must hold at least nine states, since elementAt throws past the end; with
            // none checked the loop ends without writing.
            if (periodCheckboxes.elementAt(i) == true) {
                if ((AppSettings2.getInstance(this.activity)
                        .getStatistikZeitraum() & (1 << (i + 1))) == 0) {
                    // A configuration change has been detected.
                    AppSettings2.getInstance(this.activity).setStatistikZeitraum(
                            1 << (i + 1));
                    settingsWereChanged = true;
                }
                // Stops at the first checked row, whether or not it caused a write.
                break;
            }
        }

        // Timing check boxes.
        Vector<Boolean> timingCheckboxes = this.syncView
                .getGroupSelection(1);
        // Same rule for the eight timing rows and getStatistikBlutzuckerMesszeiten.
        for (int i = 0; i < 8; i++) {
            if (timingCheckboxes.elementAt(i) == true) {
                if ((AppSettings2.getInstance(this.activity)
                        .getStatistikBlutzuckerMesszeiten() & (1 << (i + 1))) == 0) {
                    // A configuration change has been detected.
                    AppSettings2.getInstance(this.activity)
                            .setStatistikBlutzuckerMesszeiten(1 << (i + 1));
                    settingsWereChanged = true;
                }
                break;
            }
        }

        // Both callers set the settings-changed flag in AppSettings only when this is true.
        return settingsWereChanged;
    }
}
