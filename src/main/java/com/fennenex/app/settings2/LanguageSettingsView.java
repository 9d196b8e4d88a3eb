/*
 * Lists the languages supplied by Localizer as one single-choice group, checks the row that
 * matches the stored language, and applies a new choice when the screen is hidden. onHide looks up
 * the selected index in a fresh copy of the supported languages, so that list must keep the order
 * used when the constructor built the rows. A change stores the upper-cased name, reloads the
 * Localizer texts and asks AppSettings to refresh every screen. onShow sets up an optional bottom
 * banner, and onMeasure and onLayout split the height between it and the list.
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
 * An object of this class is responsible to set the language
 */
public class LanguageSettingsView extends NavigationScreen implements View.OnClickListener {

	private ItemListView optionsList = null;
	private NavItemConfig navItem = null;
	private Activity activity = null;
	private BannerAd adBanner = null;

	public LanguageSettingsView(final Activity activity) {
		super(activity);

		this.activity = activity;

		// create action bar
		this.navItem = new NavItemConfig();
		this.navItem.setEnabled(false);
		this.navItem.setLeftClickListener(null);
		if (AppSettings2.getInstance(this.activity).isBlindMode()) {
			this.navItem.setVisible(true);
			this.navItem.setRightClickListener(this);
			this.navItem.setLabelResId(1);
			this.navItem.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
		} else {
			this.navItem.setVisible(false);
		}

		// create options list
		this.optionsList = new ItemListView(activity, false, false);
		// Texts and descriptions come from two calls for the same list, so each row's description
		// equals its name.
		Vector<String> texts = Localizer.getInstance(this.activity).getSupportedLanguages();
		Vector<String> descriptions = Localizer.getInstance(this.activity).getSupportedLanguages();
		Vector<Boolean> options = new Vector<Boolean>();
		// Adds false until the first case-insensitive match with the stored language, which gets
		// true. The second loop fills the rest with false, so the vector matches the texts in
		// length. For example, DE, EN, FR with "en" stored gives false, true, false; with no
		// match, every entry is false.
		int index = 0;
		while (index < texts.size()) {
			if (((String) texts.elementAt(index)).toUpperCase().equals(
					AppSettings2.getInstance(this.activity).getLanguage2().toUpperCase())) {
				options.add(true);
				// Advanced here because break skips the increment at the bottom of the loop.
				index++;
				break;

			} else {
				options.add(false);
			}
			index++;
		}
		while (index < texts.size()) {
			options.add(false);
			index++;
		}
		this.optionsList.addGroup(texts);
		this.optionsList.addSelectionGroup(options);
		this.optionsList.addDescriptions(descriptions);
		this.addView(this.optionsList);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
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
		// Children are placed only when the bounds changed; with a banner, it takes the last row
		// height.
		if (hasChanged) {
			if (this.adBanner != null) {
				this.optionsList.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
				((AdBannerView) this.adBanner).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
			} else {
				this.optionsList.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Re-adds the same list rather than rebuilding it, so the checked row stays as the user
		// left it.
		this.removeView(this.optionsList);
		this.addView(this.optionsList);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(this.activity).getText(this.activity, "107");
	}

	@Override
	public void onShow() {
		if ((AppSettings2.getInstance(activity).getAppMode() == 4)
				|| (AppSettings2.getInstance(activity).getAppMode() == 3)) {
			// In modes 4 and 3 any returned banner is dropped; otherwise its view is added below
			// the list.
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
	}

	@Override
	public void onHide() {
		Vector<String> languages = Localizer.getInstance(this.activity).getSupportedLanguages();
		Vector<Boolean> selectedLanguage = this.optionsList.getGroupSelection(0);
		// Only the first checked row counts. If it already matches the stored language nothing is
		// written, so no refresh happens without a change. With no row checked, nothing happens.
		for (int index = 0; index < selectedLanguage.size(); index++) {
			if (((Boolean) selectedLanguage.elementAt(index)).booleanValue()) {
				if (languages.elementAt(index).toUpperCase()
						.equals(AppSettings2.getInstance(this.activity).getLanguage2().toUpperCase())) {
					break;
				} else {
					AppSettings2.getInstance(this.activity).setLanguage(languages.elementAt(index).toUpperCase());
					Localizer.getInstance(this.activity).loadLanguage(this.activity);

					// refresh screens
					AppSettings.getInstance().refreshAll();

					break;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}
}
