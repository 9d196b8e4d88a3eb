/*
 * Shows one checkbox row that chooses whether diary data is kept on the SD card. Ticking the row
 * does not apply the choice. It either asks for WRITE_EXTERNAL_STORAGE or shows a shortened
 * localized alert. The change is applied in getErrorMessage, which onHide calls when the screen is
 * left. That call updates AppSettings2, reloads DiaryStore from the new location, raises the
 * changed flags in AppSettings, and turns the reload result into an error text. The banner
 * handling and the bottom strip of LayoutSizes.rowHeight work the same way as on the status bar
 * screen.
 */
package com.fennenex.app.settings2;

import android.view.View;
import android.view.View.OnClickListener;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.items.SelectionListener;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class StorageSettingsView extends NavigationScreen implements
		SelectionListener, OnClickListener {

	private NavigationBarActivity activity;
	private ItemListView listView;
	/**
	 * Holds the banner while one is shown; when it is non-null, onMeasure and onLayout take
	 * LayoutSizes.rowHeight off the bottom for it.
	 */
	private BannerAd fileBrowser;
	private NavItemConfig navItem;

	public StorageSettingsView(NavigationBarActivity rgb) {
		super(rgb);
		activity = rgb;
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
		// Seeds the checkbox with the stored choice; getErrorMessage later compares the box
		// against the same stored value to find out whether anything changed.
		boolean isThemeUsed = AppSettings2.getInstance(
				activity).isSaveDataOnSdCard();

		listView = new ItemListView(activity, false, true, this);
		Vector m = new Vector();
		m.add("SD-Card");
		Vector t = new Vector();
		t.add("SD Card");
		Vector k = new Vector();
		// The value is autoboxed to Boolean, and getErrorMessage relies on that when it casts
		// firstElement back.
		k.add(isThemeUsed);
		listView.addGroup(m);
		listView.addSelectionGroup(k);
		listView.addDescriptions(t);
		addView(listView);
	}

	@Override
	public void onSelected(CheckCell texts, boolean on) {
		// Ticking the box without write access starts a permission request with request code 4 and
		// returns without an alert; the box stays ticked, and getErrorMessage keeps the old
		// setting while the permission is still missing.
		if (on) {
			if (UnitFormatter.isPermissionMissing(activity,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				UnitFormatter.requestPermissionsReflective(activity,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						4);
				return;
			}
		}
		// The alert shows localized text "5318" cut before its first '!' and then before its first
		// '.'; for example, "Abc! Def." becomes "Abc", and "Abc. Def" also becomes "Abc".
		String sb = Localizer.getInstance(activity).getText(activity,
				"5318");
		if (sb.indexOf('!') > -1) {
			sb = sb.substring(0, sb.indexOf('!'));
		}
		if (sb.indexOf('.') > -1) {
			sb = sb.substring(0, sb.indexOf('.'));
		}
		AlertManager.showSimpleAlert("", sb);
	}

	@Override
	public void onShow() {
		if (AppSettings2.getInstance(activity).getAppMode() == 4
				|| AppSettings2.getInstance(activity).getAppMode() == 3) {
			fileBrowser = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, false);
			if (fileBrowser != null) {
				removeView(((AdBannerView) fileBrowser).getView());
				fileBrowser = null;
			}
		} else {
			fileBrowser = BannerManager.getInstance(activity).loadBanner(
					activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) fileBrowser).getView());
		}
	}
	
	@Override
	public void onHide() {
		// Leaving the screen applies the pending choice, and a non-null result is shown in an
		// alert titled "Error".
		String res = getErrorMessage();
		if (res != null) {
			AlertManager.showSimpleAlert("Error", res);
		}
	}

	@Override
	public void onClick(View e) {
		// The blind-mode right button closes the whole activity rather than going back one screen.
		activity.finish();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			if (fileBrowser != null) {
				listView
						.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
				((AdBannerView) fileBrowser).layoutAd(0,
						b - t - LayoutSizes.rowHeight, r - l, b - t);
			} else {
				listView.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	protected void onMeasure(int b, int v) {

		int w = MeasureSpec.getSize(b);
		int h = MeasureSpec.getSize(v);
		if (fileBrowser != null) {
			listView.measure(w, h - LayoutSizes.rowHeight);
			((AdBannerView) fileBrowser).measureAd(w, LayoutSizes.rowHeight);
		} else {
			listView.measure(w, h);
		}
		setMeasuredDimension(w, h);
	}

	@Override
	public String getErrorMessage() {
		// Group 0 holds the single row, so its first element is the checkbox state; if that state
		// equals the stored value, the method returns null and changes nothing.
		Vector cfs = listView
				.getGroupSelection(0);
		boolean old = (Boolean) cfs.firstElement();
		if (old == AppSettings2.getInstance(activity)
				.isSaveDataOnSdCard()) {
			return null;
		}
		// keep the old setting while write access is still missing
		if ((Boolean) cfs.firstElement() &&
				UnitFormatter.isPermissionMissing(activity,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
			return null;
		}
		// From here on the new choice is saved even when an error text is returned below.
		AppSettings2.getInstance(activity).setSaveDataOnSdCard(
				(Boolean) cfs.firstElement());
		// The reload result decides the message: 2 gives a localized "5054" text with the store's
		// file name, 3 or 4 gives "SD-Card not ready!", and any other value gives null.
		int ret = DiaryStore.getInstance(activity).reloadCurrent(
				activity);
		// Every changed flag is raised after each reload, whatever code the reload returned.
		AppSettings.getInstance().setLogbookChanged(true);
		AppSettings.getInstance().setOverviewChanged(true);


		AppSettings.getInstance().setStatisticsChanged(true);
		AppSettings.getInstance().setChartsChanged(true);
		AppSettings.getInstance().setReportsChanged(true);
		AppSettings.getInstance().setExportChanged(true);
		AppSettings.getInstance().setRemindersChanged(true);
		AppSettings.getInstance().setNotesChanged(true);
		
		if (ret == 2) {
			return Localizer.getInstance(activity).formatTwo(activity, "5054",
					" ", DiaryStore.getInstance(activity).getFileName());
		} else if (ret == 3
				|| ret == 4) {
			return "SD-Card not ready!";
		}
		return null;
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "5220");
	}

	@Override
	public void onRefresh() {
		removeView(listView);
		addView(listView);
	}

}
