/*
 * Builds a visibility settings screen with two checkbox sections: a fixed section of nine
 * AppSettings2 flags and, when ColumnRepository has records, a section with one checkbox per
 * device. buildOptions recreates the whole list from the stored settings. It runs from the
 * constructor, from onRefresh, and from onShow when AppSettings reports a reload for this screen
 * or for all screens. onHide reads the checkboxes back by position, writes only the values that
 * changed and, if any changed, raises five reload flags in AppSettings. onShow decides whether a
 * bottom banner is attached, and contentView steers onMeasure and onLayout.
 */
package com.fennenex.app.settings2;

import android.app.Activity;
import android.view.View;

import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.storage.ColumnRepository;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class MainSettingsView2 extends NavigationScreen implements
		View.OnClickListener {

	private Activity activity;

	private ItemListView optionList;

	private NavItemConfig navBar;

	private BannerAd contentView;

	public MainSettingsView2(final Activity activity) {
		super(activity);
		this.activity = activity;

		this.navBar = new NavItemConfig();
		this.navBar.setEnabled(false);
		this.navBar.setLeftClickListener(null);
		// Blind mode shows the navigation item and makes this screen its right-button listener, so
		// onClick finishes the activity.
		if (AppSettings2.getInstance(this.activity).isBlindMode()) {
			this.navBar.setVisible(true);
			this.navBar.setRightClickListener(this);
			this.navBar.setLabelResId(1);
			this.navBar.setDescription(Localizer.getInstance(this.activity).getText(
					this.activity, "174"));
		} else {
			this.navBar.setVisible(false);
		}

		this.buildOptions();

		// Clears this screen's reload request right after the first build. The first onShow
		// therefore rebuilds only if a request arrives later or reload-all is set.
		AppSettings.getInstance().markReloaded(this);
	}

	@Override
	public void onShow() {
		// Modes 3 and 4 request the banner with false, discard the view of any banner returned and
		// clear contentView. Other modes add the banner, whose result is cast and used without a
		// null check.
		if (AppSettings2.getInstance(this.activity).getAppMode() == 4
				|| AppSettings2.getInstance(this.activity).getAppMode() == 3) {
			this.contentView = BannerManager.getInstance(this.activity)
					.loadBanner(this.activity, LayoutSizes.rowHeight, this,
							false);
			if (this.contentView != null) {
				this.removeView(((AdBannerView) this.contentView).getView());
				this.contentView = null;
			}
		} else {
			this.contentView = BannerManager.getInstance(this.activity)
					.loadBanner(this.activity, LayoutSizes.rowHeight, this,
							true);
			this.addView(((AdBannerView) this.contentView).getView());
		}

		// Either flag triggers a rebuild, but only this screen's own request is cleared
		// afterwards; the reload-all flag is left as it is.
		if (AppSettings.getInstance().isReloadRequested(this) || AppSettings.getInstance().isReloadAll()) {
			this.buildOptions();

			if (AppSettings.getInstance().isReloadRequested(this)) {
				AppSettings.getInstance().markReloaded(this);
			}
		}
	}

	private void buildOptions() {
		// The previous list is removed first, which keeps a single list child; the fresh list is
		// added at the end of this method.
		if (this.optionList != null) {
			this.removeView(this.optionList);
		}
		this.optionList = new ItemListView(this.activity, true, true);

		Vector<String> labels = new Vector<String>();
		Vector<Boolean> checkboxes = new Vector<Boolean>();
		Vector<String> labelComments = new Vector<String>();
		String helpString = "";

		labels.add(Localizer.getInstance(this.activity).getText(this.activity,
				"43"));
		helpString = Localizer.getInstance(this.activity).getText(
				this.activity, "43");
		labelComments.add(helpString);
		// Group 0 order is fixed and must match onHide: 0 isEreignisSichtbar, 1 isBeKheSichtbar, 2
		// isBolusSichtbar, 3 isBasalSichtbar, 4 isBlutdruckSichtbar, 5 isSportSichtbar, 6
		// isGewichtSichtbar, 7 isBemerkungSichtbar, 8 isAttachmentSichtbar.
		if (AppSettings2.getInstance(this.activity).isEreignisSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		// The second entry is labelled with the profile's exchange unit when that is enabled and
		// non-empty, otherwise with Localizer text 240. Both branches add one label, keeping the
		// indexes aligned.
		if (ProfileSettings.getInstance(this.activity).isExchangeUnitEnabled()
				&& ProfileSettings.getInstance(this.activity).getExchangeUnit()
						.length() > 0) {
			labels.add(ProfileSettings.getInstance(this.activity)
					.getExchangeUnit());

			helpString = ProfileSettings.getInstance(this.activity)
					.getExchangeUnit();
		} else {
			labels.add(Localizer.getInstance(this.activity).getText(
					this.activity, "240"));

			helpString = Localizer.getInstance(this.activity).getText(
					this.activity, "240");
		}
		labelComments.add(helpString);
		if (AppSettings2.getInstance(this.activity).isBeKheSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		labels.add(Localizer.getInstance(this.activity).getText(this.activity,
				"45"));
		helpString = Localizer.getInstance(this.activity).getText(
				this.activity, "45");
		labelComments.add(helpString);
		if (AppSettings2.getInstance(this.activity).isBolusSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		labels.add(Localizer.getInstance(this.activity).getText(this.activity,
				"46"));
		helpString = Localizer.getInstance(this.activity).getText(
				this.activity, "46");
		labelComments.add(helpString);
		if (AppSettings2.getInstance(this.activity).isBasalSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		labels.add(Localizer.getInstance(this.activity).getText(this.activity,
				"47"));
		helpString = Localizer.getInstance(this.activity).getText(
				this.activity, "47");
		labelComments.add(helpString);
		if (AppSettings2.getInstance(this.activity).isBlutdruckSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		labels.add(Localizer.getInstance(this.activity).getText(this.activity,
				"246"));
		helpString = Localizer.getInstance(this.activity).getText(
				this.activity, "246");
		labelComments.add(helpString);
		if (AppSettings2.getInstance(this.activity).isSportSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		labels.add(Localizer.getInstance(this.activity).getText(this.activity,
				"111"));
		helpString = Localizer.getInstance(this.activity).getText(
				this.activity, "111");
		labelComments.add(helpString);
		if (AppSettings2.getInstance(this.activity).isGewichtSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		labels.add(Localizer.getInstance(this.activity).getText(this.activity,
				"48"));
		helpString = Localizer.getInstance(this.activity).getText(
				this.activity, "48");
		labelComments.add(helpString);
		if (AppSettings2.getInstance(this.activity).isBemerkungSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		// The ninth entry uses a fixed label instead of a Localizer text.
		labels.add("Foto");
		labelComments.add("Foto");
		if (AppSettings2.getInstance(this.activity).isAttachmentSichtbar()) {
			checkboxes.add(true);
		} else {
			checkboxes.add(false);
		}

		// Section 0 gets its header, then its labels, checkbox states and descriptions, each nine
		// long.
		this.optionList.addHeader(Localizer.getInstance(this.activity).getText(
				this.activity, "5424"));
		this.optionList.addGroup(labels);
		this.optionList.addSelectionGroup(checkboxes);
		this.optionList.addDescriptions(labelComments);

		// Devices are listed in repository order. onSave reads section 1 in the same order, so
		// both sides must iterate the same getRecords() result.
		Vector<SensorInfo> devices = ColumnRepository
				.getInstance(this.activity).getRecords();
		// The device section and its header are built only for a non-empty repository. That second
		// header is what makes getHeaderCount exceed 1 in onHide.
		if (devices.size() > 0) {
			labels = new Vector<String>();
			checkboxes = new Vector<Boolean>();
			labelComments = new Vector<String>();

			for (SensorInfo device : devices) {
				// Each device shows its unit as both label and description, and is checked when
				// isVisibleDevice accepts its id.
				labels.add(device.getUnit());
				labelComments.add(device.getUnit());
				checkboxes.add(AppSettings2.getInstance(this.activity)
						.isVisibleDevice(device.getId()));
			}

			this.optionList.addHeader(Localizer.getInstance(this.activity).getText(
					this.activity, "5078"));
			this.optionList.addGroup(labels);
			this.optionList.addSelectionGroup(checkboxes);
			this.optionList.addDescriptions(labelComments);
		}

		this.addView(this.optionList);
	}

	@Override
	public void onHide() {
		// Save only maybe changed value
		boolean update = false;
		// counter is the position in group 0. Every flag block increments it exactly once,
		// whichever branch runs, so position k always matches the kth entry built.
		int counter = 0;

		Vector<Boolean> values = this.optionList.getGroupSelection(0);
		if (AppSettings2
				.getInstance(this.activity).isEreignisSichtbar()) {
			// Example: the stored flag is true and checkbox 0 is cleared, so
			// setEreignisSichtbar(false) runs, update becomes true and counter moves to 1. A
			// matching checkbox writes nothing.
			if (!values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setEreignisSichtbar(
						false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setEreignisSichtbar(
						true);
				update = true;
			}
		}
		if (AppSettings2.getInstance(this.activity).isBeKheSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2
						.getInstance(this.activity)
						.setBeKheSichtbar(false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2
						.getInstance(this.activity)
						.setBeKheSichtbar(true);
				update = true;
			}
		}
		if (AppSettings2.getInstance(this.activity).isBolusSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2
						.getInstance(this.activity)
						.setBolusSichtbar(false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2
						.getInstance(this.activity)
						.setBolusSichtbar(true);
				update = true;
			}
		}
		if (AppSettings2.getInstance(this.activity).isBasalSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2
						.getInstance(this.activity)
						.setBasalSichtbar(false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2
						.getInstance(this.activity)
						.setBasalSichtbar(true);
				update = true;
			}
		}
		if (AppSettings2
				.getInstance(this.activity).isBlutdruckSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setBlutdruckSichtbar(
						false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setBlutdruckSichtbar(
						true);
				update = true;
			}
		}
		if (AppSettings2.getInstance(this.activity).isSportSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setSportSichtbar(false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setSportSichtbar(true);
				update = true;
			}
		}
		if (AppSettings2.getInstance(this.activity).isGewichtSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setGewichtSichtbar(false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setGewichtSichtbar(true);
				update = true;
			}
		}
		if (AppSettings2
				.getInstance(this.activity).isBemerkungSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setBemerkungSichtbar(false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setBemerkungSichtbar(true);
				update = true;
			}
		}
		if (AppSettings2
				.getInstance(this.activity).isAttachmentSichtbar()) {
			if (!values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setAttachmentSichtbar(false);
				update = true;
			}
		} else {
			if (values.elementAt(counter++)) {
				AppSettings2.getInstance(this.activity).setAttachmentSichtbar(true);
				update = true;
			}
		}

		// A second header exists only when buildOptions added the device section, so group 1 is
		// read only then, with counter reset to walk it from 0.
		if (this.optionList.getHeaderCount() > 1) {
			counter = 0;
			values = this.optionList.getGroupSelection(1);

			Vector<SensorInfo> devices = ColumnRepository
					.getInstance(this.activity).getRecords();
			// Device k is paired with checkbox k by iterating the repository again.
			for (SensorInfo device : devices) {
				// Same compare-then-write pattern as above: the device id is added or removed only
				// when the checkbox and the stored state differ.
				if (AppSettings2.getInstance(this.activity)
						.isVisibleDevice(device.getId())) {
					if (!values.elementAt(counter++)) {
						AppSettings2.getInstance(this.activity)
								.removeVisibleDevice(device.getId());
						update = true;
					}
				} else {
					if (values.elementAt(counter++)) {
						AppSettings2.getInstance(this.activity).addVisibleDevice(
								device.getId());
						update = true;
					}
				}

				if (AppSettings2.getInstance(this.activity).isVisibleDevice(
						device.getId())) {
					values.add(false);
				}
			}
		}

		// Any single change raises all five reload flags; with no change, nothing is flagged.
		if (update) {
			AppSettings.getInstance().setDiaryReload(true);
			AppSettings.getInstance().setChartsReload(true);
			AppSettings.getInstance().setStatisticsReload(true);
			AppSettings.getInstance().setOverviewReload(true);
			AppSettings.getInstance().setLogbookReload(true);
		}
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout is recomputed on every pass, so a list rebuilt in onShow or onRefresh is placed
		// even when the bounds stay the same.
		{
			// Example: a height of 1200 with a banner and rowHeight 100 gives the list 0..1100 and
			// the banner 1100..1200.
			if (this.contentView != null) {
				this.optionList.layout(0, 0, (r - l),
						(b - t) - LayoutSizes.rowHeight);
				((AdBannerView) this.contentView).layoutAd(0, (b - t)
						- LayoutSizes.rowHeight, (r - l), (b - t));
			} else {
				this.optionList.layout(0, 0, (r - l), (b - t));
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (this.contentView != null) {
			// The list loses one rowHeight when a banner is present, matching the split used in
			// onLayout; the banner is measured at exactly rowHeight.
			this.optionList.measure(width, height - LayoutSizes.rowHeight);
			((AdBannerView) this.contentView).measureAd(width, LayoutSizes.rowHeight);
		} else {
			this.optionList.measure(width, height);
		}

		this.setMeasuredDimension(width, height);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navBar;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(this.activity).getText(this.activity,
				"525");
	}

	@Override
	public void onRefresh() {
		// Rebuilds from the stored settings rather than re-attaching the list, so checkbox changes
		// not yet saved by onHide are lost.
		this.buildOptions();
	}
}
