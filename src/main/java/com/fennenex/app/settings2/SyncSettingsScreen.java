/*
 * Places the sync form from SyncSettingsView inside a vertical ScrollView and drives it through
 * the screen's lifecycle. onShow calls reload, and onHide calls saveSettings, so edits are stored
 * only when the screen is left. onMeasure records the width in measuredWidth, and the form reads
 * that field to size its rows, so the form depends on this screen having been measured first. In
 * blind mode the nav item's right button closes the activity.
 */
package com.fennenex.app.settings2;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ScrollView;

import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.text.Localizer;

public class SyncSettingsScreen extends NavigationScreen implements OnClickListener {

	/**
	 * Ten density-independent pixels turned into pixels, for example 20 px at density 2.0;
	 * SyncSettingsView uses it as the top margin of the form.
	 */
	static final int gutter=(int) (com.fennenex.lib.BleUtils.getDisplayMetrics().density*10f);
	private NavigationBarActivity activity;
	private ScrollView scrollView;
	private SyncSettingsView content;
	private NavItemConfig navItem;
	/**
	 * Package-visible on purpose, because SyncSettingsView.onMeasure reads it; it stays 0 until
	 * this screen has been measured once.
	 */
	int measuredWidth;

	public SyncSettingsScreen(NavigationBarActivity all) {
		super(all);
		activity = all;
		navItem = new NavItemConfig();
		navItem.setEnabled(false);
		navItem.setLeftClickListener(null);
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navItem.setVisible(true);
			navItem.setRightClickListener(this);
			navItem.setLabelResId(1);
			navItem.setDescription(Localizer.getInstance(activity).getText(
					activity, "174"));
		} else {
			navItem.setVisible(false);
		}

		content = new SyncSettingsView(this, activity);

		scrollView = new ScrollView(activity);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalFadingEdgeEnabled(false);
		scrollView.setVerticalFadingEdgeEnabled(false);
		scrollView.setSmoothScrollingEnabled(true);

		scrollView.setAlwaysDrawnWithCacheEnabled(true);
		scrollView.setDrawingCacheEnabled(true);
		scrollView.addView(content);
		addView(scrollView);
	}

	@Override
	public void onShow() {
		content.reload();
	}
	
	@Override
	public void onHide() {
		content.saveSettings();
	}
	
	@Override
	public void onClick(View arg0) {
		activity.finish();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			scrollView.layout(l, 0, r, b - t);
		}
	}

	@Override
	protected void onMeasure(int wsms, int hsms) {
		int measuredWidth = MeasureSpec.getSize(wsms);
		int measuredHeight = MeasureSpec.getSize(hsms);
		this.measuredWidth=measuredWidth;
		scrollView.measure(measuredWidth, measuredHeight);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "947");
	}

	/**
	 * Reattaches the form and the scroll view, then moves secondaryRow to the end of the form's
	 * children.
	 */
	@Override
	public void onRefresh() {
		scrollView.removeView(content);
		scrollView.addView(content);
		removeView(scrollView);
		addView(scrollView);
		content.raiseSecondRow();
	}

}
