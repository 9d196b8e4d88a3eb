/*
 * Trend settings screen with two selection sections built from localized texts: eight entries tied
 * to the getTrendZeitraum mask and four tied to the getTrendMesszeiten mask. In either section,
 * entry i corresponds to bit i + 1 of its mask. applyChanges writes the first checked entry of
 * each section back as a single-bit mask. Leaving through getErrorMessage or onClick calls it and
 * sets the trend-changed flag when something changed, and TrendRefreshTask clears that flag on its
 * next run. onShow decides from the app mode whether an ad banner takes the bottom row.
 */
package com.fennenex.app.trend.options;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class TrendSettingsView extends NavigationScreen implements View.OnClickListener {
    /**
     * Null when no banner is shown; onMeasure and onLayout reserve a bottom row only while it is
     * set.
     */
    private BannerAd adBanner;

    private ItemListView list;

    private NavItemConfig menu;
    private Activity activity;

    public TrendSettingsView(Activity activity) {

        super(activity);

        this.activity = activity;

        menu = new NavItemConfig();

        // The navigation item is always disabled, and outside blind mode it is also hidden.
        menu.setEnabled(false);

        if (AppSettings2.getInstance(activity).isBlindMode()) {
            menu.setVisible(true);

            // In blind mode the right navigation action goes to onClick, which saves the choices
            // and closes the activity.
            menu.setRightClickListener(this);

            menu.setLabelResId(1);

            menu.setDescription(Localizer.getInstance(activity).getText(activity, "174"));

        } else {
            menu.setVisible(false);
        }

        rebuildOptions();

    }

    private void rebuildOptions() {

        // The old list is removed first, so a rebuild from onShow or onRefresh replaces it instead
        // of stacking a second one.
        if (list != null) {
            removeView(list);
        }

        list = new ItemListView(activity, false, false);

        Vector<String> feld = new Vector<String>();
        feld.add(Localizer.getInstance(activity).getText(activity, "177"));
        feld.add(Localizer.getInstance(activity).getText(activity, "178"));
        feld.add(Localizer.getInstance(activity).getText(activity, "60"));
        feld.add(Localizer.getInstance(activity).getText(activity, "61"));
        feld.add(Localizer.getInstance(activity).getText(activity, "62"));
        feld.add(Localizer.getInstance(activity).getText(activity, "63"));
        feld.add(Localizer.getInstance(activity).getText(activity, "64"));
        feld.add(Localizer.getInstance(activity).getText(activity, "64").replace('3', '6'));

        Vector<String> feld2 = new Vector<String>();
        feld2.add(Localizer.getInstance(activity).getText(activity, "177"));
        feld2.add(Localizer.getInstance(activity).getText(activity, "178"));
        feld2.add(Localizer.getInstance(activity).getText(activity, "60"));
        feld2.add(Localizer.getInstance(activity).getText(activity, "61"));
        feld2.add(Localizer.getInstance(activity).getText(activity, "62"));
        feld2.add(Localizer.getInstance(activity).getText(activity, "63"));
        feld2.add(Localizer.getInstance(activity).getText(activity, "64"));
        feld2.add(Localizer.getInstance(activity).getText(activity, "64").replace('3', '6'));

        Vector<Boolean> marks = new Vector<Boolean>();

        // entry i is checked when bit (i + 1) of the stored mask is set
        for (int i = 0; i < 8; i++) {
            // For a stored mask of 8 (binary 1000) only entry 2 is checked, and a mask of 0 checks
            // none; the mask is read again on every pass.
            int nr = AppSettings2.getInstance(activity)
                    .getTrendZeitraum();

            boolean mark;

            if ((nr & (1 << (i + 1))) != 0) {
                mark = true;
            } else {
                mark = false;
            }
            marks.add(mark);
        }

        // Each section is added as header, labels, marks and descriptions; applyChanges reads this
        // one as group 0 and the next as group 1.
        list.addHeader(Localizer.getInstance(activity).getText(activity, "229"));
        list.addGroup(feld);
        list.addSelectionGroup(marks);
        list.addDescriptions(feld2);

        Vector<String> feld3 = new Vector<String>();
        feld3.add(Localizer.getInstance(activity).getText(activity, "520"));
        feld3.add(Localizer.getInstance(activity).getText(activity, "514"));
        feld3.add(Localizer.getInstance(activity).getText(activity, "516"));
        feld3.add(Localizer.getInstance(activity).getText(activity, "518"));

        Vector<String> feld4 = new Vector<String>();
        feld4.add(Localizer.getInstance(activity).getText(activity, "520"));
        feld4.add(Localizer.getInstance(activity).getText(activity, "514"));
        feld4.add(Localizer.getInstance(activity).getText(activity, "516"));
        feld4.add(Localizer.getInstance(activity).getText(activity, "518"));

        Vector<Boolean> marks2 = new Vector<Boolean>();

        // Same bit rule over four entries: a getTrendMesszeiten mask of 2 checks only entry 0.
        for (int i = 0; i < 4; i++) {
            int nr = AppSettings2.getInstance(activity)
                    .getTrendMesszeiten();

            boolean mark;

            if ((nr & (1 << (i + 1))) != 0) {
                mark = true;
            } else {
                mark = false;
            }
            marks2.add(mark);
        }

        list.addHeader(Localizer.getInstance(activity).getText(activity, "5107"));
        list.addGroup(feld3);
        list.addSelectionGroup(marks2);
        list.addDescriptions(feld4);

        addView(list);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Children are positioned when the size changes or the list has not been laid out yet;
        // otherwise the earlier layout is kept.
        if (changed || list.getWidth() == 0) {
            // With a banner the list stops one row short: a height of 800 and a row height of 100
            // give the list 0..700 and the ad 700..800.
            if (adBanner != null) {
                list.layout(0, 0, right - left, bottom - top
                        - LayoutSizes.rowHeight);
                ((AdBannerView) adBanner).layoutAd(0,
                        bottom - top - LayoutSizes.rowHeight, right - left,
                        bottom - top);
            } else {
                list.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (adBanner != null) {
            // Must match onLayout, so the same adBanner test decides whether one row is taken from
            // the height.
            list.measure(width, height - LayoutSizes.rowHeight);
            ((AdBannerView) adBanner).measureAd(width, LayoutSizes.rowHeight);
        } else {
            list.measure(width, height);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onShow() {
        // In app modes 3 and 4 the view of any loaded banner is removed and adBanner set to null,
        // which gives the list the full height; other modes attach the banner view.
        if ((AppSettings2.getInstance(activity).getAppMode() == 4) || (AppSettings2.getInstance(activity).getAppMode() == 3)) {

            adBanner = BannerManager.getInstance(activity).loadBanner(activity,
                    LayoutSizes.rowHeight, this, false);

            if (adBanner != null) {
                removeView(((AdBannerView) adBanner).getView());
                adBanner = null;
            }
        } else {

            adBanner = BannerManager.getInstance(activity).loadBanner(activity,
                    LayoutSizes.rowHeight, this, true);

            addView(((AdBannerView) adBanner).getView());

        }

        // The flag is cleared before rebuilding, so one reload request causes one rebuild.
        if (AppSettings.getInstance().isReloadRequired()) {
            AppSettings.getInstance().setReloadRequired(false);
            rebuildOptions();
        }

    }

    @Override
    public void onHide() {

    }

    @Override
    public String getErrorMessage() {
        // Closing saves the choices and flags the trend for refresh if anything changed; no change
        // leaves a pending refresh in place.
        if (applyChanges()) {
            AppSettings.getInstance().setTrendChanged(true);
        }
        return null;
    }

    @Override
    public NavItemConfig getNavigationItem() {
        return menu;
    }

    @Override
    public String getTitle() {
        // The title reuses text key 199, the same key as the description on the trend screen's
        // headers.
        return Localizer.getInstance(activity).getText(activity, "199");
    }

    @Override
    public void onClick(View v) {

        if (applyChanges()) {
            AppSettings.getInstance().setTrendChanged(true);
        }

        // The choices are saved before the activity is finished.
        activity.finish();

    }

    @Override
    public void onRefresh() {
        rebuildOptions();
    }

    public boolean applyChanges() {
        boolean changes = false;
        Vector<Boolean> listMarks;
        // The two groups must hold at least 8 and 4 marks, as rebuildOptions creates them, or
        // elementAt throws.
        listMarks = list.getGroupSelection(0);

        int nr;

        // only the first checked entry of each section is considered
        for (int i = 0; i < 8; i++) {
            if (listMarks.elementAt(i)) {

                nr = AppSettings2.getInstance(activity)
                        .getTrendZeitraum();

                // Something is stored only when the checked entry's bit is missing: with entry 2
                // checked and a mask of 2, bit 3 is unset, so 8 is stored and changes becomes
                // true; a mask that already holds bit 3, such as 10, is left as it is.
                if ((nr & (1 << (i + 1))) == 0) {
                    AppSettings2.getInstance(activity)
                            .setTrendZeitraum((1 << (i + 1)));
                    changes = true;
                }
                // The first checked entry ends the search; with none checked, the stored mask is
                // left unchanged.
                break;
            }
        }

        listMarks = list.getGroupSelection(1);

        for (int i = 0; i < 4; i++) {
            if (listMarks.elementAt(i)) {

                nr = AppSettings2.getInstance(activity)
                        .getTrendMesszeiten();

                if ((nr & (1 << (i + 1))) == 0) {
                    AppSettings2.getInstance(activity)
                            .setTrendMesszeiten((1 << (i + 1)));
                    changes = true;
                }
                break;
            }
        }

        // True when either mask was rewritten.
        return changes;
    }
}
