/*
 * Ends a Bluetooth discovery for the handler: unregisters its receiver, cancels discovery on the
 * default adapter, then starts pairing.
 */
package com.fennenex.app.gui.devices;

import android.bluetooth.BluetoothAdapter;

class BluetoothStopTask implements Runnable {
	final BluetoothStateHandler screen;
	@Override
	public void run() {
		screen.activity.unregisterReceiver(screen.receiver);
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		BluetoothStateHandler.startPairing(screen);
	}

	BluetoothStopTask(BluetoothStateHandler screen) {
		this.screen = screen;
	}
}
