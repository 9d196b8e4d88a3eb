/*
 * Drives one Bluetooth LE sync from connection to stored readings and user alerts. connect hands
 * the link to the device's BleConnection and a shared GattCallbackForwarder. Later steps register
 * the connection callback, the device callback or the connection again on that forwarder. When a
 * stored address entry equals the settings message, the sync starts at once; otherwise the user is
 * asked through a queued message whose answer arrives in onClick. Received bytes are parsed and
 * built by the BleDevice and reported by handleResult, while failures and exhausted retries end in
 * an error alert.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.BleConnection;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.BleDeviceScanner;
import com.fennenex.lib.devices.ble.GattCallbackForwarder;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.listeners.StatusListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.UUID;

/**
 * Device handler for Bluetooth LE devices.
 *
 */
public class BleDeviceHandler implements BleConnectionListener, DialogInterface.OnClickListener, DataListener, MessageListener, StatusListener {

	private BluetoothDevice device = null;
	private Activity activity = null;
	private BleDevice deviceInfo = null;
	private Refreshable connectConfig = null;
	private ConnectionCallback session = null;
	private DeviceCallback transport = null;
	private BleConnection connection = null;
	/**
	 * Static, so every handler instance shares it; each connect replaces it with a new forwarder,
	 * and later steps register their current GATT target on it.
	 */
	private static GattCallbackForwarder bleCallback = null;
	/**
	 * Counts failed attempts reported through onMessage; onComplete sets it to maxRetries, so a
	 * second onComplete does nothing.
	 */
	private int retryCount = 0;
	private int maxRetries = 0;
	private boolean autoConnect = false;

