/*
 * Forwards each received broadcast intent to the listener given at construction by casting it to
 * BluetoothStateHandler, so a listener of any other class makes onReceive throw
 * ClassCastException.
 */
package com.fennenex.lib.devices.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennenex.app.gui.devices.BluetoothStateHandler;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

	private BluetoothListener listener = null;
	
	public BluetoothBroadcastReceiver(BluetoothListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent broadcast) {
		((BluetoothStateHandler)listener).onBluetoothIntent(broadcast);
	}
}
