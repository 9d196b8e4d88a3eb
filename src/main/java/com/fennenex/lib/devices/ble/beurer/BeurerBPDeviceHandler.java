/*
 * Runs one sync session with a BLE device, with a user-memory choice for devices whose address is
 * not yet stored. connect() opens the link, and onComplete() looks the address up. A match calls
 * connectToDevice() directly; otherwise a prompt is queued, and its positive answer opens a dialog
 * with two user checkboxes. ProfileConfirmListener stores the choice from that dialog and then
 * calls connectToDevice(), which hands the GATT to the device's connection callback. onData()
 * parses and stores the results under the database mutex, and handleResult() saves the address and
 * configuration and shows a summary.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.AppHelpers;

import com.fennenex.app.R;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.BleDeviceScanner;
import com.fennenex.lib.devices.ble.DefaultDataHandler;
import com.fennenex.lib.devices.ble.GattCallbackForwarder;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.listeners.StatusListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

/**
 * Drives one sync with a Beurer BP device, including a user-memory selection dialog.
 */
public class BeurerBPDeviceHandler implements DialogInterface.OnClickListener, DataListener, StatusListener, BleConnectionListener {

	private Refreshable view;
	private int attemptIndex = 0;
	private int maxAttempts = 0;
	private boolean singleUser;
	/**
	 * Public, unlike the other fields. connect() sets it, and onComplete and handleResult read its
	 * address.
	 */
	public BluetoothDevice device = null;
	private com.fennenex.lib.devices.ble.BleConnection bleConnection;
	private BleDevice bleDevice;
	private Activity activity;
	/**
	 * The device's connection callback, kept after connectToDevice() registers it on the
	 * forwarder.
	 */
	private ConnectionCallback request;
	/**
	 * Package-visible so ProfileConfirmListener can pass it back to connectToDevice(). connect()
	 * clears it and onComplete fills it, and handleResult uses it as the key for the saved address
	 * and configuration.
	 */
	String address;

	/**
	 * Static and replaced in the constructor, so a handler created later takes over the forwarder
	 * used by earlier ones.
	 */
	private static GattCallbackForwarder sharedBleRequests;

