/*
 * Presents a one-checkbox settings screen for AppSettings2.isRoundTime, and stores the toggled
 * value through setRoundTime when the screen is hidden. The list and navigation item are built
 * once in the constructor. onShow chooses whether a bottom banner is attached, and contentView
 * records that choice for onMeasure and onLayout, which then reserve one LayoutSizes.rowHeight
 * strip for the banner. The title reuses the same Localizer key as the entry.
 */
package com.fennenex.app.settings2;

import android.app.Activity;
import android.view.View;

import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class SecondOptionView extends NavigationScreen implements View.OnClickListener {

    private Activity activity;

    private ItemListView settingsList;

    private NavItemConfig navBar;

    private BannerAd contentView;

    public SecondOptionView(final Activity activity) {
        super(activity);
        this.activity = activity;

        this.navBar = new NavItemConfig();
        this.navBar.setEnabled(false);
        this.navBar.setLeftClickListener(null);
        // Only blind mode shows the navigation item and registers this screen as its right-button
        // listener, whose click finishes the activity.
        if (AppSettings2.getInstance(this.activity).isBlindMode()) {
            this.navBar.setVisible(true);
            this.navBar.setRightClickListener(this);
            this.navBar.setLabelResId(1);
            this.navBar.setDescription(Localizer.getInstance(this.activity).getText(this.activity, "174"));
        } else {
            this.navBar.setVisible(false);
        }

        this.settingsList = new ItemListView(this.activity, false, true);

        // Entry list
        Vector<String> labels = new Vector<String>();
        Vector<String> labelComments = new Vector<String>();
        Vector<Boolean> checkboxes = new Vector<Boolean>();

        labels.add(Localizer.getInstance(this.activity).getText(this.activity, "5033"));
        labelComments.add(Localizer.getInstance(this.activity).getText(this.activity, "5033"));
        checkboxes.add(AppSettings2.getInstance(this.activity).isRoundTime());

        // There is a single label, description and checkbox, so group 0 has exactly one element,
        // read back in onHide with firstElement.
        this.settingsList.addGroup(labels);
        this.settingsList.addSelectionGroup(checkboxes);
        this.settingsList.addDescriptions(labelComments);

        this.addView(this.settingsList);
    }

    @Override
    public void onShow() {
        // Modes 3 and 4 ask for the banner with false. If one is returned anyway, its view is
        // dropped and contentView is cleared, so no strip is reserved.
        if (AppSettings2.getInstance(this.activity).getAppMode() == 4
                || AppSettings2.getInstance(this.activity).getAppMode() == 3) {
            this.contentView = BannerManager.getInstance(this.activity).loadBanner(this.activity, LayoutSizes.rowHeight, this, false);
            if (this.contentView != null) {
                this.removeView(((AdBannerView) this.contentView).getView());
                this.contentView = null;
            }
        } else {
            // Other modes attach the banner view. The unchecked cast and call require loadBanner
            // to return a non-null AdBannerView.
            this.contentView = BannerManager.getInstance(this.activity).loadBanner(this.activity, LayoutSizes.rowHeight, this, true);
            this.addView(((AdBannerView) this.contentView).getView());
        }
    }

    @Override
    public void onHide() {
        // Save new settings
        Vector<Boolean> values = this.settingsList.getGroupSelection(0);
        // Writes only when the checkbox no longer matches the stored value.
        if (values.firstElement() != AppSettings2.getInstance(this.activity).isRoundTime()) {
            AppSettings2.getInstance(this.activity).setRoundTime(values.firstElement());
        }

    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skips re-placing children when the bounds are unchanged. For a height of 1000 with
        // rowHeight 80 and a banner, the list spans 0..920 and the banner 920..1000.
        if (changed) {
            if (this.contentView != null) {
                this.settingsList.layout(0, 0, (r - l), (b - t) - LayoutSizes.rowHeight);
                ((AdBannerView) this.contentView).layoutAd(0, (b - t) - LayoutSizes.rowHeight, (r - l), (b - t));
            } else {
                this.settingsList.layout(0, 0, (r - l), (b - t));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (this.contentView != null) {
            // The list is measured one rowHeight shorter when a banner is present, matching the
            // split used in onLayout; the banner is measured at exactly rowHeight.
            this.settingsList.measure(width, height - LayoutSizes.rowHeight);
            ((AdBannerView) this.contentView).measureAd(width, LayoutSizes.rowHeight);
        } else {
            this.settingsList.measure(width, height);
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    public NavItemConfig getNavigationItem() {
        return this.navBar;
    }

    @Override
    public String getTitle() {
        return Localizer.getInstance(this.activity).getText(this.activity, "5033");
    }

    @Override
    public void onRefresh() {
        // Moves the existing list to the end of the child order without changing its entries.
        this.removeView(this.settingsList);
        this.addView(this.settingsList);
    }
}
