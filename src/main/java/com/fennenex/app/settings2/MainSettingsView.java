/*
 * Shows one checkbox, labelled with the quoted name from Localizer and bound to the blind-mode
 * setting. The list reports taps to onSelected, which stores the new value at once. When a
 * StatisticView instance exists, it also queues a ReloadRunnable on the UI thread to rebuild that
 * view's pages, so onHide has nothing to save. Unlike the other settings screens, the right bar
 * item is always shown here and finishes the activity. onShow and the measure and layout methods
 * handle an optional bottom banner row.
 */
package com.fennenex.app.settings2;

import android.app.Activity;
import android.view.View;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.chart.StatisticView;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.items.SelectionListener;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class MainSettingsView extends NavigationScreen implements SelectionListener, View.OnClickListener {

	private ItemListView optionsList = null;
	private NavItemConfig navItem = null;
	private Activity activity = null;
	private BannerAd adBanner = null;

	public MainSettingsView(final Activity activity) {
		super(activity);

		this.activity = activity;

		// create action bar
		this.navItem = new NavItemConfig();
		this.navItem.setEnabled(false);
		this.navItem.setLeftClickListener(null);
		this.navItem.setVisible(true);
		this.navItem.setRightClickListener(this);
		this.navItem.setLabelResId(1);
		this.navItem.setDescription(Localizer.getInstance(activity).getText(activity, "174"));

		// create options list
		this.optionsList = new ItemListView(activity, false, true, this);
		String name = Localizer.getInstance(activity).getQuotedName(activity);
		Vector<String> texts = new Vector<String>();
		texts.add(name);
		Vector<String> descriptions = new Vector<String>();
		descriptions.add(name);
		Vector<Boolean> options = new Vector<Boolean>();
		// The single entry starts checked when blind mode is on.
		options.add(AppSettings2.getInstance(activity).isBlindMode());
		this.optionsList.addGroup(texts);
		this.optionsList.addSelectionGroup(options);
		this.optionsList.addDescriptions(descriptions);
		this.addView(this.optionsList);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (this.adBanner != null) {
			this.optionsList.measure(availableWidth, availableHeight - LayoutSizes.rowHeight);
			((AdBannerView) this.adBanner).measureAd(availableWidth, LayoutSizes.rowHeight);
		} else {
			this.optionsList.measure(availableWidth, availableHeight);
		}
		this.setMeasuredDimension(availableWidth, availableHeight);
	}

	@Override
	protected void onLayout(final boolean hasChanged, final int l, final int t, final int r, final int b) {
		// Children are repositioned on every layout pass, so a banner added later is placed
		// even when the bounds stay the same.
		if (this.adBanner != null) {
			this.optionsList.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
			((AdBannerView) this.adBanner).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
		} else {
			this.optionsList.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public void onRefresh() {
		// Re-adds the same list without rebuilding it, so its checkbox keeps its state.
		this.removeView(this.optionsList);
		this.addView(this.optionsList);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(this.activity).getQuotedName(this.activity);
	}

	@Override
	public void onShow() {
		// In modes 4 and 3 any returned banner is dropped; otherwise its view is added below the
		// list.
		if ((AppSettings2.getInstance(activity).getAppMode() == 4)
				|| (AppSettings2.getInstance(activity).getAppMode() == 3)) {
			this.adBanner = BannerManager.getInstance(this.activity).loadBanner(this.activity,
					LayoutSizes.rowHeight, this, false);
			if (this.adBanner != null) {
				this.removeView(((AdBannerView) this.adBanner).getView());
				this.adBanner = null;
			}
		} else {
			this.adBanner = BannerManager.getInstance(this.activity).loadBanner(this.activity,
					LayoutSizes.rowHeight, this, true);
			this.addView(((AdBannerView) this.adBanner).getView());
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onSelected(CheckCell cell, boolean selected) {
		// The setting is stored even when no StatisticView instance exists; only the page rebuild
		// is skipped then.
		AppSettings2.getInstance(this.activity).setBlindMode(selected);
		StatisticView reload = StatisticView.getInstance();
		// reload shown statistics; its pages are views, rebuilt on the UI thread
		if (reload != null) {
			this.activity.runOnUiThread(new ReloadRunnable(this, reload));
		}
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}

}