	/**
	 * Closes the link first, then parses, stores and reports the data while holding the database
	 * mutex, which the finally block releases. Failures go to showError, which releases the
	 * bluetooth mutex.
	 */
	@Override
	public void onData(byte[] data, SyncRequest request) {
		sharedBleRequests.registerCallback(bleConnection);
		bleConnection.disconnect();
		try {
			SyncMutex.getDatabaseMutex().acquire(); 
			DeviceHandler deviceHandler = bleDevice;  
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

	/**
	 * Failure path: it releases the bluetooth mutex, hides loading, shows the message and marks
	 * logbook, statistics, charts and reports stale.
	 */
	public void showError(String message) {
		SyncMutex.getBluetoothMutex().release();
		LoadingDialog.setLoading(false, "BeurerBPGuiDeviceHandler");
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

	/**
	 * Answers the prompt queued for an unknown address. The positive button only builds the
	 * two-user dialog, and connectToDevice() runs later from ProfileConfirmListener. Other buttons
	 * release the bluetooth mutex and close the link.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The escaped-dot regex removes every period from the localized loading text.
			LoadingDialog.setLoadingWithMessage(true, "BeurerBPGuiDeviceHandler", Localizer.getInstance(activity).getText(activity, "958").replaceAll("\\.", ""));
			final SyncRequest newDevice = bleDevice.getSettings();
			LoadingDialog.setLoading(false, "BeurerBPGuiDeviceHandler"); 
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			View dialogLayout = inflater.inflate(R.layout.user_device_memory_dialog, null);
			builder.setView(dialogLayout);
			final Dialog alertDialog = builder.create();
			// Both checkbox labels use key "26" and differ only by the " #1" and " #2" suffixes
			// added below.
			String text0 = Localizer.getInstance(activity).formatOne(activity, "199", "");
			String text1 = Localizer.getInstance(activity).formatOne(activity, "1853", "");
			String text2 = Localizer.getInstance(activity).formatOne(activity, "26", "");
			String text3 = Localizer.getInstance(activity).formatOne(activity, "26", "");
			TextView messageView = ((TextView) (dialogLayout.findViewById(R.id.txtViewMessage)));
			messageView.setText(text1);
			TextView titleView = ((TextView) (dialogLayout.findViewById(R.id.txtViewTitle)));
			titleView.setText(text0);
			final CheckBox oneCheckBox = ((CheckBox) (dialogLayout.findViewById(R.id.checkUserOne)));
			oneCheckBox.setText(text2 + " #1");
			final CheckBox twoCheckBox = ((CheckBox) (dialogLayout.findViewById(R.id.checkUserTwo)));
			twoCheckBox.setText(text3 + " #2");
			Button ok = ((Button) (dialogLayout.findViewById(R.id.btnOk)));
			// Receives the settings request captured above and this handler, so it can store the
			// chosen users and resume the connection.
			ProfileConfirmListener confirmListener = new ProfileConfirmListener(this, oneCheckBox, twoCheckBox, alertDialog, newDevice);
			ok.setOnClickListener(confirmListener);
			alertDialog.show();

		} else {
			SyncMutex.getBluetoothMutex().release();
			sharedBleRequests.registerCallback(bleConnection);
			bleConnection.disconnect();
		}
	}

	/**
	 * The forwarder is built here rather than in connect(), so reconnecting with the same handler
	 * reuses it.
	 */
	@SuppressLint("InlinedApi")
	public BeurerBPDeviceHandler(BleDevice bleDevice) {
		this.bleDevice = bleDevice;
		sharedBleRequests = new GattCallbackForwarder();
	}

	/**
	 * Called from onComplete for a known address and from ProfileConfirmListener after the user
	 * choice. It writes the address into the request message, the key for the last-read time and
	 * the stored configuration. It then registers the connection callback on the forwarder and
	 * starts it with this handler as listener.
	 */
	final void connectToDevice(String address) {
		SyncRequest request = bleDevice.getSettings();
		request.setMessage(address);
		request.setCancellable(false);
		request.setSortable(AppSettings2.getInstance(activity).isAvoidClonesForDevice(bleDevice.getType()));
		request.setIconId(AppSettings2.getInstance(activity).getLastReadTimestamp(request.getMessage()));
		String config = AppSettings2.getInstance(activity).getDeviceConfiguration(bleDevice.getType(), request.getMessage());
		if (config != null) {
			bleDevice.setConfiguration(config);
		}
		this.request = bleDevice.getConnectionCallback();
		sharedBleRequests.registerCallback(this.request); 
		this.request.onConnected(bleConnection.getGatt(), request, this);
	}

	/**
	 * Left empty, so record callbacks have no effect in this flow.
	 */
	@Override
	public void onRecord(SyncRequest request) {
	}

	@Override
	public void onError(String message) {
		sharedBleRequests.registerCallback(bleConnection);
		bleConnection.disconnect();
		showError(message);
	}

	/**
	 * The first call sets attemptIndex to maxAttempts, so later calls return at once and a later
	 * onMessage failure goes straight to its error branch. The address found is kept in the field
	 * for ProfileConfirmListener and handleResult.
	 */
	@Override
	public void onComplete() {
		if (attemptIndex == maxAttempts) {
			return;
		}
		attemptIndex = maxAttempts;
		address = device.getAddress();		
		String[] addresses = AppSettings2.getInstance(activity).findBtAddresses(device.getAddress());
		boolean found = false;
		for (String currentDevice : addresses) {
			if (currentDevice.equals(address)) {
				found = true;
				break;
			}
		}
		if (!found) {
			LoadingDialog.setLoading(false, "BeurerBPGuiDeviceHandler");
			AlertManager.queueMessage(bleDevice.getType(), address,
					Localizer.getInstance(activity)
							.formatOne(activity, "692", bleDevice.getName()), this);
		} else {
			connectToDevice(address);
		}
	}

	/**
	 * Resets attempt state and the address, and resets the packet count before connecting. The
	 * cast requires getConnectionCallback() to return a DefaultDataHandler; any other type throws
	 * ClassCastException.
	 */
	@Override
	public void connect(Context context, BluetoothDevice device, Refreshable view, boolean tryMode, boolean singleUser) {
		this.singleUser = singleUser;
		this.view = view;
		attemptIndex = 0;
		maxAttempts = tryMode ? 2 : 1;
		address = null;
		this.device = device;
		bleDevice.initSettings();
		((DefaultDataHandler) (bleDevice.getConnectionCallback())).resetPacketCount();
		bleConnection = bleDevice.getConnection();
		sharedBleRequests.registerCallback(bleConnection);
		this.bleConnection.connect(context, device, sharedBleRequests, this);
	}

	/**
	 * Closes the link, then counts the failure. Example: in tryMode maxAttempts is 2, so the first
	 * failure gives attemptIndex 1 and rescans, while the second gives 2 and releases the
	 * bluetooth mutex with an error alert. Without tryMode the first failure ends it.
	 */
	@Override
	public void onMessage(String message) {
		sharedBleRequests.registerCallback(bleConnection); 
		bleConnection.disconnect();
		attemptIndex++;
		if (attemptIndex < maxAttempts) {	
			Activity listener = activity;
			// Single-user mode scans with profile id -1 instead of the device type.
			int profileId = this.singleUser ? -1 : bleDevice.getType();
			BleDeviceScanner.startScan(listener, profileId);
		} else {
			SyncMutex.getBluetoothMutex().release();
			LoadingDialog.setLoading(false, "BeurerBPGuiDeviceHandler");
			AlertManager.showSimpleAlert("Error", message);
		}
	}

	/**
	 * Releases the bluetooth mutex and hides loading, then builds one message. A positive total
	 * marks cached views stale, saves the read time and summarises the import. A total of 0
	 * reports the previous read time through key "5312". The address and configuration are saved
	 * under the address field and the view is refreshed before the alert appears.
	 */
	public void handleResult(CountingTracker result, SyncRequest request) {
		SyncMutex.getBluetoothMutex().release();
		LoadingDialog.setLoading(false, "BeurerBPGuiDeviceHandler");
		final String message;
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
			message = AppHelpers.importSummary(result, activity);
		} else {
			long timestamp = AppSettings2.getInstance(activity).getLastReadTimestamp(request.getMessage());
			String date = AppHelpers.timestampText(timestamp, activity);
			message = Localizer.getInstance(activity).formatOne(activity, "5312", date);
		}
		AppSettings2.getInstance(activity).addBtAddress(bleDevice.getType(),
				address, device.getAddress());
		AppSettings2.getInstance(activity).setDeviceConfiguration(bleDevice.getType(),
				address, bleDevice.getConfiguration());
		view.refresh();
		AlertManager.showSimpleAlert("", message);
	}

	/**
	 * Must be set before connect(); the callbacks use the activity for dialogs, strings and
	 * settings.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}
