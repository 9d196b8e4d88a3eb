/*
 * Shows a settings screen with one checkbox row that controls whether the status bar is visible.
 * Ticking or unticking the row stores the choice in AppSettings2. It then adds or clears
 * FLAG_FULLSCREEN on the window of every activity that ActivityLifecycle.ActivityRegistry returns.
 * onShow decides whether a banner is kept, and onMeasure and onLayout give that banner a strip of
 * LayoutSizes.rowHeight at the bottom. The navigation item is shown only in blind mode, and its
 * right button goes back one screen.
 */
package com.fennenex.app.settings2;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.ActivityLifecycle;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.items.SelectionListener;

import java.util.Vector;

public class StatusBarSettingsView extends NavigationScreen implements
		SelectionListener, OnClickListener {

	private NavigationBarActivity activity;
	private ItemListView listView;
	/**
	 * Holds the banner while one is shown; when it is non-null, onMeasure and onLayout take
	 * LayoutSizes.rowHeight from the list's height for it, and when it is null the list fills the
	 * whole screen.
	 */
	private BannerAd statusBarView;
	private NavItemConfig navItem;

	public StatusBarSettingsView(NavigationBarActivity all) {
		super(all);
		activity = all;
		navItem = new NavItemConfig();
		navItem.setEnabled(false);
		navItem.setLeftClickListener(null);
		// In blind mode the nav item is made visible, its right button is wired to onClick and its
		// description is the localized text "174"; in any other mode the item stays hidden.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navItem.setVisible(true);
			navItem.setRightClickListener(this);
			navItem.setLabelResId(1);
			navItem.setDescription(com.fennenex.lib.text.Localizer
					.getInstance(activity).getText(activity, "174"));
		} else {
			navItem.setVisible(false);
		}

		// The three vectors run in parallel, so index 0 of the titles, the checked states and the
		// descriptions together describe the single row.
		listView = new ItemListView(activity, false, true, this);
		Vector m = new Vector();
		m.add("Status Bar");
		Vector t = new Vector();
		t.add("Status Bar");
		Vector k = new Vector();
		// The checkbox starts from the stored setting, so the row matches whatever was saved last
		// time.
		k.add(Boolean.valueOf(AppSettings2
				.getInstance(activity).isStatusBarVisible()));
		listView.addGroup(m);
		listView.addSelectionGroup(k);
		listView.addDescriptions(t);
		addView(listView);
	}

	@Override
	public void onSelected(CheckCell texts, boolean falseProgressImage) {
		Vector acts = ActivityLifecycle.ActivityRegistry.getActivities();
		AppSettings2.getInstance(activity).setStatusBarVisible(
				falseProgressImage);
		// show or hide the status bar in every registered activity
		for (Activity a : (Vector<Activity>) acts) {
			// instanceof is false for null, so this check also skips null entries in the registry
			// vector.
			if (a instanceof Activity) {
				Window win = a.getWindow();
				if (falseProgressImage) {
					win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		}
	}

	@Override
	public void onShow() {
		// In app modes 3 and 4 the banner is requested with false, and any view that comes back is
		// removed and the field cleared, so the list gets the full height.
		if (AppSettings2.getInstance(activity).getAppMode() == 4
				|| AppSettings2.getInstance(activity).getAppMode() == 3) {
			statusBarView = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, false);
			if (statusBarView != null) {
				removeView(((AdBannerView) statusBarView).getView());
				statusBarView = null;
			}
		} else {
			// In other modes the banner view is added straight away; loadBanner must return
			// non-null here, because getView is called on the result without a check.
			statusBarView = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) statusBarView).getView());
		}
	}

	@Override
	public void onHide() {
		
	}
	
	@Override
	public void onClick(View e) {
		// The blind-mode right button goes back one screen instead of closing the activity.
		activity.handleBackPress();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			if (statusBarView != null) {
				// Only a size change triggers layout; for example, a 1920 px high frame with a 150
				// px rowHeight puts the list at 0 to 1770 and the banner at 1770 to 1920.
				listView.layout(0, 0, r - l, b - t
						- LayoutSizes.rowHeight);
				((AdBannerView) statusBarView).layoutAd(0, b - t
						- LayoutSizes.rowHeight, r - l, b - t);
			} else {
				listView.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	protected void onMeasure(int b, int v) {

		// The spec mode is ignored, and the children are sized from the spec sizes alone.
		int w = MeasureSpec.getSize(b);
		int h = MeasureSpec.getSize(v);
		if (statusBarView != null) {
			listView.measure(w, h - LayoutSizes.rowHeight);
			((AdBannerView) statusBarView).measureAd(w,
					 LayoutSizes.rowHeight);
		} else {
			listView.measure(w, h);
		}
		setMeasuredDimension(w, h);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navItem;
	}

	@Override
	public String getTitle() {
		return "Status Bar";
	}

	@Override
	public void onRefresh() {
		// Removing the list and adding it back makes it attach and lay out again.
		removeView(listView);
		addView(listView);
	}

}