	@SuppressLint("InlinedApi")
	public BleDeviceHandler(BleDevice deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	@Override
	public void connect(Context context, BluetoothDevice dev, Refreshable current, boolean secondRun, boolean isAutoConnect) {
		this.autoConnect = isAutoConnect;
		this.connectConfig = current;
		this.retryCount = 0;
		// secondRun allows one extra rescan: with maxRetries 2 the first onMessage rescans (count
		// 1 < 2) and the second shows the error; with 1 the first onMessage already shows it.
		this.maxRetries = secondRun ? 2 : 1;
		this.device = dev;
		deviceInfo.initSettings();
		connection = deviceInfo.getConnection();
		bleCallback = new GattCallbackForwarder();
		bleCallback.registerCallback(connection);
		// This handler is passed as the listener for the connection's reports.
		connection.connect(context, dev, bleCallback, this);
	}

	/**
	 * Reads only while the GATT link is still connected; otherwise it just hides the loading
	 * dialog. The request gets the value stored as last-read timestamp and the saved tab index,
	 * both keyed by the settings message. The connection callback is registered on the forwarder
	 * before onConnected is called.
	 */
	private void startConnection() {
		if (connection.getState() != BluetoothGatt.STATE_CONNECTED) {
			LoadingDialog.setLoading(false, "DefaultGuiDeviceHandler");
			return;
		}
		SyncRequest request = deviceInfo.getSettings();
		request.setCancellable(false);
		request.setSortable(AppSettings2.getInstance(activity).isAvoidClonesForDevice(deviceInfo.getType()));
		request.setIconId(AppSettings2.getInstance(activity).getLastReadTimestamp(request.getMessage()));
		
		//Plombe Anfang
		request.setTabIndex(AppSettings2.getInstance(activity).getIntValue(request.getMessage()));
		AppStorage.getInstance();
		Log.d("GL49_LOG", "getIndex: " + request.getTabIndex());
		
		session = deviceInfo.getConnectionCallback();
		bleCallback.registerCallback(session);
		session.onConnected(connection.getGatt(), request, this);
	}
	
	@Override
	public void onComplete() {
		if (retryCount != maxRetries){
			retryCount = maxRetries;
			if (deviceInfo.isSpecialDevice()) {
				transport = deviceInfo.getDeviceCallback();
				bleCallback.registerCallback(transport);
				transport.onDeviceFound(connection.getGatt(), this);
			}
			else {
				deviceInfo.getSettings().setMessage(device.getAddress());
				// Any entry equal to the settings message lets the sync start without asking;
				// handleResult adds entries through addBtAddress after each result.
				String[] addresses = AppSettings2.getInstance(activity).findBtAddresses(device.getAddress());
				for (String address : addresses) {
					if (address.equals(deviceInfo.getSettings().getMessage())) {
						startConnection();
						return;
					}
				}
				LoadingDialog.setLoading(false, "DefaultGuiDeviceHanlder");
				
				//Gl49_workaround
		        if (deviceInfo.getType()==29) {			
					BluetoothGatt gatt = connection.getGatt();
					BluetoothGattCharacteristic charak = gatt.getService(UUID.fromString("00001808-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb"));
					BluetoothGattDescriptor a = charak.getDescriptors().get(0);			
					BluetoothGattDescriptor descriptor = charak.getDescriptor(a.getUuid());
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					gatt.writeDescriptor(descriptor);
		        }
	        	
				// The answer to this queued message comes back through onClick; the first two
				// arguments are the same on both sides of each test, and only the text key (692 or
				// 2005) depends on the name test.
				AlertManager.queueMessage(
						deviceInfo.getName() != "GL49" ? (deviceInfo.getType()) : (deviceInfo.getType()),
						deviceInfo.getName() != "GL49" ? (deviceInfo.getSettings().getMessage()) : (deviceInfo.getSettings().getMessage()),
						deviceInfo.getName() != "GL49" ? (Localizer.getInstance(activity).formatOne(activity, "692", deviceInfo.getName())) : (Localizer.getInstance(activity).formatOne(activity, "2005", deviceInfo.getName())),
						this);
			}
		}
	}

	@TargetApi(18)
	@Override
	public void onWarning(String message) {
		deviceInfo.getSettings().setMessage(message.trim());
		String[] addresses = AppSettings2.getInstance(activity).findBtAddresses(device.getAddress());
		for (String address : addresses) {
			if (address.equals(deviceInfo.getSettings().getMessage())) {
				startConnection();
				return;
			}
		}
		LoadingDialog.setLoading(false, "DefaultGuiDeviceHandler");
		// Types 30, 31 and 32 get the same indication enable that onComplete gives type 29.
		if (deviceInfo.getType() == 31 || deviceInfo.getType() == 30 || deviceInfo.getType() == 32) {
			BluetoothGatt gatt = connection.getGatt();
			BluetoothGattCharacteristic charak = gatt.getService(UUID.fromString("00001808-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb"));
			BluetoothGattDescriptor a = charak.getDescriptors().get(0);			
			BluetoothGattDescriptor descriptor = charak.getDescriptor(a.getUuid());
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
		// Only the text key differs: 692 unless the type is 29, then 2005.
		AlertManager.queueMessage(
		deviceInfo.getType() != 29 ? deviceInfo.getType() : deviceInfo.getType(),
		deviceInfo.getType() != 29 ? deviceInfo.getSettings().getMessage() : deviceInfo.getSettings().getMessage(),
		deviceInfo.getType() != 29 ? Localizer.getInstance(activity).formatOne(activity, "692", deviceInfo.getName()) : Localizer.getInstance(activity).formatOne(activity, "2005", deviceInfo.getName()),
		this);
	}

	@Override
	public void onRecord(SyncRequest request) {
	}
	
	@Override
	public void onData(byte[] buffer, SyncRequest request) {
		// The connection is registered on the forwarder again before it disconnects.
		bleCallback.registerCallback(connection);
		connection.disconnect();
		try {
			// The database mutex covers parse, build and handleResult, and the finally block
			// releases it whether they succeed or throw; any exception becomes an error alert
			// through showError.
			SyncMutex.getDatabaseMutex().acquire();
			handleResult(deviceInfo.build(deviceInfo.parse(buffer, request, activity), request, activity), request);
		} 
		catch (Exception exc) {
			AppStorage.getInstance();
			showError(exc.getMessage());
		} 
		finally {
			SyncMutex.getDatabaseMutex().release();
		}
	}

	/**
	 * Ends a read: it releases the Bluetooth mutex and hides loading. When records were counted,
	 * it sets the settings flags and stores a timestamp built from the result's level and callback
	 * time as the last-read time for the settings message. With none, it reports the previous
	 * last-read time through text 5312.
	 */
	public void handleResult(CountingTracker result, SyncRequest request) {
		SyncMutex.getBluetoothMutex().release();
		LoadingDialog.setLoading(false, "DefaultGuiDeviceHandler");
		String message = null;
		if (result.getTotal() > 0) {
			AppSettings.getInstance().setPendingSync(true);
			AppSettings.getInstance().setAutoUpload(false);
			AppSettings.getInstance().setDataChanged(true);
			AppSettings.getInstance().setChartsOutdated(true);
			AppSettings.getInstance().setWidgetsOutdated(true);
			AppSettings.getInstance().setBackupNeeded(false);
			AppSettings.getInstance().setExportNeeded(false);
			AppSettings2.getInstance(activity).setLastReadTimestamp(
					request.getMessage(),
					AppHelpers.epochSeconds(result.getLevel(), result.getCallback().getTime()));
			message = AppHelpers.importSummary(result, activity);
		}
		else {
			String dateString = AppHelpers.timestampText(AppSettings2.getInstance(activity).getLastReadTimestamp(request.getMessage()), activity);
			message = Localizer.getInstance(activity).formatOne(activity, "5312", dateString);
		}
		
		// Records type, settings message and device address through addBtAddress after every
		// result, whether records were found or not.
		AppSettings2.getInstance(activity).addBtAddress(deviceInfo.getType(), deviceInfo.getSettings().getMessage(), device.getAddress());
		
		//Beurer GL49 Fix
		if (deviceInfo.getName() == "GL49"){
		AppSettings2.getInstance(activity).setIntValue(deviceInfo.getSettings().getMessage(), deviceInfo.getSettings().getTabIndex());
		AppStorage.getInstance();
		Log.d("GL49_LOG", "storeIndex: " + deviceInfo.getSettings().getTabIndex());
		}
		
		
		// Refreshes the Refreshable passed to connect before the summary alert is shown.
		connectConfig.refresh();
		AlertManager.showSimpleAlert("", message);
	}

	@Override
	public void onError(String message) {
		bleCallback.registerCallback(connection);
		connection.disconnect();
		showError(message);
	}

	@Override
	public void onInfo(String message) {
		bleCallback.registerCallback(connection);
		connection.disconnect();
		showError(message);
	}

	@Override
	public void onMessage(String message) {
		bleCallback.registerCallback(connection);
		connection.disconnect();
		retryCount++;
		if (retryCount < maxRetries){
			BleDeviceScanner.startScan(autoConnect ? activity : activity, autoConnect ? -1 : deviceInfo.getType());
		}
		else{
			SyncMutex.getBluetoothMutex().release();
			LoadingDialog.setLoading(false, "DefaultGuiDeviceHandler");
			AlertManager.showSimpleAlert("Error", message);
		}
	}

	/**
	 * Releases the Bluetooth mutex, hides loading and shows the alert, then sets the same settings
	 * flags as a successful import in handleResult.
	 */
	private void showError(String message) {
		SyncMutex.getBluetoothMutex().release();
		LoadingDialog.setLoading(false, "DefaultGuiDeviceHandler");
		AlertManager.showSimpleAlert("Error", message);
		AppSettings.getInstance().setPendingSync(true);
		AppSettings.getInstance().setAutoUpload(false);
		AppSettings.getInstance().setDataChanged(true);
		AppSettings.getInstance().setChartsOutdated(true);
		AppSettings.getInstance().setWidgetsOutdated(true);
		AppSettings.getInstance().setBackupNeeded(false);
		AppSettings.getInstance().setExportNeeded(false);
	}

	/**
	 * Settings, text lookups and rescans all use this activity; it stays null until set.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			LoadingDialog.setLoadingWithMessage(true
					, "DefaultGuiDeviceHandler"
					, Localizer.getInstance(activity).getText(activity, "958").replaceAll("\\.", ""));
			startConnection();
		}
		else{
			SyncMutex.getBluetoothMutex().release();
			bleCallback.registerCallback(connection);
			connection.disconnect();
		}
	}
}
