/*
 * Holds the device handlers this phone can use, grouped under integer keys 0 to 6, plus a vendor
 * ID and display name for each filled key. The static block builds these tables once, at class
 * load, from platform features read through ContextHolder.getContext(), so that context must exist
 * before the class is first used. Lookups go by key, by each handler's own getType(), by BLE
 * capability, and by list position. vendorList and getVendorId share the ascending key order.
 */
package com.fennenex.lib.device;

import android.content.pm.PackageManager;

import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.meter.Gl50EvoNfcDriver;
import com.fennenex.lib.meter.GlucomenAreoNfcDriver;
import com.fennenex.lib.devices.ble.AccuChekGuideMeter;
import com.fennenex.lib.devices.ble.AccuChekInstantDevice;
import com.fennenex.lib.devices.ble.As81Device;
import com.fennenex.lib.devices.ble.Bc57Device;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.BleGlucoseMeter;
import com.fennenex.lib.devices.ble.Bm57Device;
import com.fennenex.lib.devices.ble.Bm85Device;
import com.fennenex.lib.devices.ble.CignusProfiLineDevice;
import com.fennenex.lib.devices.ble.ContourNextOneDevice;
import com.fennenex.lib.devices.ble.GlucoCheckGoldDevice;
import com.fennenex.lib.devices.ble.scale.Bf700Scale;
import com.fennenex.lib.devices.ble.scale.Bf710Scale;
import com.fennenex.lib.devices.ble.scale.Bf800Device;
import com.fennenex.lib.devices.ble.scale.Bf850Device;
import com.fennenex.lib.devices.ble.scale.Gs485Scale;
import com.fennenex.lib.devices.ble.wearable.As87Device;
import com.fennenex.lib.devices.ble.wearable.As97Device;
import com.fennenex.lib.devices.bt.CignusProfiLineProtocol;
import com.fennenex.lib.devices.bt.DiamondDevice;
import com.fennenex.lib.nfc.TagProcessor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DeviceRegistry {

	public static final int NONE = 0;

	/**
	 * These are handler getType() values, not table keys, and getHealthDevices collects handlers
	 * that match them.
	 */
	private static final int[] SENSOR_TYPES = { 3, 6 };

	/**
	 * Maps each key to a DeviceHandler[]; a key is absent when the phone's features support none
	 * of its handlers.
	 */
	private static Hashtable devicesByType = new Hashtable();

	/**
	 * vendorIds maps each filled key to its ID, which is the same number here, and vendorNames
	 * maps that ID to a display name.
	 */
	private static Hashtable vendorIds = new Hashtable();
	private static Hashtable vendorNames = new Hashtable();
	private static Vector vendorList = new Vector();

	static {

		// Each group is gated on its own feature query, so a phone without BLE still gets the
		// NFC-only and classic-Bluetooth groups.
		boolean featureBLE = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (featureBLE) {
			devicesByType.put(new Integer(0), new DeviceHandler[] { new AccuChekGuideMeter(),
					new AccuChekInstantDevice() });
		}

		featureBLE = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (featureBLE) {
			devicesByType.put(new Integer(1), new DeviceHandler[] { new GlucoCheckGoldDevice() });
		}

		featureBLE = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (featureBLE) {
			devicesByType.put(new Integer(2), new DeviceHandler[] { new ContourNextOneDevice() });
		}

		boolean featureNFC = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		featureBLE = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// Key 3 has three variants: BLE with NFC gets every handler, BLE alone drops the NFC
		// handler, and NFC alone gets only that one. With neither feature, the key is left out.
		if (featureBLE && featureNFC) {
			devicesByType.put(new Integer(3), new DeviceHandler[] { new As81Device(),
					new As87Device(), new As97Device(), new Bc57Device(), new Bf700Scale(), new Bf710Scale(),
					new Bf800Device(), new Bf850Device(), new Bm57Device(), new Bm85Device(), new Gl50EvoNfcDriver(),
					new Gs485Scale() });
		} else if (featureBLE) {
			devicesByType.put(new Integer(3), new DeviceHandler[] { new As81Device(),
					new As87Device(), new As97Device(), new Bc57Device(), new Bf700Scale(), new Bf710Scale(),
					new Bf800Device(), new Bf850Device(), new Bm57Device(), new Bm85Device(), new Gs485Scale() });
		} else if (featureNFC) {
			devicesByType.put(new Integer(3), new DeviceHandler[] { new Gl50EvoNfcDriver() });
		}

		boolean featureBluetooth = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
		featureBLE = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// Keys 4 and 5 keep their classic-Bluetooth handler without BLE and add the BLE handler
		// when BLE is present.
		if (featureBLE) {
			devicesByType.put(new Integer(4), new DeviceHandler[] { new CignusProfiLineProtocol(),
					new CignusProfiLineDevice() });
		} else if (featureBluetooth) {
			devicesByType.put(new Integer(4), new DeviceHandler[] { new CignusProfiLineProtocol() });
		}

		featureBLE = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		if (featureBLE) {
			devicesByType.put(new Integer(5), new DeviceHandler[] { new DiamondDevice(1),
					new BleGlucoseMeter(8) });
		} else if (featureBluetooth) {
			devicesByType.put(new Integer(5), new DeviceHandler[] { new DiamondDevice(1) });
		}

		featureNFC = ContextHolder.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		if (featureNFC) {
			devicesByType.put(new Integer(6), new DeviceHandler[] { new GlucomenAreoNfcDriver() });
		}

		// Vendor entries are added only for keys that received handlers, so the names never list
		// an unavailable group.
		if (devicesByType.get(new Integer(0)) != null) {
			vendorIds.put(new Integer(0), new Integer(0));
			vendorNames.put(new Integer(0), "Accu-Chek");
		}

		if (devicesByType.get(new Integer(1)) != null) {
			vendorIds.put(new Integer(1), new Integer(1));
			vendorNames.put(new Integer(1), "AktivMed");
		}

		if (devicesByType.get(new Integer(2)) != null) {
			vendorIds.put(new Integer(2), new Integer(2));
			vendorNames.put(new Integer(2), "Ascensia");
		}

		if (devicesByType.get(new Integer(3)) != null) {
			vendorIds.put(new Integer(3), new Integer(3));
			vendorNames.put(new Integer(3), "Beurer");
		}

		if (devicesByType.get(new Integer(4)) != null) {
			vendorIds.put(new Integer(4), new Integer(4));
			vendorNames.put(new Integer(4), "Cignus");
		}

		if (devicesByType.get(new Integer(5)) != null) {
			vendorIds.put(new Integer(5), new Integer(5));
			vendorNames.put(new Integer(5), "Fora");
		}

		if (devicesByType.get(new Integer(6)) != null) {
			vendorIds.put(new Integer(6), new Integer(6));
			vendorNames.put(new Integer(6), "Menarini");
		}

		if (devicesByType.get(new Integer(8)) != null) {
			vendorIds.put(new Integer(8), new Integer(8));
			vendorNames.put(new Integer(8), "Wellion");
		}

		// Scanning keys 0 to 8 in order fixes the list order, which getVendorId relies on to turn
		// a list position back into an ID.
		for (int i = 0; i < 9; i++) {
			if (vendorIds.get(new Integer(i)) != null) {
				vendorList.add((String) vendorNames.get((Integer) vendorIds.get(new Integer(i))));
			}
		}

	}

	/**
	 * Collects every handler that is a BleDevice across all keys. Hashtable enumeration order is
	 * unspecified, so the vector's order is too.
	 */
	public static Vector getGattDevices() {
		Vector devices = new Vector();
		Enumeration deviceEnum = devicesByType.elements();
		while (deviceEnum.hasMoreElements()) {
			DeviceHandler[] handlers = (DeviceHandler[]) deviceEnum.nextElement();
			for (int i = 0; i < handlers.length; ++i) {
				if (handlers[i] instanceof BleDevice) {
					devices.add((BleDevice) handlers[i]);
				}
			}
		}
		return devices;
	}

	/**
	 * Matches on the handler's getType(), not the table key. It returns the first hit in Hashtable
	 * order, or null when no handler has that type.
	 */
	public static final DeviceHandler findDevice(int type) {
		Enumeration deviceEnum = devicesByType.elements();
		while (deviceEnum.hasMoreElements()) {
			DeviceHandler[] handlers = (DeviceHandler[]) deviceEnum.nextElement();
			for (int i = 0; i < handlers.length; ++i) {
				if (handlers[i].getType() == type) {
					return handlers[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a key whose group was not registered on this phone.
	 */
	public static DeviceHandler[] getDevicesOfType(int type) {
		return (DeviceHandler[]) devicesByType.get(new Integer(type));
	}

	/**
	 * Gathers handlers whose type is in SENSOR_TYPES; each must implement TagProcessor or the cast
	 * throws ClassCastException. The break keeps a handler from being added twice.
	 */
	public static Vector getHealthDevices() {
		Vector type5 = new Vector();
		Enumeration deviceEnum = devicesByType.elements();
		while (deviceEnum.hasMoreElements()) {
			DeviceHandler[] handlers = (DeviceHandler[]) deviceEnum.nextElement();
			for (int i = 0; i < handlers.length; ++i) {
				for (int j = 0; j < SENSOR_TYPES.length; ++j) {
					if (handlers[i].getType() == SENSOR_TYPES[j]) {
						type5.add((TagProcessor) handlers[i]);
						break;
					}
				}
			}
		}
		return type5;
	}

	/**
	 * Counts filled keys in ascending order until it reaches idx. On a phone with NFC and no
	 * Bluetooth, keys 3 and 6 are filled, so idx 1 gives 6 and idx 2 gives -1.
	 */
	public static int getVendorId(int idx) {
		int count = -1;
		for (int i = 0; i < 9; i++) {
			if (vendorIds.get(new Integer(i)) != null) {
				count++;
				if (count == idx) {
					return ((Integer) vendorIds.get(new Integer(i))).intValue();
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the registry's own vector, so changes a caller makes alter what later callers see.
	 */
	public static Vector getVendorNames() {
		return vendorList;
	}

	/**
	 * False only when the phone offers none of BLE, classic Bluetooth or NFC.
	 */
	public static boolean hasDevices() {
		return !devicesByType.isEmpty();
	}

}
