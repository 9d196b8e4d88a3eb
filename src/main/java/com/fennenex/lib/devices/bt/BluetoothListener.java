/*
 * Empty marker type; BluetoothBroadcastReceiver accepts one and casts it to BluetoothStateHandler.
 */
package com.fennenex.lib.devices.bt;

public abstract interface BluetoothListener {
}
