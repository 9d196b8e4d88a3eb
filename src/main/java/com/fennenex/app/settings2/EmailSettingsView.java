/*
 * Lists four e-mail setting entries. When one is tapped, it starts a new NavigationBarActivity for
 * a result, carrying the screen number for that entry. The screen stores nothing itself: onHide
 * and onRefresh do nothing. getErrorMessage checks the stored receiver address and the lower and
 * upper limits in AppSettings2, and returns a localized message for an incomplete or inconsistent
 * setup, or null. onShow decides whether a banner row appears at the bottom, and onMeasure and
 * onLayout split the height between the list and that banner.
 */
package com.fennenex.app.settings2;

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
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.PairItem;
import com.fennenex.lib.text.Localizer;

/**
 * An object of this class lists the e-mail settings and opens the screen of
 * the selected entry
 */
public class EmailSettingsView extends NavigationScreen implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Typed as NavigationBarActivity because entries start activities for a result through it and
	 * the bar button calls its handleBackPress.
	 */
	private NavigationBarActivity navActivity = null;
	private ResultListView listView = null;
	/**
	 * Maps list positions back to the section numbers given to addItem; onItemClick reads it
	 * through the list view.
	 */
	private ItemAdapter adapter = null;
	private NavItemConfig navItem = null;
	/**
	 * Bottom banner. When it is null, the list fills the whole height in onMeasure and onLayout.
	 */
	private BannerAd adBanner = null;

	public EmailSettingsView(final NavigationBarActivity navBarActivity) {
		super(navBarActivity);

		this.navActivity = navBarActivity;

		// create action bar
		this.navItem = new NavItemConfig();
		this.navItem.setEnabled(false);
		// The right bar item is only shown in blind mode; tapping it goes back through onClick.
		if (AppSettings2.getInstance(this.navActivity).isBlindMode()) {
			this.navItem.setVisible(true);
			this.navItem.setRightClickListener(this);
			this.navItem.setLabelResId(1);
			this.navItem.setDescription(Localizer.getInstance(this.navActivity).getText(this.navActivity, "174"));
		} else {
			this.navItem.setVisible(false);
		}

		// mark this screen as up to date
		AppSettings.getInstance().markUpToDate(this);

		// create list view
		this.adapter = new ItemAdapter(this.navActivity);
		this.listView = new ResultListView(this.navActivity);
		this.listView.setOnItemClickListener(this);
		// Each PairItem gets the same localized text for both fields.
		PairItem item = new PairItem();
		item.setFirst((new StringBuilder()).append("Email-").append(Localizer.getInstance(this.navActivity).getText(this.navActivity, "4439")).toString());
		item.setSecond((new StringBuilder()).append("Email-").append(Localizer.getInstance(this.navActivity).getText(this.navActivity, "4439")).toString());
		// The second argument of addItem is the section returned by getIndexPair in onItemClick, so it
		// must stay in step with the screen numbers there.
		this.adapter.addItem(item, 0);
		PairItem item1 = new PairItem();
		item1.setFirst(Localizer.getInstance(this.navActivity).getText(this.navActivity, "140"));
		item1.setSecond(Localizer.getInstance(this.navActivity).getText(this.navActivity, "140"));
		this.adapter.addItem(item1, 1);
		PairItem item2 = new PairItem();
		item2.setFirst(Localizer.getInstance(this.navActivity).getText(this.navActivity, "645"));
		item2.setSecond(Localizer.getInstance(this.navActivity).getText(this.navActivity, "645"));
		this.adapter.addItem(item2, 2);
		PairItem item3 = new PairItem();
		item3.setFirst((new StringBuilder()).append("Email ")
				.append(Localizer.getInstance(this.navActivity).getText(this.navActivity, "199")).append(": ")
				.append(Localizer.getInstance(this.navActivity).getText(this.navActivity, "336")).toString());
		item3.setSecond((new StringBuilder()).append("Email ")
				.append(Localizer.getInstance(this.navActivity).getText(this.navActivity, "199")).append(": ")
				.append(Localizer.getInstance(this.navActivity).getText(this.navActivity, "336")).toString());
		this.adapter.addItem(item3, 3);
		// The adapter is attached only after all four items are added, so the list shows them in
		// section order 0 to 3.
		this.listView.setAdapter(this.adapter);
		this.addView(this.listView);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (this.adBanner != null) {
			this.listView.measure(availableWidth, availableHeight - LayoutSizes.rowHeight);
			((AdBannerView) this.adBanner).measureAd(availableWidth, LayoutSizes.rowHeight);
		} else {
			this.listView.measure(availableWidth, availableHeight);
		}
		this.setMeasuredDimension(availableWidth, availableHeight);
	}

	@Override
	protected void onLayout(final boolean hasChanged, final int l, final int t, final int r, final int b) {
		// Unlike onMeasure, this only places children when the bounds changed. The split matches
		// onMeasure, with the banner in the last row height.
		if (hasChanged) {
			if (this.adBanner != null) {
				this.listView.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
				((AdBannerView) this.adBanner).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
			} else {
				this.listView.layout(0, 0, r - l, b - t);
			}
		}
	}

	/**
	 * The entries are built only in the constructor, so a refresh leaves them unchanged.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onShow() {
		// Modes 4 and 3 end with no banner kept; all other modes add the loaded banner's view
		// below the list.
		if ((AppSettings2.getInstance(this.navActivity).getAppMode() == 4)
				|| (AppSettings2.getInstance(this.navActivity).getAppMode() == 3)) {
			this.adBanner = BannerManager.getInstance(this.navActivity).loadBanner(this.navActivity,
					LayoutSizes.rowHeight, this, false);
			if (this.adBanner != null) {
				this.removeView(((AdBannerView) this.adBanner).getView());
				this.adBanner = null;
			}
		} else {
			this.adBanner = BannerManager.getInstance(this.navActivity).loadBanner(this.navActivity,
					LayoutSizes.rowHeight, this, true);
			this.addView(((AdBannerView) this.adBanner).getView());
		}
	}

	/**
	 * Nothing is stored from this screen; it only opens other screens.
	 */
	@Override
	public void onHide() {
	}

	@Override
	public String getErrorMessage() {
		// The checks run only when at least one of receiver, lower limit or upper limit is set, so
		// a fully empty setup is accepted. After that, the first failing rule wins: no receiver,
		// both limits zero, or both limits positive with the lower at or above the upper. For
		// example, receiver set with 50 and 20 gives the limit message, while 0 and 20 passes,
		// because a zero limit skips the order check.
		String message = null;

		if ((AppSettings2.getInstance(this.navActivity).getReceiverEmail().length() != 0)
				|| (AppSettings2.getInstance(this.navActivity).getLimitMinEmail() != 0)
				|| (AppSettings2.getInstance(this.navActivity).getLimitMaxEmail() != 0)) {
			if (AppSettings2.getInstance(this.navActivity).getReceiverEmail().length() == 0) {
				message = Localizer.getInstance(this.navActivity).formatOne(this.navActivity, "4379",
						"Email-" + Localizer.getInstance(this.navActivity).getText(this.navActivity, "4439"));
			} else if ((AppSettings2.getInstance(this.navActivity).getLimitMinEmail() == 0)
					&& (AppSettings2.getInstance(this.navActivity).getLimitMaxEmail() == 0)) {
				message = Localizer.getInstance(this.navActivity).formatOne(this.navActivity, "5096",
						Localizer.getInstance(this.navActivity).getText(this.navActivity, "140"));
			} else if ((AppSettings2.getInstance(this.navActivity).getLimitMinEmail() > 0)
					&& (AppSettings2.getInstance(this.navActivity).getLimitMaxEmail() > 0)
					&& (AppSettings2.getInstance(this.navActivity).getLimitMinEmail() >= AppSettings2.getInstance(
							this.navActivity).getLimitMaxEmail())) {
				message = Localizer.getInstance(this.navActivity).formatOne(this.navActivity, "5096",
						Localizer.getInstance(this.navActivity).getText(this.navActivity, "140"));
			}
		}
		return message;
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		// Rows of type TextBarLayout or BlankView are skipped. Other rows are mapped by the
		// adapter to the section passed to addItem.
		if ((v instanceof TextBarLayout) == false && (v instanceof BlankView) == false) {
			IndexPair index = ((ItemAdapter) this.listView.getAdapter()).getIndexPair(position);
			// Sections 0 to 3 open screens 25 to 28 through the ViewToShow extra, with request
			// code 0. A section outside that range opens nothing.
			if (index.getStart() == 0) {
				Intent intent = new Intent(this.getContext(), NavigationBarActivity.class);
				intent.putExtra("ViewToShow", 25);
				this.navActivity.startActivityForResult(intent, 0);
			}
			if (index.getStart() == 1) {
				Intent intent = new Intent(this.getContext(), NavigationBarActivity.class);
				intent.putExtra("ViewToShow", 26);
				this.navActivity.startActivityForResult(intent, 0);
			}
			if (index.getStart() == 2) {
				Intent intent = new Intent(this.getContext(), NavigationBarActivity.class);
				intent.putExtra("ViewToShow", 27);
				this.navActivity.startActivityForResult(intent, 0);
			}
			if (index.getStart() == 3) {
				Intent intent = new Intent(this.getContext(), NavigationBarActivity.class);
				intent.putExtra("ViewToShow", 28);
				this.navActivity.startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(this.navActivity).getText(this.navActivity, "4445");
	}

	@Override
	public void onClick(View v) {
		// Goes back through the hosting activity instead of finishing it, unlike the other
		// settings screens here.
		this.navActivity.handleBackPress();
	}
}
