/*
 * Shows two single-choice groups, one for the clock format (24 h or Am/Pm) and one for the date
 * order (dd.mm or mm-dd), and writes the chosen values back to AppSettings2 when the screen is
 * hidden. buildOptions creates the list from the stored values. The constructor builds it once and
 * marks the screen up to date, and onShow rebuilds it only when AppSettings reports that this
 * screen needs an update. onHide compares each selection with the stored value and, only on a
 * change, stores it and raises the matching dirty flags in AppSettings. A banner row may take the
 * bottom of the screen; onShow sets it up, and onMeasure and onLayout size and place it.
 */
package com.fennenex.app.settings2;

import android.app.Activity;
import android.view.View;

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

/**
 * An object of this class is responsible for date and time settings
 */
public class DateTimeSettingsView extends NavigationScreen implements View.OnClickListener {

	/**
	 * Holds both option groups; each buildOptions call replaces it, and onHide reads the
	 * selections from it.
	 */
	private ItemListView optionsList = null;
	private NavItemConfig navItem = null;
	private Activity activity = null;
	/**
	 * Banner shown below the list. When it is null, onMeasure and onLayout give the list the full
	 * height.
	 */
	private BannerAd adBanner = null;

	public DateTimeSettingsView(final Activity activity) {
		super(activity);

		this.activity = activity;

		// create action bar
		this.navItem = new NavItemConfig();
		// The left button gets no listener. The right one is only wired in blind mode, where
		// onClick finishes the activity.
		this.navItem.setEnabled(false);
		this.navItem.setLeftClickListener(null);
		// The bar item is only visible in blind mode, with a localized description on its label.
		if (AppSettings2.getInstance(this.activity).isBlindMode()) {
			this.navItem.setVisible(true);
			this.navItem.setRightClickListener(this);
			this.navItem.setLabelResId(1);
			this.navItem.setDescription(Localizer.getInstance(this.activity).getText(this.activity, "174"));
		} else {
			this.navItem.setVisible(false);
		}

		// create options list
		this.buildOptions();

		// mark this screen as up to date
		AppSettings.getInstance().markUpToDate(this);
	}

	/**
	 * Removes any earlier list before creating a new one, so the screen never holds two lists.
	 * Each Boolean vector has one entry per text, in the same order: with Am/Pm stored it is
	 * [false, true], so the second row starts checked.
	 */
	private void buildOptions() {
		if (this.optionsList != null) {
			this.removeView(this.optionsList);
		}
		this.optionsList = new ItemListView(this.activity, false, false);
		Vector<String> texts = new Vector<String>();
		texts.add("24h");
		texts.add("Am/Pm");
		Vector<String> descriptions = new Vector<String>();
		descriptions.add("24 h");
		descriptions.add("Am / Pm");
		Vector<Boolean> options = new Vector<Boolean>();
		if (AppSettings2.getInstance(this.activity).isAmPm() == true) {
			options.add(false);
			options.add(true);
		} else {
			options.add(true);
			options.add(false);
		}
		// Section order matters: onHide reads section 0 as the time format and section 1 as
		// the date format.
		this.optionsList.addHeader(Localizer.getInstance(this.activity).getText(this.activity, "787"));
		this.optionsList.addGroup(texts);
		this.optionsList.addSelectionGroup(options);
		this.optionsList.addDescriptions(descriptions);

		// us date format
		Vector<String> texts2 = new Vector<String>();
		texts2.add("dd.mm");
		texts2.add("mm-dd");
		Vector<String> descriptions2 = new Vector<String>();
		descriptions2.add("d d Punkt m m");
		descriptions2.add("m m Strich d d");
		Vector<Boolean> options2 = new Vector<Boolean>();
		// Same pattern as the time group: a stored US date format checks mm-dd, the second row.
		if (AppSettings2.getInstance(this.activity).isUsDateFormat() == true) {
			options2.add(false);
			options2.add(true);
		} else {
			options2.add(true);
			options2.add(false);
		}
		this.optionsList.addHeader(Localizer.getInstance(this.activity).getText(this.activity, "788"));
		this.optionsList.addGroup(texts2);
		this.optionsList.addSelectionGroup(options2);
		this.optionsList.addDescriptions(descriptions2);

		this.addView(this.optionsList);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Always reports the full offered size. With a banner, the list gets the height less one
		// row and the banner gets that row: 800 offered with a row height of 48 gives a 752-high
		// list.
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
		if (this.adBanner != null) {
			// Coordinates are relative to this view, hence r - l and b - t. The banner fills the
			// last row height, from b - t - rowHeight down to b - t.
			this.optionsList.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
			((AdBannerView) this.adBanner).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
		} else {
			this.optionsList.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public void onRefresh() {
		// Rebuilding replaces the list and so discards selections not yet saved by onHide.
		this.buildOptions();
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navItem;
	}

	@Override
	public String getTitle() {
		return (new StringBuilder()).append(Localizer.getInstance(this.activity).getText(this.activity, "225")).append("/")
				.append(Localizer.getInstance(this.activity).getText(this.activity, "50")).toString();
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}

	@Override
	public void onShow() {
		// In app modes 4 and 3 no banner is kept: any banner returned is taken off the view and
		// the field is set to null, so measure and layout give the list the full height. In every
		// other mode the loaded banner's view is added as a child.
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

		// rebuild the options if the settings changed meanwhile
		if (AppSettings.getInstance().needsUpdate(this)) {
			this.buildOptions();
			// Marking after the rebuild stops later onShow calls from rebuilding again until
			// another change is reported.
			AppSettings.getInstance().markUpToDate(this);
		}
	}

	@Override
	public void onHide() {
		// 24 h format
		if (((Boolean) this.optionsList.getGroupSelection(0).elementAt(1)).booleanValue() == true) {
			// Element 1 of group 0 is the Am/Pm row. The setting and flags are only written when
			// the choice differs from the stored value, so hiding the screen without a change
			// leaves the dirty flags as they were.
			if (!AppSettings2.getInstance(this.activity).isAmPm()) {
				AppSettings2.getInstance(this.activity).setAmPm(true);
				AppSettings.getInstance().setTimeFormatDirty(true);
				AppSettings.getInstance().setDisplayDirty(true);
			}
		} else {
			if (AppSettings2.getInstance(this.activity).isAmPm()) {
				AppSettings2.getInstance(this.activity).setAmPm(false);
				AppSettings.getInstance().setTimeFormatDirty(true);
				AppSettings.getInstance().setDisplayDirty(true);
			}
		}

		// us date format
		if (((Boolean) this.optionsList.getGroupSelection(1).elementAt(1)).booleanValue() == true) {
			if (!AppSettings2.getInstance(this.activity).isUsDateFormat()) {
				AppSettings2.getInstance(this.activity).setUsDateFormat(true);

				AppSettings.getInstance().setDisplayDirty(true);
				AppSettings.getInstance().setDateFormatDirty(true);
				AppSettings.getInstance().setDateLabelsDirty(true);
			}
		} else {
			if (AppSettings2.getInstance(this.activity).isUsDateFormat()) {
				AppSettings2.getInstance(this.activity).setUsDateFormat(false);

				AppSettings.getInstance().setDisplayDirty(true);
				AppSettings.getInstance().setDateFormatDirty(true);
				AppSettings.getInstance().setDateLabelsDirty(true);
			}
		}
	}
}
