/*
 * Releases the shared Bluetooth sync mutex; the handler argument is not kept.
 */
package com.fennenex.app.gui.devices;

import com.fennenex.lib.sync.SyncMutex;

class SyncStartTask implements Runnable {

	@Override
	public void run() {
		SyncMutex.getBluetoothMutex().release();
	}

	SyncStartTask(BluetoothStateHandler screen) {
	}
}
