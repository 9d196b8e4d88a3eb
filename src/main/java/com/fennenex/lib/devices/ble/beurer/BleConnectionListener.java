/*
 * Lets a Bluetooth LE handler be started on a device with retry and auto-connect flags, and be
 * handed sync request records.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.Refreshable;

public interface BleConnectionListener {
	void connect(Context context, BluetoothDevice dev, Refreshable current, boolean secondRun, boolean isAutoConnect);
	void onRecord(SyncRequest request);
}
