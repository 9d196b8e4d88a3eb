/*
 * Finds and connects to one supported BLE device, either from a stored address or by scanning,
 * with one shared singleton acting as the scan callback. connect acquires the Bluetooth mutex and
 * shows a loading dialog. It then either hands a single stored address straight to the device's
 * connector or falls back to startScan. startScan seeds the result list with matching devices
 * already connected over GATT, posts a stop timer and starts an LE scan. onLeScan filters
 * advertised names against the search name and, for a specific device, stops at the first match.
 * When handleStopScanning runs, it connects only if exactly one device was collected; otherwise it
 * releases the mutex and stores an alert.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.BleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDeviceScanner implements BluetoothAdapter.LeScanCallback {

	/**
	 * All static entry points work on this one instance, so its fields carry state from connect or
	 * startScan into the later onLeScan and handleStopScanning callbacks; overlapping scans would
	 * share them.
	 */
	private static BleDeviceScanner instance = new BleDeviceScanner();

	/**
	 * Created during class initialisation with the no-argument constructor, so it posts to the
	 * looper of the thread that first initialises the class; the scan stop timer runs there.
	 */
	private Handler handler = new Handler();

	private Activity activity;

	/**
	 * Prefix that advertised names are tested against: the registry label of the requested device,
	 * or "*" when startScan got id -1, meaning any known device.
	 */
	private String searchName;

	/**
	 * Raw list of BluetoothDevice, rebuilt on every startScan and deduplicated by address; its
	 * size when scanning ends decides between connecting and alerting.
	 */
	private ArrayList foundDevices;

	/**
	 * Resolved from BluetoothManager on the first connect or startScan and reused afterwards.
	 */
	BluetoothAdapter adapter;

	/**
	 * Set only by connect and passed to the connector in handleStopScanning, so a scan started
	 * directly through startScan uses whatever listener the last connect stored.
	 */
	private Refreshable listener;

	/**
	 * Set by startScan for device id 30 and cleared when handleStopScanning accepts a meter entry;
	 * while set, meter registry entries of type 32 are passed over.
	 */
	private boolean meterMode = false;

	/**
	 * Set by startScan for device id 26; while unset, WELLWW registry entries of type 26 are
	 * skipped in handleStopScanning, and accepting a WELLWW entry clears it again.
	 */
	private boolean wellwwMode = false;

	/**
	 * Resets the result list and search name, then starts an LE scan with this instance as
	 * callback. Id -1 searches for any known device; any other id must exist in DeviceRegistry,
	 * because its label is read directly. The Bluetooth mutex and the loading dialog are not
	 * touched here; when called from connect, both are already acquired and shown.
	 */
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void startScan(Activity activity, int id) {
		instance.activity = activity;
		if (instance.adapter == null) {

			BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			instance.adapter = bluetoothManager.getAdapter();
		}
		instance.foundDevices = new ArrayList();
		if (id == -1) {
			instance.searchName = "*";
		} else {
			instance.searchName = DeviceRegistry.findDevice(id).getLabel();
			if(id == 26) {
				instance.wellwwMode = true;
			}
			if(id == 30) {
				instance.meterMode = true;
			}
		}
		instance.foundDevices.clear();
		BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		// Devices already connected over GATT are seeded into the result list before scanning, so
		// they count toward the single-device check in handleStopScanning even if onLeScan never
		// reports them.
		if(connectedDevices.size() > 0) {
			System.out.println("There are connected devices:");
			for(BluetoothDevice connDevice : connectedDevices) {
				System.out.println(BleUtils.toJString("Connected device: ").append(connDevice.getAddress()).append(" - ").append(connDevice.getName()).toString());

				Vector existingConnDevices = DeviceRegistry.getGattDevices();
				Iterator it = existingConnDevices.iterator();
				boolean found = false;
				while (it.hasNext()) {
					BleDevice dev = (BleDevice) it.next();
					// Accepted when the name equals a registry label ignoring case, or starts with
					// Contour, WELLWW or meter. The prefix tests sit inside the registry loop, so
					// they also need at least one registry entry, and unnamed devices are never
					// accepted.
					if (connDevice.getName() != null && (dev.getLabel().equalsIgnoreCase(connDevice.getName()) || connDevice.getName().startsWith("Contour") || connDevice.getName().startsWith("WELLWW") || connDevice.getName().startsWith("meter"))) {
						found = true;
						break;
					}
				}
				if(found) {

					// Addresses already collected are skipped, so a device is counted once.
					Iterator it2 = instance.foundDevices.iterator();
					boolean found2 = false;
					while (it2.hasNext()) {
						BluetoothDevice dev = (BluetoothDevice) it2.next();
						if (dev.getAddress().equalsIgnoreCase(connDevice.getAddress())) {
							found2 = true;
							break;
						}
					}

					if(!found2) {
						instance.foundDevices.add(connDevice);
					}
				}

			}
		}
		// Scan window of 6 seconds; ScanStopTask ends the scan if onLeScan has not stopped it
		// earlier.
		long scanTime = 6000L;
		instance.handler.postDelayed(new ScanStopTask(instance), scanTime);
		// From here this singleton receives every advertisement through onLeScan until the scan is
		// stopped.
		instance.adapter.startLeScan(instance);

	}

	/**
	 * Set to true when onLeScan stops the scan itself; reset by connect.
	 */
	boolean scanStopped = false;

	/**
	 * Connects to the device registered under deviceId. If Bluetooth is unavailable or switched
	 * off, an alert is shown at once and the mutex is not taken; the off message is German when
	 * the upper-cased app language is DE. Otherwise the mutex is acquired. This method releases it
	 * only when the stored address maps to no device. The scan path releases it in
	 * handleStopScanning when the result is not exactly one device. After a hand-off to a
	 * connector, the mutex is still held when this method returns.
	 */
	@SuppressLint("InlinedApi")
	public static void connect(Activity activity, Refreshable listener, int deviceId, boolean isWithGlucoseRecord) {
		instance.activity = activity;
		instance.scanStopped = false;
		instance.listener = listener;
		if (instance.adapter == null) {

			BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
			instance.adapter = bluetoothManager.getAdapter();
		}
		String errorMsg = null;
		if (instance.adapter == null) {
			errorMsg = AppStorage.getInstance().bluetoothError ;
		} else if (!instance.adapter.isEnabled()) {
			if (AppSettings2.getInstance(activity).getLanguage2().toUpperCase().equals("DE")) {
				errorMsg = "Bluetooth aus!";
			} else {
				errorMsg = "Bluetooth off!";
			}
		}
		if (errorMsg == null) {
			// All dots are stripped from localized text 958 before display; paths that give up
			// without connecting hide this dialog again.
			LoadingDialog.setLoadingWithMessage(true, "BleDeviceScanner", Localizer.getInstance(activity).getText(activity, "958").replaceAll("\\.", ""));
			SyncMutex.getBluetoothMutex().acquire();
			String[] addressArray = AppSettings2.getInstance(activity).getDeviceAddresses(deviceId);
			ArrayList deviceList = new ArrayList();
			// Null slots in the stored address array are skipped, so one non-null entry among
			// nulls still counts as a single device.
			for (int i = 0; i < addressArray.length ; i++) {
				if(addressArray[i] != null) {
					deviceList.add(instance.adapter.getRemoteDevice(addressArray[i]));
				}
			}
			if(deviceList.size() != 1) {
				// no single stored address, so scan for the device
				startScan(activity, deviceId);
				return;
			}
			// The address is mapped back to a device id, which may differ from deviceId; that id
			// selects the connector, and -1 means no device owns the address.
			int idForAddress = AppSettings2.getInstance(activity).getDeviceIdForAddress(((BluetoothDevice) deviceList.get(0)).getAddress());
			if (idForAddress != -1) {
				BleDevice dev = (BleDevice) DeviceRegistry.findDevice(idForAddress);
				BleConnectionListener connListener = dev.getConnector(instance.activity);
				// Direct-address path: passes true as the fourth argument where handleStopScanning
				// passes false, and forwards isWithGlucoseRecord unchanged.
				connListener.connect(activity, (BluetoothDevice) deviceList.get(0), instance.listener, true, isWithGlucoseRecord);
				return;
			}
			LoadingDialog.setLoadingWithMessage(false, "BleDeviceScanner", "");
			SyncMutex.getBluetoothMutex().release();
			AlertManager.showSimpleAlert("", "Invalid device address");

		} else {
			AlertManager.showSimpleAlert("", errorMsg);
		}
	}

	/**
	 * Decides the outcome of a scan from the size of foundDevices. Zero or several devices release
	 * the Bluetooth mutex, hide the loading dialog and store an alert with localized text 953 or
	 * 973; the title Error is used only for several devices. Exactly one device is matched by its
	 * trimmed advertised name to a registry entry and handed to that entry's connector.
	 */
	final void handleStopScanning() {
		String message = "";
		String title = "";
		if (foundDevices.size() == 0) {
			SyncMutex.getBluetoothMutex().release();
			LoadingDialog.setLoading(false, "BleDeviceScanner");
			title = "";
			message = Localizer.getInstance(activity).getText(activity, "953");
		} else if (foundDevices.size() > 1) {
			SyncMutex.getBluetoothMutex().release();
			LoadingDialog.setLoading(false, "BleDeviceScanner");
			title = "Error";
			message = Localizer.getInstance(activity).getText(activity, "973");
		} else {
			// connect to the only device found
			String deviceName = ((BluetoothDevice) foundDevices.get(0)).getName().trim();
			System.out.println("handleStopscanning 1 device found " + deviceName);
			// Registry entries are checked in order and the first accepted one wins, so ordering
			// in DeviceRegistry decides between entries that match the same name.
			Vector existingConnDevices = DeviceRegistry.getGattDevices();
			BleDevice dev = null;
			Iterator it = existingConnDevices.iterator();
			while (it.hasNext()) {
				BleDevice candidate = (BleDevice) it.next();
				// A name matches when it equals the label ignoring case, when both start with
				// Contour, when the label is PDPB and the name starts with PDB, or when both start
				// with GoChek.
				if (candidate.getLabel().equalsIgnoreCase(deviceName) || (candidate.getLabel().startsWith("Contour") && deviceName.startsWith("Contour")) || (candidate.getLabel().equals("PDPB") && deviceName.startsWith("PDB")) || (candidate.getLabel().equals("GoChek") && deviceName.startsWith("GoChek"))) {
					System.out.println(BleUtils.toJString("dev name ").append(candidate.getLabel()).toString());
					System.out.println("deviceName "+deviceName);
					dev = candidate;
					break;
				}
				if (candidate.getLabel().equals("meter") && deviceName.startsWith("meter")) {
					System.out.println(BleUtils.toJString("dev name ").append(candidate.getLabel()).toString());
					System.out.println("deviceName "+deviceName);
					// In meter mode, meter entries of type 32 are passed over so a later meter
					// entry can match; any accepted meter entry ends meter mode. For example, a
					// type-32 entry is skipped when meterMode is true and taken when it is false.
					if(!(candidate.getType() == 32 && meterMode)){
						meterMode = false;
						dev = candidate;
						break;
					}
				}
				if (candidate.getLabel().equals("WELLWW") && deviceName.startsWith("WELLWW")) {
					System.out.println(BleUtils.toJString("dev name ").append(candidate.getLabel()).toString());
					System.out.println("deviceName "+deviceName);
					// WELLWW entries of type 26 are eligible only in WELLWW mode; otherwise the
					// loop moves on to the next entry.
					if(candidate.getType() == 26 && !wellwwMode){
						continue;
					}
					wellwwMode = false;
					dev = candidate;
					break;
				}


			}
			// The chosen entry's connector receives the single found device with both trailing
			// flags false, unlike the direct-address path in connect.
			BleConnectionListener connListener = dev.getConnector(activity);
			connListener.connect(activity, (BluetoothDevice) foundDevices.get(0), listener, false, false);
			return;
		}
		// Reached only for zero or several devices; the alert is stored through AlertManager
		// rather than shown directly.
		AlertManager.storeAlert(title, message);
	}

	/**
	 * Called for each advertisement while the scan runs, possibly many times for the same device.
	 * Unnamed devices are ignored. With a specific search name, the first new matching device
	 * stops the scan and runs handleStopScanning at once. With "*", matches are only collected,
	 * and the scan runs until the stop timer.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onLeScan(BluetoothDevice dev, int rssi, byte scanRecord[]) {
		if (dev == null) {
			return;
		}
		if (dev.getName() == null) {
			return;
		}
		if(dev.getName() != null) {
			System.out.println(BleUtils.toJString("Device found: ").append(dev.getName()).toString());
			System.out.println(BleUtils.toJString("Device search: ").append(instance.searchName).toString());
			// Case-insensitive prefix test on the trimmed name: for example, an advertised "FORA
			// GD40b " matches searchName "FORA GD40", because "fora gd40b" starts with "fora
			// gd40".
			boolean  isSearching = dev.getName().trim().toLowerCase().startsWith(instance.searchName.toLowerCase());
			if(instance.searchName.equals("WELLWW")) {
				isSearching = dev.getName().trim().toLowerCase().startsWith("WELLWW".toLowerCase());
			}
			System.out.println("is searching device: "+isSearching);
			// Non-matching names are dropped unless the search is for everything, or the search
			// name begins with the literal Contour*. A name like Contour Next lowercases to
			// contour next, which never starts with contour*, so this third clause is what admits
			// Contour devices.
			if (!isSearching && !instance.searchName.equals("*") && !(dev.getName().startsWith("Contour") && instance.searchName.startsWith("Contour*"))) {
				return;
			}
			System.out.println("if is searching device: "+isSearching);
			// searching for all devices
			if (instance.searchName.equals("*")) {
				// accept only names of known devices

				boolean acceptDev = false;
				String deviceName = dev.getName().trim().toLowerCase();
				Vector existingConnDevices = DeviceRegistry.getGattDevices();
				Iterator it = existingConnDevices.iterator();
				while (it.hasNext()) {
					BleDevice d = (BleDevice) it.next();
					// Same acceptance rule as the connected-device check in startScan, but applied
					// to the lowercased name and with pdpb added to the prefixes.
					if (d.getLabel().equalsIgnoreCase(deviceName) || deviceName.startsWith("contour") ||
						deviceName.startsWith("pdpb") || deviceName.startsWith("wellww") || deviceName.startsWith("meter")) {
						acceptDev = true;
						break;
					}
				}

				if (!acceptDev) {
					return;
				}
			}  else if (instance.searchName.equals("Contour*") || instance.searchName.equals("WELLWW") || instance.searchName.equals("meter")) {
				String deviceName = dev.getName().trim();
				if (!deviceName.startsWith("Contour") && !deviceName.startsWith("WELLWW") && !deviceName.startsWith("meter")) {
					return;
				}
			} else if(instance.searchName.equals("GoChek") && !dev.getName().trim().startsWith("GoChek")) {
				return;
			}


			System.out.println("after if is searching device: "+isSearching);
			Iterator it = foundDevices.iterator();
			boolean found = false;
			while (it.hasNext()) {
				BluetoothDevice bd = (BluetoothDevice) it.next();
				if (bd.getAddress().equalsIgnoreCase(dev.getAddress())) {
					found = true;
					break;
				}
			}
			if (!found) {
				System.out.println("if not found "+ isSearching);
				foundDevices.add(dev);
				// Only targeted searches stop early; scanStopped records that this callback ended
				// the scan.
				if(!instance.searchName.equals("*")) {
					scanStopped = true;
					adapter.stopLeScan(this);
					handleStopScanning();
				}
			}
		}
	}
}
