/*
 * Shows one registered Bluetooth LE device, looked up by id: a connect button, an avoid-clones
 * check cell only for devices using the default protocol, and a list of the serial numbers stored
 * for the device type. Tapping a serial asks for confirmation, and a positive answer removes it
 * from AppSettings2 and rebuilds the list through reloadList. Once a list has been built the view
 * is registered on AppSettings, and its refresh() call posts a DeviceListRefresher to the UI
 * thread to rebuild the list. onMeasure and onLayout stack the rows from the top and give the list
 * the remaining height.
 */
package com.fennenex.app.gui.devices.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.BleDeviceScanner;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.items.LabelItem;
import com.fennenex.lib.items.TextItem;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.text.Localizer;

import com.fennenex.lib.BleUtils;

public class BluetoothDeviceView extends NavigationScreen implements
		View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener,
		Refreshable {
	
	/**
	 * The vertical spacing.
	 */
	private final static int spacing = (int) (BleUtils.getDisplayMetrics().density * 10.0F);
	
	/**
	 * A connect button.
	 */
	private TextCell button;
	
	/**
	 * The navigation item for this view.
	 */
	private NavItemConfig menu;	
	
	/**
	 * The serial numbers.
	 */
	private ResultListView deviceList;
	
	/**
	 * The adapter of the serial number list.
	 */
	private ItemAdapter adapter;	
	
	/**
	 * The name of the selected item.
	 */
	private String selectedName;
	
	/**
	 * The avoid clones flag.
	 */
	private CheckCell toggle = null;

	/**
	 * The device we connect to.
	 */	
	private BleDevice device;
	
	/**
	 * Whether this view is registered as a settings listener.
	 */
	private boolean listening = false;
	
	/**
	 * The parent activity.
	 */	
	private NavigationBarActivity activity;	
	
	/**
	 * Creates an instance.
	 * 
	 * @param activity
	 *            the parent activity
	 * @param id
	 *            the device id
	 */	
	public BluetoothDeviceView(NavigationBarActivity activity, int id) {
		super(activity);
		
		new Handler(Looper.getMainLooper());
		
		// The cast needs the registered device for id to be a BleDevice; device is used without a
		// null check here and in every handler.
		device = (BleDevice) DeviceRegistry.findDevice(id);
		this.activity = activity;
		
		menu = new NavItemConfig();
		menu.setEnabled(false);
		
		// In blind mode the navigation item is shown and its right-button clicks come to onClick,
		// which finishes the activity.
		if(AppSettings2.getInstance(activity).isBlindMode()) {
			menu.setVisible(true);
			menu.setRightClickListener(this);
			menu.setLabelResId(1);
			menu.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
		}
		else menu.setVisible(false);
		
		button = new TextCell(activity, Button.class.getName());
		button.setOnClickListener(this);
		
		// Only default-protocol devices get the check cell; otherwise toggle stays null, and
		// onLayout and onMeasure skip its row.
		if(device.usesDefaultProtocol()) {
			button.setIconType(1);
			
			toggle = new CheckCell(activity);
			toggle.setIconType(3);
			toggle.setSelected(AppSettings2.getInstance(activity).isAvoidClonesForDevice(
				device.getType()));
			toggle.setOnClickListener(this);	
		} else {
			button.setIconType(4);
		}
	
		
		button.setText(Localizer.getInstance(activity).getText(activity, "5008"));
		
		if(device.usesDefaultProtocol()) {
			String txt = Localizer.getInstance(activity).getText(activity, "5301");
			toggle.label.setText(txt);
			TextView label = toggle.label;
			UnitFormatter.fitTextToWidth(label, label.getWidth());
		}
		
		addView(button);
		if(device.usesDefaultProtocol()) addView(toggle);
		reloadList();
	}	
	
	@Override
	public void onClick(View view) {
		boolean bluetooth = BluetoothAdapter.getDefaultAdapter() != null;
		
		// When the device has no Bluetooth adapter, every click, including the toggle and the
		// navigation button, only shows an alert.
		if (bluetooth == false) {
			AlertManager.showSimpleAlert("",
					Localizer.getInstance(activity).getText(activity, "953"));
			return;
		}		
		
		if (view == button) {
			BleDeviceScanner.connect(activity, this, device.getType(), false);
		} else if (view == toggle) {
			// Flips the cell, then stores whatever isChecked() reports afterwards as this device
			// type's avoid-clones setting.
			toggle.setSelected(!toggle.isChecked());
			AppSettings2.getInstance(activity).setAvoidClonesForDevice(device.getType(),
					toggle.isChecked());
		} else if(view == activity.getContentView().getRightButton()) {
			activity.finish();	
		}
	}	

	/*
	 * Reloads the list of paired devices.
	 */
	final void reloadList() {
		// The old list is removed before the settings are read, so a type with no serials ends
		// with no list shown.
		if(deviceList != null) {
			removeView(deviceList);
		}
		
		String[] serials = AppSettings2.getInstance(activity).
			getSerialNumbersForType(device.getType());

		if(serials.length == 0) {
			return;
		}

		deviceList = new ResultListView(activity);
		adapter = new ItemAdapter(activity);
		
		deviceList.setOnItemClickListener(this);
		
		LabelItem row = new LabelItem();
		row.setLabel(Localizer.getInstance(activity).getText(activity, "5192"));		
		adapter.addHeader(row);
		
		for (int i = 0; i < serials.length; i++) {
			TextItem text = new TextItem();
			text.setText(serials[i]);		
			adapter.addItem(text, 0);		
		}
		
		// Registers this view as a listener on the first reload that finds serials, so the same
		// view is added only once.
		if (!listening) {
			AppSettings.getInstance().addListener(this);
			listening = true;
		}
		deviceList.setAdapter(adapter);
		addView(deviceList);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON1 is the positive button: it removes the serial that onItemClick kept in
		// selectedName and rebuilds the list.
		if (which == DialogInterface.BUTTON1) {
			AppSettings2.getInstance(activity).removeDevice(device.getType(), 
				selectedName);
			reloadList();
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		TextCell text = (TextCell) view;			
		
		// The row's text is the serial number; it is kept for the dialog answer, which arrives in
		// onClick(DialogInterface, int).
		selectedName = text.getText();
		
		AlertManager.queueConfirmAlert(selectedName, 
				Localizer.getInstance(activity).formatOne(activity, "533", ""), this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {	
		
		// Rows stack from the top: with density 2.0 spacing is 20 px, so for a titleHeight of 50
		// the button spans 20 to 70, the toggle 70 to 120 and the list starts at 140; without a
		// toggle y stays 20 and the list starts at 90.
		button.layout(0, spacing, right, spacing + ButtonSizes.titleHeight);
		
		int y = spacing;
		
		if (toggle != null) {
			y = spacing + ButtonSizes.titleHeight;
			toggle.layout(0, y,
				right, y + ButtonSizes.titleHeight);
		}
		
		if (deviceList != null) {
			deviceList.layout(left, y + ButtonSizes.titleHeight + spacing,
				right, bottom - spacing);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		button.measure(width, ButtonSizes.titleHeight);
		
		if (toggle != null) {
			toggle.measure(width, ButtonSizes.titleHeight);
		}
		
		// The list height always reserves three spacings and two title rows, even without a
		// toggle: height 800, spacing 20 and titleHeight 50 give 640.
		if (deviceList != null) {
			deviceList
					.measure(width,
							height - spacing * 3 - ButtonSizes.titleHeight * 2);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return menu;
	}	
	
	@Override
	public void refresh() {
		// runOnUiThread makes the rebuild touch views on the UI thread, whichever thread calls
		// refresh.
		activity.runOnUiThread(new DeviceListRefresher(this));
	}	
	
	public void onRefreshStarted() {
	}	
	
	@Override
	public String getTitle() {
		return device.getName();
	}

	@Override
	public void onRefresh() {
		/*
		 * Re-adds the button on top of the other views.
		 */
		removeView(button);
		addView(button);
		// When serials exist, reloadList appends the list after the re-added button, so the child
		// order becomes toggle, button, list.
		reloadList();
	}

	public void onRefreshFinished() {
	}
}
