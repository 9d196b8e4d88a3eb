/*
 * Shows the stored settings for one device type, looked up in the device registry. The page has
 * two toggles and a list of the serial numbers saved for that type. Each toggle change is written
 * to AppSettings2 under the device type; the enabled toggle also switches NFC foreground dispatch
 * on or off at once. A long press on a serial opens a confirm alert, and the positive answer
 * removes that serial and rebuilds the list. The layout stacks the toggles under a margin, puts
 * the list below them and, when an ad is shown, keeps a banner row at the bottom.
 */
package com.fennenex.app.gui.devices;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.items.LabelItem;
import com.fennenex.lib.items.TextItem;
import com.fennenex.lib.nfc.NfcManager;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.device.DeviceRegistry;

public class ItemListPage extends NavigationScreen implements View.OnClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

	/**
	 * Ten density-independent pixels in physical pixels, computed once per class load; for
	 * example, density 2.0 gives 20 px.
	 */
	private static final int margin = (int)(BleUtils.getDisplayMetrics().density * 10.0f);
	private ResultListView list;
	private ItemAdapter adapter;
	private CheckCell enabledToggle;
	private CheckCell notifyToggle;
	private BannerAd adBanner;
	/**
	 * Holds the serial from the latest long press, so the dialog callback knows which entry to
	 * delete.
	 */
	private String selectedItem = "";
	private NavigationBarActivity activity;
	private NavItemConfig navMenu;
	private DeviceHandler entry;

	public ItemListPage(NavigationBarActivity a, int deviceType) {
		super(a);
		// Every later settings call is keyed by entry.getType(), so the whole page depends on this
		// lookup resolving deviceType.
		this.entry = DeviceRegistry.findDevice(deviceType);
		this.activity = a;
		navMenu = new NavItemConfig();
		navMenu.setEnabled(false);
		
		// In blind mode the navigation bar shows a right button, and its clicks reach
		// onClick(View), which finishes the activity.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navMenu.setVisible(true);
			navMenu.setRightClickListener(this);
			navMenu.setLabelResId(1);
			navMenu.setDescription(Localizer.getInstance(activity).getText(this.activity, "174"));
		} else {
			navMenu.setVisible(false);
		}
		
		enabledToggle = new CheckCell(a);
		
		enabledToggle.setIconType(1);

		notifyToggle = new CheckCell(a);
		notifyToggle.setIconType(3);
		
		enabledToggle.label.setText(Localizer.getInstance(activity).getText(activity, "431"));
		UnitFormatter.fitTextToWidth(enabledToggle.label, enabledToggle.label.getWidth());
		enabledToggle.setDescription(Localizer.getInstance(activity).getText(activity, "431"));
		notifyToggle.label.setText(Localizer.getInstance(activity).getText(activity, "5301"));
		UnitFormatter.fitTextToWidth(notifyToggle.label, notifyToggle.label.getWidth());
		
		addView(enabledToggle);
		addView(notifyToggle);
		
		// init menu items
		enabledToggle.setSelected(AppSettings2.getInstance(activity).isNfcEnabled(entry.getType()));
		notifyToggle.setSelected(AppSettings2.getInstance(activity).isAvoidClonesForDevice(entry.getType()));
		
		enabledToggle.setOnClickListener(this);
		notifyToggle.setOnClickListener(this);
		
		// load list of serial numbers
		reloadList();
	}

	/**
	 * Builds a new list view and adapter on each call and drops the previous list view from the
	 * page. When no serials are stored, it returns after that removal, so no list or header is
	 * shown.
	 */
	private void reloadList() {
		if (list != null) {
			removeView(list);
		}
		
		String[] serials = AppSettings2.getInstance(activity).getSerialNumbersForType(entry.getType());
		if (serials.length == 0) return;
		list = new ResultListView(activity);
		adapter = new ItemAdapter(activity);
		list.setOnItemLongClickListener(this);
		
		// A single header label sits above the serial rows.
		LabelItem helpItem = new LabelItem();
		helpItem.setLabel(Localizer.getInstance(activity).getText(activity, "5192"));
		adapter.addHeader(helpItem);
		
		for (int i = 0; i < serials.length; i++) {
			TextItem item = new TextItem();
			item.setText(serials[i]);
			// Each serial becomes one text row in section 0, in the order the settings return
			// them.
			adapter.addItem(item, 0);
		}
		
		AppSettings.getInstance().registerView(this);
		list.setAdapter(adapter);
		
		addView(list);
	}

	@Override
	public void onShow() {
		// App modes 3 and 4 get no ad: the banner is loaded with false and its view removed. Every
		// other mode loads it with true and adds its view.
		if (AppSettings2.getInstance(activity).getAppMode() != 4 
				&& AppSettings2.getInstance(activity).getAppMode() != 3) {
			adBanner = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) adBanner).getView());
		} else {
			adBanner = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, false);
			if (adBanner != null) {
				removeView(((AdBannerView) adBanner).getView());
				adBanner = null;
			}
		}
	}
	
	@Override
	public void onHide() {}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button deletes; any other button leaves the stored serials and the
		// list as they are.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			AppSettings2.getInstance(activity).removeDeviceSerialNumber(entry.getType(), selectedItem);
			reloadList();
		}
	}

	@Override
	public void onClick(View v) {
		// The current checked state decides the direction, and the stored flag and the NFC
		// foreground dispatch are changed together so they stay in step.
		if (v == enabledToggle) {
			if (enabledToggle.isChecked()) {
				enabledToggle.setSelected(false);
				AppSettings2.getInstance(activity).setNfcEnabled(entry.getType(), false);
				NfcManager.disableForeground(activity);
			}
			else {
				enabledToggle.setSelected(true);
				AppSettings2.getInstance(activity).setNfcEnabled(entry.getType(), true);
				NfcManager.enableForeground(activity);
			}
		} else if (v == notifyToggle) {
			// The stored value is read back from the cell after setSelected, so these two lines
			// must keep this order.
			notifyToggle.setSelected(!notifyToggle.isChecked());
			AppSettings2.getInstance(activity).setAvoidClonesForDevice(entry.getType(), notifyToggle.isChecked());
		} else if (v == activity.getContentView().getRightButton()) {
			activity.finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		// The long-pressed row view is cast to TextCell to read its serial; returning true
		// consumes the long press.
		selectedItem = ((TextCell) v).getText();
		AlertManager.queueConfirmAlert(selectedItem, Localizer.getInstance(activity).formatOne(activity, "533", ""), this);
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r-l;
		int height = b-t;
		// The toggles are stacked from the margin down. With margin 20 and titleHeight 100 they
		// span 20–120 and 120–220, and the list then starts at 2*20+2*100 = 240.
		enabledToggle.layout(0, margin, r, margin + ButtonSizes.titleHeight);
		notifyToggle.layout(0, margin + ButtonSizes.titleHeight, r, margin + 2 * ButtonSizes.titleHeight);
		
		// With a banner, it takes the bottom rowHeight and the list ends one margin above it;
		// without one, the list runs to one margin above the bottom.
		if (adBanner != null) {
			if (list != null) {
				// adjust list height if ad is displayed
				list.layout(0, margin * 2 + ButtonSizes.titleHeight * 2, r, height - margin - LayoutSizes.rowHeight);
			}
			
			((AdBannerView) adBanner).layoutAd(0, height - LayoutSizes.rowHeight, width, height);
		} else if (list != null) {
			list.layout(0, margin * 2 + ButtonSizes.titleHeight * 2, r, height - margin);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		enabledToggle.measure(width, ButtonSizes.titleHeight);
		notifyToggle.measure(width, ButtonSizes.titleHeight);
		if (adBanner != null) {
			((AdBannerView) adBanner).measureAd(width, LayoutSizes.rowHeight);
			if (list != null) {
				list.measure(width, height - ButtonSizes.titleHeight - margin * 3 - LayoutSizes.rowHeight);
			}
		} else if (list != null) {
			list.measure(width, height - ButtonSizes.titleHeight - margin * 3);
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navMenu;
	}

	@Override
	public String getTitle() {
		// The page title is the name of the registry's device handler.
		return entry.getName();
	}

	@Override
	public void onRefresh() {
		// Removing and re-adding the enabled toggle moves it to the end of the child order before
		// the list is rebuilt.
		removeView(enabledToggle);
		addView(enabledToggle);
		reloadList();
	}
}
