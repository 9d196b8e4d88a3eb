/*
 * Lets the user choose kilograms or pounds as the weight unit from a single-choice list, and saves
 * the choice to the profile settings when the screen is hidden. The constructor fills the list
 * from the current setting. onShow attaches or drops the banner, and onHide writes back only a
 * changed selection and then raises refresh flags. Layout gives the list the whole screen, or all
 * of it but a bottom row kept for the banner.
 */
package com.fennenex.app.settings;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

/**
 * Unit settings view where user can select the weight unit.
 */
public class UnitSettingsView extends NavigationScreen implements OnClickListener {
	private ItemListView unitPicker;
	private Activity activity;
	private BannerAd adView;
	private NavItemConfig navItem;

	/**
	 * Basic constructor.
	 */
	public UnitSettingsView(final Activity act) {
		super(act);
		activity = act;

		navItem = new NavItemConfig();
		navItem.setEnabled(false);
		navItem.setLeftClickListener(null);

		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navItem.setVisible(true);
			navItem.setRightClickListener(this);

			navItem.setLabelResId(1);
			navItem.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
		} else {
			navItem.setVisible(false);
		}

		// values, units and selection are parallel by index: index 0 is kg and index 1 is lbs, and
		// exactly one selection entry is true.
		unitPicker = new ItemListView(act, false, false);
		final Vector<String> values = new Vector<String>();
		values.add("kg");
		values.add("lbs");
		final Vector<String> units = new Vector<String>();
		units.add("kg");
		units.add("lbs");

		final Vector<Boolean> selection = new Vector<Boolean>();
		if (ProfileSettings.getInstance(activity).isWeightInKg()) {
			selection.add(true);
			selection.add(false);
		} else {
			selection.add(false);
			selection.add(true);
		}

		unitPicker.addGroup(values);
		unitPicker.addSelectionGroup(selection);
		unitPicker.addDescriptions(units);

		addView(unitPicker);
	}

	@Override
	public void onShow() {
		// A banner is shown outside app modes 4 and 3; in those modes adView ends up null, so
		// layout gives the list the full height.
		if (AppSettings2.getInstance(activity).getAppMode() != 4
				&& AppSettings2.getInstance(activity).getAppMode() != 3) {
			final BannerManager manager = BannerManager.getInstance(activity);
			adView = manager.loadBanner(activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) adView).getView());
		} else {
			final BannerManager manager = BannerManager.getInstance(activity);
			adView = manager.loadBanner(activity, LayoutSizes.rowHeight, this, false);
			if (adView != null) {
				removeView(((AdBannerView) adView).getView());
				adView = null;
			}
		}
	}

	@Override
	public void onHide() {
		// Group 0 is the only group the constructor adds, and its index 0 stands for kg.
		final Vector<Boolean> selection = unitPicker.getGroupSelection(0);

		// check if user has changed anything
		if ((Boolean) (selection.elementAt(0)) == ProfileSettings.getInstance(activity).isWeightInKg()) {
			return;
		}

		if ((Boolean) (selection.elementAt(0))) {
			ProfileSettings.getInstance(activity).setKg(true);
		} else {
			ProfileSettings.getInstance(activity).setKg(false);
		}
		// The weight screen is flagged only when isGewichtSichtbar is true, while the overview and
		// unit flags are raised on every change.
		if (AppSettings2.getInstance(activity).isGewichtSichtbar()) {
			AppSettings.getInstance().setWeightRefreshNeeded(true);
		}
		AppSettings.getInstance().setOverviewRefreshNeeded(true);
		AppSettings.getInstance().setUnitRefreshNeeded(true);
	}

	@Override
	public void onClick(final View v) {
		activity.finish();
	}

	/* Layout and measures */

	@Override
	protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
		if (changed) {
			if (adView != null) {
				// With height 800 and rowHeight 50, the list takes 0 to 750 and the banner 750 to
				// 800.
				unitPicker.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
				((AdBannerView) adView).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
			} else {
				unitPicker.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		if (adView != null) {
			// Subtracting the banner row keeps the measured list height equal to the frame
			// onLayout gives it.
			unitPicker.measure(widthSize, heightSize - LayoutSizes.rowHeight);
			((AdBannerView) adView).measureAd(widthSize, LayoutSizes.rowHeight);
		} else {
			unitPicker.measure(widthSize, heightSize);
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "111");
	}

	@Override
	public void onRefresh() {
		// Re-adding moves the list to the end of the child list.
		removeView(unitPicker);
		addView(unitPicker);
	}
}
