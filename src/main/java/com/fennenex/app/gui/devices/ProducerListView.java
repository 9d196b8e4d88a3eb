/*
 * Shows a list of device vendor names from DeviceRegistry, one row per vendor, and opens
 * DevicesActivity for the tapped vendor, passing its id under "ProducerIdIntentExtra". onRefresh
 * rebuilds the whole list, and onShow adds or drops a banner depending on the app mode. Measure
 * and layout take one row height off the bottom for the banner when it holds an ad view. In blind
 * mode a nav bar with a right button is shown, and that button finishes the activity.
 */
package com.fennenex.app.gui.devices;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.Vector;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.PairItem;
import com.fennenex.lib.text.Localizer;

public class ProducerListView extends NavigationScreen implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ProducerActivity activity;

	/**
	 * Replaced by every loadProducers call, so it always refers to the list currently attached.
	 */
	private ResultListView producerList;

	private ItemAdapter producerAdapter;

	/**
	 * Null when the app mode shows no ads; measure and layout test it before reserving the banner
	 * strip.
	 */
	private BannerAd adBanner;

	private NavItemConfig navBar;

	public ProducerListView(ProducerActivity activity) {
		super(activity);
		this.activity = activity;
		loadProducers();

		// Starts disabled in every mode; blind mode only makes it visible and hooks up the right
		// button.
		navBar = new NavItemConfig();
		navBar.setEnabled(false);
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navBar.setVisible(true);
			navBar.setRightClickListener(this);
			navBar.setLabelResId(1);
			navBar.setDescription(Localizer.getInstance(activity).getText(
					activity, "174"));
		} else {
			navBar.setVisible(false);
		}
	}

	private void loadProducers() {
		// Drops the previous list first so repeated refreshes do not stack lists on top of each
		// other.
		if (producerList != null) {
			removeView(producerList);
		}

		producerList = new ResultListView(activity);

		producerAdapter = new ItemAdapter(activity);
		producerList.setOnItemClickListener(this);

		Vector<String> vendorNames = DeviceRegistry.getVendorNames();
		for (String vendor : vendorNames) {
			PairItem item = new PairItem();
			item.setFirst(vendor);
			// Vendor name used for both halves of the pair.
			item.setSecond(vendor);
			// Every vendor goes into group 0, in the order DeviceRegistry returns them.
			producerAdapter.addItem(item, 0);
		}
		AppSettings.getInstance().applyBackground(this);
		producerList.setAdapter(producerAdapter);

		addView(producerList);
	}

	@Override
	public void onShow() {
		// App modes 3 and 4 get no banner; every other mode loads one and attaches its view.
		if ((AppSettings2.getInstance(activity).getAppMode() != 4)
				&& (AppSettings2.getInstance(activity).getAppMode() != 3)) {
			adBanner = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) adBanner).getView());
		} else {
			// This branch loads with the last flag false, and if a banner still comes back,
			// detaches its view and clears the field, so layout gives the list full height.
			adBanner = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, false);
			if (adBanner != null) {
				removeView(((AdBannerView) adBanner).getView());
				adBanner = null;
			}
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onClick(View view) {
		// Only the nav bar's right button reacts; clicks from other views are ignored.
		if (view == activity.getNavBar().getRightButton()) {
			activity.finish();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Header and spacer rows are not vendors, so taps on them do nothing.
		if (view instanceof TextBarLayout || view instanceof BlankView) {
			return;
		}
		ItemAdapter adapter = (ItemAdapter) producerList.getAdapter();
		IndexPair item = adapter.getIndexPair(position);
		// The end index of the tapped row is the vendor's position in the registry; -1 means no
		// vendor and fails hard.
		int producerId = item.getEnd();
		if (producerId == -1) {
			throw new RuntimeException();
		}
		// Maps the registry position to the id DevicesActivity expects.
		producerId = DeviceRegistry.getVendorId(producerId);
		// Goto devices of producer
		Intent listIntent = new Intent(getContext(), DevicesActivity.class);
		listIntent.putExtra("ProducerIdIntentExtra", producerId);
		// Request code 0.
		activity.startActivityForResult(listIntent, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Laid out on every pass, so a list rebuilt by onRefresh gets its bounds. With a banner,
		// the list loses one row height at the bottom and the banner fills that strip, e.g.
		// height 800 and row 60 gives list 0..740, banner 740..800.
		{
			if ((adBanner != null) && ((AdBannerView) adBanner).hasAdView()) {
				producerList.layout(0, 0, right - left, bottom - top
						- LayoutSizes.rowHeight);
				((AdBannerView) adBanner).layoutAd(0, bottom - top
						- LayoutSizes.rowHeight, right - left, bottom - top);
			} else {
				producerList.layout(0, 0, right - left, bottom - top);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// Must match the test in onLayout so the list's measured and laid-out heights agree.
		if ((adBanner != null) && ((AdBannerView) adBanner).hasAdView()) {
			producerList
					.measure(width, height - LayoutSizes.rowHeight);
			((AdBannerView) adBanner).measureAd(width, LayoutSizes.rowHeight);
		} else {
			producerList.measure(width, height);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navBar;
	}

	@Override
	public String getTitle() {
		return Localizer
				.getInstance(activity).getText(activity, "167");
	}

	@Override
	public void onRefresh() {
		// Rebuilds the list from the registry, picking up any change to the vendor names.
		loadProducers();
	}

}
