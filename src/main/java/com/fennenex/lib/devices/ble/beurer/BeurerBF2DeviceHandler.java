/*
 * Runs one sync session with a BLE device. connect() opens the link, and onComplete() checks the
 * device's address against stored addresses. For a match it calls requestMeasurement() at once;
 * otherwise it queues a prompt that onClick() answers. requestMeasurement() hands the GATT to the
 * device's service callback with this handler as listener, and onData() then parses and stores the
 * readings under the database mutex. handleResult() saves the address and configuration and
 * reports the outcome. The static forwarder is re-registered with the callback that should receive
 * GATT events before each hand-off and each disconnect, so connect() and setActivity() must run
 * before any callback.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.devices.DeviceEntryView;
import com.fennenex.app.gui.devices.SelectionView;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.BleDeviceScanner;
import com.fennenex.lib.devices.ble.GattCallbackForwarder;
import com.fennenex.lib.listeners.ListDataListener;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.listeners.StatusListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

public class BeurerBF2DeviceHandler implements DialogInterface.OnClickListener, StatusListener, BleConnectionListener, ListDataListener {

	private Refreshable view;
	/**
	 * Counts failed attempts in onMessage. onComplete sets it to maxAttempts, so a repeated
	 * completion returns early and only the first one drives the sync.
	 */
	private int attemptIndex = 0;
	/**
	 * Set by connect(): 2 in try mode, which allows one rescan after a failure, otherwise 1.
	 */
	private int maxAttempts = 0;
	/**
	 * When true, a retry scan is started with profile id -1 instead of the device type.
	 */
	private boolean singleUser;
	private BluetoothDevice device = null;
	private com.fennenex.lib.devices.ble.BleConnection bleConnection;
	private BleDevice bleDevice;
	/**
	 * Package-visible. connect() resets it to null, and onError posts its dismissal only when it
	 * is non-null.
	 */
	ProgressDialog progressDialog;
	Activity activity;

	/**
	 * Static, so all instances share one forwarder, and connect() replaces it with a new one. The
	 * callbacks dereference it without a null check, so none may run before the first connect().
	 */
	private static GattCallbackForwarder sharedBleRequests;
	
	/**
	 * Closes the link before doing any work. Parsing, storing and handleResult then run while the
	 * database mutex is held, and the finally block releases it even when one of them throws. Any
	 * exception is routed to showError, which releases the bluetooth mutex, so both paths free it.
	 */
	@Override
	public void onData(byte[] data, SyncRequest request) {
		activity.runOnUiThread(new DismissAndClearRunnable(this));
		// Re-registers the connection with the forwarder before disconnecting, the same step every
		// disconnect in this class takes.
		sharedBleRequests.registerCallback(bleConnection);
		bleConnection.disconnect();
		try {
			SyncMutex.getDatabaseMutex().acquire(); 
			DeviceHandler deviceHandler = bleDevice;  
			// parse turns the bytes into records for this request; build takes that result and
			// returns the CountingTracker whose getTotal() picks the branch in handleResult.
			CountingTracker result = deviceHandler.build(deviceHandler.parse(data, request, activity), request, activity);
			handleResult(result, request);			         			
		} catch (final Exception e) {
			AppStorage storage = AppStorage.getInstance();
			String logMessage = "Error: " + e + "; " + e.getMessage();
			storage.getClass();
			showError(e.getMessage());
		} finally {
			SyncMutex.getDatabaseMutex().release();
		}
	}

	public BeurerBF2DeviceHandler(BleDevice bleDevice) {
		this.bleDevice = bleDevice;
	}

	/**
	 * Fills the shared settings request before the hand-off. It is called from onComplete for a
	 * known address, from onClick after the user accepts, and again from onRecord once entered
	 * values are copied in. The last-read time for the address (the request message) travels in
	 * the icon id, and the weight-unit flag goes into the visible flag.
	 */
	private void requestMeasurement() {
		SyncRequest request = bleDevice.getSettings();
		request.setCancellable(false);
		request.setSortable(AppSettings2.getInstance(activity).isAvoidClonesForDevice(bleDevice.getType()));
		request.setIconId(AppSettings2.getInstance(activity).getLastReadTimestamp(request.getMessage()));
		request.setVisible(ProfileSettings.getInstance(activity).isWeightInKg());
		String config = AppSettings2.getInstance(activity).getDeviceConfiguration(bleDevice.getType(), request.getMessage());
		// A stored configuration for this device type and address replaces the device's current
		// one and sets the low threshold to 1. Without one, the threshold keeps its current value.
		if (config != null) {
			bleDevice.setConfiguration(config);
			bleDevice.getSettings().setLowThreshold(1);
		}
		ServiceCallback request2 = bleDevice.getServiceCallback();
		// The service callback, not the connection, is registered with the forwarder before
		// onGattReady starts it.
		sharedBleRequests.registerCallback(request2);
		request2.onGattReady(bleConnection.getGatt(), request, this);
	}

	/**
	 * A request with both low threshold and min range at -1 is treated as unset, so the entry
	 * screen (view 41) opens with this handler as sender. Otherwise the five values are copied
	 * into the device settings and the measurement is requested again with the loading indicator
	 * shown.
	 */
	@Override
	public void onRecord(SyncRequest request) {
		if (request.getLowThreshold() == -1 && request.getMinRange() == -1) {
			DeviceEntryView.sender = this;
			Intent intent = new Intent(activity, NavigationBarActivity.class);
			intent.putExtra("ViewToShow", 41);
			intent.putExtra("DeviceId", bleDevice.getType());
			activity.startActivityForResult(intent, 0);
		} else {
			LoadingDialog.setLoading(true, "BeurerBF2GuiDeviceHandler");
			bleDevice.getSettings().setLowThreshold(request.getLowThreshold());
			bleDevice.getSettings().setHighThreshold(request.getHighThreshold());
			bleDevice.getSettings().setEnabled(request.isEnabled());
			bleDevice.getSettings().setSubtitle(request.getSubtitle());
			bleDevice.getSettings().setMinRange(request.getMinRange());
			requestMeasurement();
		}
	}

	/**
	 * Closes the link and ends the sync through showError. The dialog dismissal is posted to the
	 * UI thread only when a progress dialog exists.
	 */
	@Override
	public void onError(String message) {
		if (progressDialog != null) {
			activity.runOnUiThread(new DismissAfterErrorRunnable(this));
		}
		sharedBleRequests.registerCallback(bleConnection);
		bleConnection.disconnect();
		showError(message);
	}
	
	/**
	 * Ends a failed sync: it releases the bluetooth mutex, hides loading, shows the message and
	 * marks logbook, statistics, charts and reports stale. These are the same flags handleResult
	 * sets after an import.
	 */
	private void showError(String message) {
		SyncMutex.getBluetoothMutex().release();
		LoadingDialog.setLoading(false, "BeurerBF2GuiDeviceHandler");
		AlertManager.showSimpleAlert("Error", message);
		AppStorage.getInstance().getClass();
		AppSettings.getInstance().setLogbookChanged(true);
		AppSettings.getInstance().setLogbookCached(false);
		AppSettings.getInstance().setStatisticsChanged(true);
		AppSettings.getInstance().setChartsChanged(true);
		AppSettings.getInstance().setReportsChanged(true);
		AppSettings.getInstance().setStatisticsCached(false);
		AppSettings.getInstance().setChartsCached(false);		
	}

	@Override
	public void onEnd() {		
		LoadingDialog.setLoading(false, "BeurerBF2GuiDeviceHandler");
		activity.runOnUiThread(new ReshowProgressRunnable(this));
	}

	/**
	 * Resets per-session state before connecting. This covers the attempt counter, the retry
	 * limit, the progress dialog and the device, and a new forwarder is created with the
	 * connection registered on it first.
	 */
	@Override
	public void connect(Context context, BluetoothDevice device, Refreshable view, boolean tryMode, boolean singleUser) {
		this.singleUser = singleUser;
		this.view = view;
		attemptIndex = 0;
		// Example: with tryMode the first failure in onMessage gives attemptIndex 1 < 2 and
		// rescans, and the second gives 2 and ends with an error.
		maxAttempts = tryMode ? 2 : 1;
		progressDialog = null;
		this.device = device;
		bleDevice.initSettings(); 
		bleConnection = bleDevice.getConnection();
		sharedBleRequests = new GattCallbackForwarder();
		sharedBleRequests.registerCallback(bleConnection); 
		this.bleConnection.connect(context, device, sharedBleRequests, this);
	}

	/**
	 * Handles a connection failure by closing the link and counting the attempt. Once onComplete
	 * has set attemptIndex to maxAttempts, any later failure makes it larger and goes straight to
	 * the error branch, which releases the bluetooth mutex.
	 */
	@Override
	public void onMessage(String message) {
		sharedBleRequests.registerCallback(bleConnection);
		bleConnection.disconnect();
		attemptIndex++;
		if (attemptIndex < maxAttempts) {
			Activity listener = activity;
			int profileId = this.singleUser ? -1 : bleDevice.getType();
			BleDeviceScanner.startScan(listener, profileId);
		} else {
			SyncMutex.getBluetoothMutex().release();
			LoadingDialog.setLoading(false, "BeurerBF2GuiDeviceHandler"); 
			AlertManager.showSimpleAlert("Error", message);		
		}
	}

	/**
	 * An empty name array opens the entry screen (view 41) as onRecord does. Otherwise the
	 * selection screen (view 40) lists the names, with this handler receiving the choice.
	 */
	@Override
	public void onList(String[] names) {
		LoadingDialog.setLoading(false, "BeurerBF2GuiDeviceHandler");
		if (names.length == 0) {
			DeviceEntryView.sender = this;
			Intent intent = new Intent(activity, NavigationBarActivity.class);
			intent.putExtra("ViewToShow", 41);
			intent.putExtra("DeviceId", bleDevice.getType());
			activity.startActivityForResult(intent, 0);
		} else {
			SelectionView.resultHandler = this;
			Intent intent = new Intent(activity, NavigationBarActivity.class);
			intent.putExtra("ViewToShow", 40);
			intent.putExtra("ProfileNames", names);
			intent.putExtra("ShowConsentCode", false);  
			activity.startActivityForResult(intent, 0);
		}
	}

	/**
	 * Ends a finished read by releasing the bluetooth mutex and hiding loading. A positive total
	 * marks cached views stale, stores the read time under the address and stores a device alert.
	 * A total of 0 instead shows text "5312" with the previous read time. In both cases the
	 * address and current configuration are saved and the view is refreshed.
	 */
	public void handleResult(CountingTracker result, SyncRequest request) {
		SyncMutex.getBluetoothMutex().release();
		LoadingDialog.setLoading(false, "BeurerBF2GuiDeviceHandler");
		String message;
		if (result.getTotal() > 0) {
			AppSettings.getInstance().setLogbookChanged(true);
			AppSettings.getInstance().setLogbookCached(false);
			AppSettings.getInstance().setStatisticsChanged(true);
			AppSettings.getInstance().setChartsChanged(true);
			AppSettings.getInstance().setReportsChanged(true);
			AppSettings.getInstance().setStatisticsCached(false);
			AppSettings.getInstance().setChartsCached(false);
			AppSettings2.getInstance(activity).setLastReadTimestamp(request.getMessage(), 
					AppHelpers.epochSeconds(result.getLevel(), result.getCallback().getTime()));
			int cardinal = result.getLevel();
			// isWeightInKg() true gives "kg"; false gives "lbs".
			String unit1 = !ProfileSettings.getInstance(activity).isWeightInKg() ? "lbs" : "kg";
			String unit2 = "Ok";
			AlertManager.storeDeviceAlert(bleDevice.getName(),
					bleDevice.getSettings().getMessage(), AppHelpers.dateText(cardinal, activity),
					result.getCallback().getLight().getValue(), unit1, unit2, bleDevice.getIcon(activity));
		} else {
			long timestamp = AppSettings2.getInstance(activity).getLastReadTimestamp(request.getMessage());
			String date = AppHelpers.timestampText(timestamp, activity);
			message = Localizer.getInstance(activity).formatOne(activity, "5312", date);
			AlertManager.showSimpleAlert("", message);
		}
		AppSettings2.getInstance(activity).addBtAddress(bleDevice.getType(),
				bleDevice.getSettings().getMessage(), device.getAddress());
		AppSettings2.getInstance(activity).setDeviceConfiguration(bleDevice.getType(),
				bleDevice.getSettings().getMessage(), bleDevice.getConfiguration()); 
		view.refresh();
	}

	/**
	 * Must be set before the callbacks run; they use the activity for the UI thread, screens and
	 * settings.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Answers the queued prompt for an unknown address. The positive button shows loading and
	 * starts the measurement. Any other button releases the bluetooth mutex and closes the link,
	 * ending the sync without data.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			LoadingDialog.setLoading(true, "BeurerBF2GuiDeviceHandler");
			requestMeasurement();
		} else {
			SyncMutex.getBluetoothMutex().release();

			sharedBleRequests.registerCallback(bleConnection);  
			bleConnection.disconnect();
		}
	}

	/**
	 * The guard and the assignment below make this run once per session. The trimmed address
	 * becomes the request message, the key for the stored timestamp, configuration and address.
	 */
	@Override
	public void onComplete() {
		if (attemptIndex == maxAttempts) {
			return;
		}
		attemptIndex = maxAttempts;
		bleDevice.getServiceCallback().onFinish();
		String address = device.getAddress();		
		bleDevice.getSettings().setMessage(address.trim());
		String[] addresses = 
				AppSettings2.getInstance(activity).findBtAddresses(device.getAddress());
		boolean found = false;
		// Compares the stored addresses returned for this address with the request message; a
		// match skips the prompt.
		for (String currentDevice : addresses) {
			if (currentDevice.equals(bleDevice.getSettings().getMessage())) {
				found = true;
				break;
			}
		}
		// Unknown address: loading is hidden and a prompt naming the device is queued with this
		// handler as click listener, so onClick continues the flow.
		if (!found) {
			LoadingDialog.setLoading(false, "BeurerBF2GuiDeviceHandler");
			AlertManager.queueMessage(bleDevice.getType(),
					bleDevice.getSettings().getMessage(),
					Localizer.getInstance(activity).formatOne(activity, "692", 
							bleDevice.getName()), this);
		} else {
			requestMeasurement();
		}
	}
}
