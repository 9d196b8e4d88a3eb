/*
 * Releases the shared Bluetooth sync mutex; the handler argument is not kept.
 */
package com.fennenex.app.gui.devices;

import com.fennenex.lib.sync.SyncMutex;

class SyncStopTask implements Runnable {

	@Override
	public void run() {
		SyncMutex.getBluetoothMutex().release();
	}
	
	SyncStopTask(BluetoothStateHandler screen) {
	}
}
