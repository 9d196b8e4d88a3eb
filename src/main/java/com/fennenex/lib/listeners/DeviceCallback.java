/*
 * Adds a device-found event to the GATT events, passing the gatt and a MessageListener.
 */
package com.fennenex.lib.listeners;

import android.bluetooth.BluetoothGatt;

public interface DeviceCallback extends GattCallback {
	
	void onDeviceFound(BluetoothGatt gatt, MessageListener callback);

}
