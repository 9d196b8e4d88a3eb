/*
 * Adds to the GATT events an onConnect callback that gets the gatt, the sync request and a
 * DataListener.
 */
package com.fennenex.lib.listeners;

import android.bluetooth.BluetoothGatt;

import com.fennenex.lib.bluetooth.SyncRequest;

public interface ConnectionListener extends GattCallback {
	
	void onConnect(BluetoothGatt gatt, SyncRequest t, DataListener callback);
	
}
