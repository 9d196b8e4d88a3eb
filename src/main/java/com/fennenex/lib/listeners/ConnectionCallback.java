/*
 * Adds to the GATT events a connected callback that gets the gatt, the sync request and a
 * DataListener.
 */
package com.fennenex.lib.listeners;

import android.bluetooth.BluetoothGatt;

import com.fennenex.lib.bluetooth.SyncRequest;

public interface ConnectionCallback extends GattCallback {
	
	void onConnected(BluetoothGatt gatt, SyncRequest t, DataListener callback);
	
}
