/*
 * Runs the trend screen: a white ViewFlipper holding a TrendView, with an optional ad banner
 * docked in one row at the bottom. onShow decides from the app mode whether a banner is shown,
 * forwards onShow to the current flipper page, and starts a StatsManager run under a loading
 * dialog. refresh then runs TrendRefreshTask on the UI thread, which fills the TrendView and hides
 * that dialog. The controller also handles clicks on the list headers, opening another navigation
 * screen, and hands focus back to itself after a dialog closes.
 */
package com.fennenex.app.trend;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ViewFlipper;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.tab.TrendActivity;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.stats.StatsManager;
import com.fennenex.lib.text.Localizer;

public class TrendController extends AbstractActionLayout
        implements View.OnClickListener, DialogInterface.OnDismissListener {

    TrendView trendView;
    ViewFlipper flipper;
    private BannerAd adBanner;

    String errorMessage;
    /**
     * Error code of the last refresh as returned by StatsManager; 0 means a report was loaded, and
     * any other value leaves the TrendView without data.
     */
    int state;
    TrendActivity activity;

    public TrendController(TrendActivity activity) {
        super(activity);

        this.activity = activity;

        flipper = new ViewFlipper(activity);
        flipper.setBackgroundColor(Color.WHITE);

        // The controller is passed as the TrendView's click listener, so taps on its header rows
        // arrive in onClick.
        trendView = new TrendView(activity, this);
        flipper.addView(trendView);

        trendView.setFocusable(false);

        // The controller itself is made focusable so that the requestFocus call in TrendFocusTask
        // can land on it.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void refresh() {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise; the task touches views, so it must run there.
        activity.runOnUiThread(new TrendRefreshTask(this));
    }

    @Override
    public void onShow() {
        // In app modes 3 and 4 a banner is still requested, but its view is removed and the field
        // cleared, so layout gives the whole height to the flipper; every other mode attaches the
        // banner view.
        if ((AppSettings2.getInstance(activity).getAppMode() == 4) || (AppSettings2
                .getInstance(activity).getAppMode() == 3)) {
            adBanner = BannerManager.getInstance(activity)
                    .loadBanner(activity,
                            LayoutSizes.rowHeight, this, false);

            if (adBanner != null) {
                removeView(((AdBannerView) adBanner).getView());
                adBanner = null;
            }
        } else {
            adBanner = BannerManager.getInstance(activity)
                    .loadBanner(activity,
                            LayoutSizes.rowHeight, this, true);

            addView(((AdBannerView) adBanner).getView());
        }

        // Every flipper page must be an AbstractActionLayout, or this cast fails.
        AbstractActionLayout currentView = (AbstractActionLayout) flipper
                .getCurrentView();
        currentView.onShow();

        trendView.setContentDescription(Localizer.getInstance(activity)
                .getText(activity, "29"));

        // The loading dialog stays up until TrendRefreshTask hides it under the same
        // "TrendController" key. It is shown only for a run started here: a call made while a run
        // is going is dropped, and that run's single hide must meet a single show.
        if (StatsManager.instance.start(this, activity)) {
            LoadingDialog.setLoadingWithMessage(true, "TrendController",
                    Localizer.getInstance(activity).getText(activity, "957")
                            .replaceAll("\\.", ""));
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onClick(View v) {

        Intent leIntent = new Intent(getContext(),
                NavigationBarActivity.class);
        // The extra tells NavigationBarActivity which screen to open; any result comes back with
        // request code 0.
        leIntent.putExtra("ViewToShow", 15);

        activity.startActivityForResult(leIntent, 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // give focus back to this view shortly after the dialog closes
        postDelayed(new TrendFocusTask(this), 500);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // With an ad, the bottom LayoutSizes.rowHeight pixels go to the banner: for a 480x800 view
        // and a row height of 100, the pages get 0..700 and the ad 700..800.
        if ((adBanner != null) && ((AdBannerView) adBanner).hasAdView()) {
            flipper.layout(0, 0, right - left, bottom - top
                    - LayoutSizes.rowHeight);
            for (int i = 0; i < flipper.getChildCount(); i++) {
                View child = flipper.getChildAt(i);
                child.layout(0, 0, right - left, bottom - top
                        - LayoutSizes.rowHeight);
            }

            ((AdBannerView) adBanner).measureAd(right - left,
                    LayoutSizes.rowHeight);

            ((AdBannerView) adBanner).layoutAd(0, bottom - top
                    - LayoutSizes.rowHeight, right - left, bottom - top);
        } else {
            flipper.layout(0, 0, right - left, bottom - top);

            for (int i = 0; i < flipper.getChildCount(); i++) {
                View child = flipper.getChildAt(i);
                child.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Mirrors onLayout: the same hasAdView test decides whether one row is taken from the
        // height, so measure and layout agree.
        if ((adBanner != null) && ((AdBannerView) adBanner).hasAdView()) {
            flipper.measure(width, height - LayoutSizes.rowHeight);

            for (int i = 0; i < flipper.getChildCount(); i++) {
                View child = flipper.getChildAt(i);
                child.measure(width, height - LayoutSizes.rowHeight);
            }

            ((AdBannerView) adBanner).measureAd(width, LayoutSizes.rowHeight);
        } else {
            flipper.measure(width, height);

            for (int i = 0; i < flipper.getChildCount(); i++) {
                View child = flipper.getChildAt(i);
                child.measure(width, height);
            }
        }

        setMeasuredDimension(width, height);
    }

}
