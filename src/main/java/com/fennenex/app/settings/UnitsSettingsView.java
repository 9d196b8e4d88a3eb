/*
 * Offers two units for blood glucose, mg/dl and mmol/l, and saves the choice when the screen is
 * hidden. The constructor builds the navigation item and one selection group, preselecting the
 * first row for stored unit 0 and the second for any other value. onShow adds a banner under the
 * list except in app modes 3 and 4, and onMeasure and onLayout reserve rowHeight for it whenever
 * adView is set. onHide stores 0 or 1 and marks six dependent screens as changed.
 */
package com.fennenex.app.settings;

import android.app.Activity;
import android.view.View;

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

public class UnitsSettingsView extends NavigationScreen implements View.OnClickListener
{
	// Controls
	private ItemListView list;

	// Navigation item
	private NavItemConfig navItem;

	// Members
	private Activity activity;
	/**
	 * Set by onShow; a non-null value makes layout and measure give the bottom rowHeight strip to
	 * the banner.
	 */
	private BannerAd adView;

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public UnitsSettingsView(Activity activity)
	{
		super(activity);
		this.activity = activity;

		// Navigation item
		this.navItem = new NavItemConfig();
		this.navItem.setEnabled(false);
		this.navItem.setLeftClickListener(null);
		// In blind mode the right navigation button is shown and routes to onClick; otherwise the
		// navigation item stays hidden.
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
		// Clears the newly created list before the single group is added.
		this.list.clear();

		// Data
		Vector<String> values = new Vector<String>();
		values.add("mg/dl");
		values.add("mmol/l");
		Vector<String> labels = new Vector<String>();
		labels.add("mg / dl");
		labels.add("mmol / l");
		Vector<Boolean> isActive = new Vector<Boolean>();
		// Unit 0 preselects the mg/dl row and any other value the mmol/l row.
		if (ProfileSettings.getInstance(this.activity).getBloodGlucoseUnit() == 0)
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
		this.list.addGroup(values);
		// The selection vector follows its group so that onHide can read it back as group 0.
		this.list.addSelectionGroup(isActive);
		this.list.addDescriptions(labels);

		// Apply layout
		addView(this.list);
	}

	@Override
	public void onShow()
	{
		// Banner ad
		BannerManager manager = BannerManager.getInstance(this.activity);
		// In modes 4 and 3 any banner returned is removed and adView cleared, so the list keeps
		// the full height.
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
			addView(((AdBannerView) this.adView).getView());
		}
	}

	@Override
	public void onHide()
	{
		Vector<Boolean> isActive = this.list.getGroupSelection(0);
		// Writing is skipped only when the first row is selected and the stored unit is already 0;
		// every other case writes and raises the flags.
		if (((Boolean) isActive.elementAt(0)) && ProfileSettings.getInstance(this.activity).getBloodGlucoseUnit() == 0)
		{
			// Nothing to do
		}
		else
		{
			if (((Boolean) isActive.elementAt(0)) == true)
			{
				ProfileSettings.getInstance(this.activity).setBloodGlucoseUnit(0);
			}
			else
			{
				ProfileSettings.getInstance(this.activity).setBloodGlucoseUnit(1);
			}

			// Every screen that shows glucose values is flagged, since the displayed unit changes
			// for each of them.
			AppSettings.getInstance().setEntriesChanged(true);
			AppSettings.getInstance().setGraphsChanged(true);
			AppSettings.getInstance().setOverviewChanged(true);
			AppSettings.getInstance().setStatisticsChanged(true);
			AppSettings.getInstance().setReportsChanged(true);
			AppSettings.getInstance().setTargetsChanged(true);
		}
	}

	@Override
	public void onClick(View view)
	{
		// Only wired as the right navigation listener in blind mode, so this ends the host
		// activity.
		this.activity.finish();
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (changed)
		{
			if (this.adView != null)
			{
				// With height 800 and rowHeight 50, the list spans 0 to 750 and the banner 750 to
				// 800.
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
			// onLayout.
			this.list.measure(width, height - LayoutSizes.rowHeight);
			((AdBannerView) this.adView).measureAd(width, LayoutSizes.rowHeight);
		}
		else
		{
			this.list.measure(width, height);
		}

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
		// The title is localized text key 234.
		return Localizer.getInstance(this.activity).getText(this.activity, "234");
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onRefresh()
	{
		// Re-attaches the list as the last child, causing it to lay out again.
		removeView(this.list);
		addView(this.list);
	}
}
