/*
 * Shows a setup menu of five localized entries in three adapter groups: three in group 0, two of
 * which show the current weight and blood glucose units, and one each in groups 1 and 2. A tap is
 * mapped by the IndexPair start and end to a NavigationBarActivity launch with a ViewToShow code.
 * onShow handles the ad banner like the settings menu and rebuilds the list when this view is
 * outdated or the setup flag is set. populateList clears that flag and sets needsLayout, so the
 * next onLayout places the children even if the bounds did not change.
 */
package com.fennenex.app.menu;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.ThreeFieldItem;
import com.fennenex.lib.text.Localizer;

public class SetupView extends NavigationScreen implements AdapterView.OnItemClickListener, View.OnClickListener {

	private NavItemConfig navItem;
	private ResultListView list;
	private ItemAdapter adapter;

	private NavigationBarActivity activity;
	/**
	 * onLayout positions children only when this or its changed argument is true, then clears it.
	 */
	private boolean needsLayout = false;
	private BannerAd adBanner;

	public SetupView(NavigationBarActivity pActivity) {
		super(pActivity);
		this.activity = pActivity;
		this.populateList();
		this.navItem = new NavItemConfig();
		// Only in blind mode is the nav item enabled, with this view as left-click listener, icon
		// id 0 and a fixed title; in either mode it stays hidden.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			this.navItem.setEnabled(true);
			this.navItem.setLeftClickListener(this);
			this.navItem.setIconResId(0);
			this.navItem.setTitle("Setup");
		} else {
			this.navItem.setEnabled(false);
		}
		this.navItem.setVisible(false);
	}

	private void populateList() {

		// Already set the view?
		if (this.list != null)
			this.removeView(this.list);

		this.adapter = new ItemAdapter(this.activity);
		this.list = new ResultListView(activity);
		this.list.setOnItemClickListener(this);

		// Weight unit
		ThreeFieldItem item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "111"));
		// The second field holds the unit and the third joins label and unit, so a kg profile
		// gives the label followed by "; kg".
		item.setSecond(ProfileSettings.getInstance(activity).isWeightInKg() ? "kg" : "lbs");
		item.setThird(item.getFirst() + "; " + item.getSecond());
		this.adapter.addItem(item, 0);

		// Blood glucose unit
		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "234"));
		// Unit code 0 means mg/dl and any other code is shown as mmol/l; the third field spells
		// the unit with spaces.
		if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0) {
			item.setSecond("mg/dl");
			item.setThird(item.getFirst() + "; " + "mg / dl");
		} else {
			item.setSecond("mmol/l");
			item.setThird(item.getFirst() + "; " + "mmol / l");
		}

		this.adapter.addItem(item, 0);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "5094"));
		item.setThird(item.getFirst());
		this.adapter.addItem(item, 0);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "31"));
		item.setThird(item.getFirst());
		// The second argument is the group. This is the only entry in group 1, and the next is the
		// only one in group 2, so onItemClick needs only start for them.
		this.adapter.addItem(item, 1);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "5099"));
		item.setThird(item.getFirst());
		this.adapter.addItem(item, 2);

		this.list.setAdapter(this.adapter);
		this.addView(this.list);
		// Clearing the flag and marking the view updated stops onShow from rebuilding again until
		// one of them is set elsewhere.
		AppSettings.getInstance().setSetupChanged(false);
		AppSettings.getInstance().markViewUpdated(this);
		// addView asks for a layout, but with unchanged bounds onLayout would skip the new list
		// without this flag.
		needsLayout = true;
	}

	@Override
	public void onShow() {
		if (AppSettings2.getInstance(activity).getAppMode() != 4 && AppSettings2.getInstance(activity).getAppMode() != 3) {
			adBanner = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) adBanner).getView());
		} else {
			adBanner = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, false);
			if (adBanner != null) {
				removeView(((AdBannerView) adBanner).getView());
				adBanner = null;
			}
		}
		// Unlike the settings menu, the setup flag is cleared inside populateList, so onRefresh
		// clears it too.
		if (AppSettings.getInstance().isViewOutdated(this) || AppSettings.getInstance().isSetupChanged())
			this.populateList();
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navItem;
	}

	@Override
	public void onRefresh() {
		this.populateList();
	}

	@Override
	public void onItemClick(AdapterView pView, View pSelectedView, int pPosition, long pId) {
		if (pSelectedView instanceof TextBarLayout || pSelectedView instanceof BlankView)
			return;
		final Intent candidate;
		final IndexPair pair = ((ItemAdapter) list.getAdapter()).getIndexPair(pPosition);
		final int start = pair.getStart();
		final int end = pair.getEnd();
		// Group 0 uses end to choose among its three entries and ignores any other end; groups 1
		// and 2 launch on start alone; other groups do nothing.
		if (start == 0) {
			if (end == 0) {
				candidate = new Intent(this.getContext(), NavigationBarActivity.class);
				candidate.putExtra("ViewToShow", 6);
			} else if (end == 1) {
				candidate = new Intent(this.getContext(), NavigationBarActivity.class);
				candidate.putExtra("ViewToShow", 7);
			} else if (end == 2) {
				candidate = new Intent(this.getContext(), NavigationBarActivity.class);
				candidate.putExtra("ViewToShow", 8);
			} else {
				return;
			}
		} else if (start == 1) {
			candidate = new Intent(this.getContext(), NavigationBarActivity.class);
			candidate.putExtra("ViewToShow", 9);
		} else if (start == 2) {
			candidate = new Intent(this.getContext(), NavigationBarActivity.class);
			candidate.putExtra("ViewToShow", 32);
		} else {
			return;
		}
		this.activity.startActivityForResult(candidate, 0);
	}

	@Override
	public void onHide() {

	}

	@Override
	public void onClick(View pView) {
		// Set as the nav item's left-click listener in blind mode; closes the hosting activity.
		this.activity.finish();
	}

	@Override
	public String getTitle() {
		// Same text key as the first entry of the settings menu.
		return Localizer.getInstance(activity).getText(activity, "26");
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		// When neither is set, the children keep their earlier positions.
		if (pChanged || this.needsLayout) {
			this.needsLayout = false;
			if (adBanner != null && ((AdBannerView) adBanner).hasAdView()) {
				list.layout(0, 0, pRight - pLeft, (pBottom - pTop) - LayoutSizes.rowHeight);
				((AdBannerView) adBanner).layoutAd(0, (pBottom - pTop) - LayoutSizes.rowHeight, pRight - pLeft, pBottom - pTop);
			} else {
				list.layout(0, 0, pRight - pLeft, pBottom - pTop);
			}
		}
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		final int totalWidth = MeasureSpec.getSize(pWidthMeasureSpec), totalHeight = MeasureSpec.getSize(pHeightMeasureSpec);
		// The banner gets rowHeight at the bottom, as in onLayout.
		if (adBanner != null && ((AdBannerView) adBanner).hasAdView()) {
			this.list.measure(totalWidth, totalHeight - LayoutSizes.rowHeight);
			((AdBannerView) adBanner).measureAd(totalWidth, LayoutSizes.rowHeight);
		} else {
			this.list.measure(totalWidth, totalHeight);
		}
		this.setMeasuredDimension(totalWidth, totalHeight);
	}
}
