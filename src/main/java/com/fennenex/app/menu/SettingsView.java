/*
 * Shows a settings menu of seven localized entries and turns a tap into an action chosen by the
 * end index of the row's IndexPair. Most entries open NavigationBarActivity with a ViewToShow
 * code; others show the rating dialog, request a location permission or open a web page. onShow
 * adds an ad banner unless the app mode is 3 or 4, and rebuilds the list when AppSettings marks
 * this view outdated or the menu as changed. When the banner has an ad view, measure and layout
 * give it a strip of LayoutSizes.rowHeight at the bottom.
 */
package com.fennenex.app.menu;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.fennenex.app.Main;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.devices.ProducerActivity;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.tab.SettingsActivity;
import com.fennenex.lib.AppRater;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.ThreeFieldItem;
import com.fennenex.lib.text.Localizer;

public class SettingsView extends NavigationScreen implements AdapterView.OnItemClickListener, View.OnClickListener {

	private NavItemConfig navItem;
	private ResultListView list;
	private ItemAdapter adapter;
	private SettingsActivity activity;
	private BannerAd adBanner;

	@Override
	public void onItemClick(AdapterView pView, View pSelectedView, int pPosition, long pId) {
		// Taps on section bars and blank spacer rows do nothing.
		if (pSelectedView instanceof TextBarLayout || pSelectedView instanceof BlankView)
			return;
		final Intent candidate;
		final IndexPair pair = ((ItemAdapter) list.getAdapter()).getIndexPair(pPosition);
		final int end = pair.getEnd();
		// An end of -1 aborts with a RuntimeException; any value not handled below returns without
		// action.
		if (end == -1)
			throw new RuntimeException();
		if (end == 1) {
			candidate = new Intent(this.getContext(), NavigationBarActivity.class);
			candidate.putExtra("ViewToShow", 4);
		} else if (end == 0) {
			candidate = new Intent(this.getContext(), NavigationBarActivity.class);
			candidate.putExtra("ViewToShow", 3);
		} else if (end == 2) {
			candidate = new Intent(this.getContext(), NavigationBarActivity.class);
			candidate.putExtra("ViewToShow", 18);
		} else if (end == 6) {
			candidate = new Intent(this.getContext(), NavigationBarActivity.class);
			candidate.putExtra("ViewToShow", 5);
		} else if (end == 5) {
			// Opens the preferences file apprater in mode 0, which is private, and hands its
			// editor to AppRater; no activity is started.
			AppRater.showRateDialog(activity, activity.getSharedPreferences("apprater", 0).edit());
			return;
		} else if (end == 3) {
			// Without fine location access, the permission is requested with request code 5 and
			// the tap ends there, so ProducerActivity opens only on a tap made after the grant.
			if (UnitFormatter.isPermissionMissing(Main.instance, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				UnitFormatter.requestPermissionsReflective(Main.instance, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 5);
				return;
			} else {
				candidate = new Intent(this.getContext(), ProducerActivity.class);
			}
		} else if (end == 4) {
			// Started without a result and returns before the shared launch below.
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://nutrition.example/iwk/frmNutrition.aspx"));
			this.activity.startActivity(intent);
			return;
		} else {
			return;
		}
		// Every NavigationBarActivity and ProducerActivity launch here uses request code 0.
		this.activity.startActivityForResult(candidate, 0);
	}

	/**
	 * populateList runs before navItem exists; the nav item ends up both disabled and hidden.
	 */
	public SettingsView(SettingsActivity pActivity) {
		super(pActivity);
		this.activity = pActivity;
		this.populateList();
		this.navItem = new NavItemConfig();
		this.navItem.setEnabled(false);
		this.navItem.setVisible(false);
	}

	private void populateList() {

		// Already set the view?
		if (this.list != null)
			this.removeView(this.list);
		// A new list and adapter are built on each call, so nothing from an earlier build is kept.
		this.list = new ResultListView(activity);
		this.adapter = new ItemAdapter(activity);
		this.list.setOnItemClickListener(this);

		// Each entry puts the same localized text in its first and third fields and leaves the
		// second unset.
		ThreeFieldItem item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "26"));
		item.setThird(Localizer.getInstance(activity).getText(activity, "26"));
		this.adapter.addItem(item, 0);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "199"));
		item.setThird(Localizer.getInstance(activity).getText(activity, "199"));
		this.adapter.addItem(item, 0);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "680"));
		item.setThird(Localizer.getInstance(activity).getText(activity, "680"));
		this.adapter.addItem(item, 0);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "5008"));
		item.setThird(Localizer.getInstance(activity).getText(activity, "5008"));
		this.adapter.addItem(item, 0);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "171"));
		item.setThird(Localizer.getInstance(activity).getText(activity, "171"));
		this.adapter.addItem(item, 0);

		// Rate
		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "226") + " FenneNex");
		item.setThird(Localizer.getInstance(activity).getText(activity, "226") + " FenneNex");
		this.adapter.addItem(item, 0);

		item = new ThreeFieldItem();
		item.setFirst(Localizer.getInstance(activity).getText(activity, "526"));
		item.setThird(Localizer.getInstance(activity).getText(activity, "526"));
		this.adapter.addItem(item, 0);

		// Marked before the list is attached; onShow rebuilds only while isViewOutdated reports
		// this view or the menu flag is set.
		AppSettings.getInstance().markViewUpdated(this);
		this.list.setAdapter(this.adapter);
		this.addView(this.list);
		// Measures and lays out at once with the current bounds instead of waiting for the
		// requested pass. From the constructor these bounds are all 0, so the first build uses
		// zero sizes.
		this.invalidate();
		this.requestLayout();
		// The sizes are passed as plain sizes, not MeasureSpecs.
		this.measure(this.getRight() - this.getLeft(), this.getBottom() - this.getTop());

		this.layout(getLeft(), getTop(), getRight(), getBottom());
	}

	@Override
	public void onShow() {
		// In modes 3 and 4, any banner returned for false has its view removed and the field is
		// cleared. Every other mode loads a banner and adds its view on each onShow.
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
		if (AppSettings.getInstance().isViewOutdated(this) || AppSettings.getInstance().isMenuChanged()) {
			// The menu flag is cleared first, and the rebuild marks the view updated, so the next
			// onShow skips the rebuild.
			AppSettings.getInstance().setMenuChanged(false);
			this.populateList();
		}
	}

	@Override
	public void onClick(View pView) {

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
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		// With an ad view, the list stops rowHeight above the bottom and the banner fills that
		// strip. With 800 pixels and rowHeight 50, the list gets 0 to 750 and the ad 750 to 800.
		if (adBanner != null && ((AdBannerView) adBanner).hasAdView()) {
			list.layout(0, 0, pRight - pLeft, (pBottom - pTop) - LayoutSizes.rowHeight);
			((AdBannerView) adBanner).layoutAd(0, (pBottom - pTop) - LayoutSizes.rowHeight, pRight - pLeft, pBottom - pTop);
		} else {
			list.layout(0, 0, pRight - pLeft, pBottom - pTop);
		}
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		final int totalWidth = MeasureSpec.getSize(pWidthMeasureSpec), totalHeight = MeasureSpec.getSize(pHeightMeasureSpec);
		// Same split as onLayout, with plain sizes handed to measure.
		if (adBanner != null && ((AdBannerView) adBanner).hasAdView()) {
			this.list.measure(totalWidth, totalHeight - LayoutSizes.rowHeight);
			((AdBannerView) adBanner).measureAd(totalWidth, LayoutSizes.rowHeight);
		} else {
			this.list.measure(totalWidth, totalHeight);
		}
		this.setMeasuredDimension(totalWidth, totalHeight);
	}

	@Override
	public void onHide() { }

	@Override
	public String getTitle() {
		return "Setup";
	}
	
	
}
