/*
 * Adds to the GATT events a ready callback that gets a ListDataListener, and a finish signal.
 */
package com.fennenex.lib.listeners;

import android.bluetooth.BluetoothGatt;

import com.fennenex.lib.bluetooth.SyncRequest;

public interface ServiceCallback extends GattCallback {
	
	void onGattReady(BluetoothGatt gatt, SyncRequest t, ListDataListener callback);
	
	void onFinish();
	
}
