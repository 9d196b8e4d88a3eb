/*
 * Presents two mutually exclusive rows for the profile's bolus total format and saves the chosen
 * row when the screen is hidden. The constructor builds the navigation item and one selection
 * group in an ItemListView. It preselects the first row for stored format 0 and the second row for
 * any other value. onShow adds a banner under the list except in app modes 3 and 4. onMeasure and
 * onLayout reserve a rowHeight strip at the bottom whenever adView is set, and onHide maps the
 * first row to format 0 and the second to format 1.
 */
package com.fennenex.app.settings;

import android.app.Activity;
import android.view.View;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class BolusSettingsView extends NavigationScreen implements View.OnClickListener
{
	// Controls
	private ItemListView list;

	// Navigation item
	private NavItemConfig navItem;

	// Members
	private Activity activity;
	/**
	 * Set by onShow; a non-null value makes onMeasure and onLayout give the bottom rowHeight strip
	 * to the banner.
	 */
	private BannerAd adView;

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public BolusSettingsView(Activity activity)
	{
		super(activity);
		this.activity = activity;

		// Navigation item
		this.navItem = new NavItemConfig();
		// The item starts disabled with no left listener; only the right button is wired, and only
		// in blind mode.
		this.navItem.setEnabled(false);
		this.navItem.setLeftClickListener(null);
		// In blind mode the right navigation button is shown and routes to onClick, which closes
		// the activity; otherwise the navigation item is hidden.
		if (AppSettings2.getInstance(this.activity).isBlindMode())
		{
			this.navItem.setVisible(true);
			this.navItem.setRightClickListener(this);
			this.navItem.setLabelResId(1);
			this.navItem.setDescription(Localizer.getInstance(this.activity).getText(this.activity, "174"));
		}
		else
		{
			this.navItem.setVisible(false);
		}

		// List
		this.list = new ItemListView(activity, false, false);

		// Data
		Vector<String> labels = new Vector<String>();
		// Labels and descriptions are built identically, and index 0 of each lines up with index 0
		// of isActive.
		labels.add(Localizer.getInstance(activity).getText(activity, "39") + " (3+7)");
		// replace strips every colon from the whole composed string, so a colon in the localized
		// text is dropped as well.
		labels.add((Localizer.getInstance(activity).getText(activity, "5124") + " (10)").replace(":", ""));
		Vector<String> descriptions = new Vector<String>();
		descriptions.add(Localizer.getInstance(activity).getText(activity, "39") + " (3+7)");
		descriptions.add((Localizer.getInstance(activity).getText(activity, "5124") + " (10)").replace(":", ""));
		Vector<Boolean> isActive = new Vector<Boolean>();
		// Format 0 selects the first row and any other value the second, so the two-entry vector
		// holds exactly one true.
		if (ProfileSettings.getInstance(this.activity).getBolusTotalFormat() == 0)
		{
			isActive.add(true);
			isActive.add(false);
		}
		else
		{
			isActive.add(false);
			isActive.add(true);
		}

		// Prepare
		this.list.addGroup(labels);
		// The selection vector follows the group it belongs to; onHide reads it back by group
		// index 0.
		this.list.addSelectionGroup(isActive);
		this.list.addDescriptions(descriptions);

		// Apply layout
		addView(this.list);
	}

	@Override
	public void onShow()
	{
		// Banner ad
		BannerManager manager = BannerManager.getInstance(this.activity);
		// In modes 4 and 3 the banner is requested with false, and any view returned is removed
		// and adView cleared so the list keeps the full height.
		if (AppSettings2.getInstance(this.activity).getAppMode() == 4 || AppSettings2.getInstance(this.activity).getAppMode() == 3)
		{
			// No banner in these app modes
			this.adView = manager.loadBanner(this.activity, LayoutSizes.rowHeight, this, false);
			if (this.adView != null)
			{
				// Remove ad view
				removeView(((AdBannerView) this.adView).getView());
				this.adView = null;
			}
		}
		else
		{
			// Ad view
			this.adView = manager.loadBanner(this.activity, LayoutSizes.rowHeight, this, true);
			// The banner view becomes a child of this screen so onLayout can place it in the
			// bottom strip.
			addView(((AdBannerView) this.adView).getView());
		}
	}

	@Override
	public void onHide()
	{
		// Only element 0 is examined: true maps to format 0 and false to format 1.
		Vector<Boolean> isActive = this.list.getGroupSelection(0);
		// Writing is skipped only when the first row is selected and the stored format is already
		// 0; every other case writes, including rewriting format 1 when the second row stays
		// selected.
		if (((Boolean) isActive.elementAt(0)) && ProfileSettings.getInstance(this.activity).getBolusTotalFormat() == 0)
		{
			// Nothing to do
		}
		else
		{
			if (((Boolean) isActive.elementAt(0)) == true)
			{
				ProfileSettings.getInstance(this.activity).setBolusTotalFormat(0);
			}
			else
			{
				ProfileSettings.getInstance(this.activity).setBolusTotalFormat(1);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// Registered only as the right navigation listener in blind mode, so any click here ends
		// the host activity.
		this.activity.finish();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children are repositioned only when this view's bounds changed.
		if (changed)
		{
			if (this.adView != null)
			{
				// Coordinates are relative to this view; with height 800 and rowHeight 50 the list
				// spans 0 to 750 and the banner 750 to 800.
				this.list.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
				((AdBannerView) this.adView).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
			}
			else
			{
				this.list.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Get sizes
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Measure
		if (this.adView != null)
		{
			// The list is measured shorter by rowHeight only while a banner is present, matching
			// the split in onLayout.
			this.list.measure(width, height - LayoutSizes.rowHeight);
			((AdBannerView) this.adView).measureAd(width, LayoutSizes.rowHeight);
		}
		else
		{
			this.list.measure(width, height);
		}

		// This view always claims the full size it was offered, whatever the children measured.
		setMeasuredDimension(width, height);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public NavItemConfig getNavigationItem()
	{
		return this.navItem;
	}

	@Override
	public String getTitle()
	{
		StringBuilder builder = new StringBuilder();
		// BleUtils.appendText writes into the builder using text key 144 and the "-" argument, and
		// text key 41 is then appended to form the title.
		BleUtils.appendText(Localizer.getInstance(this.activity), this.activity, "144", builder, "-");
		return builder.append(Localizer.getInstance(this.activity).getText(this.activity, "41")).toString();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onRefresh()
	{
		// Removing and re-adding the list re-attaches it as the last child, which makes it lay out
		// again.
		removeView(this.list);
		addView(this.list);
	}
}
