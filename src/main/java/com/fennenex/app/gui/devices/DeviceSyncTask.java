/*
 * Starts a Bluetooth sync for the handler's single device profile, as a cancellable request whose
 * sortable flag follows the avoid-clones setting for that device type.
 */
package com.fennenex.app.gui.devices;

import java.util.Vector;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.bluetooth.BluetoothBatchRunner;
import com.fennenex.lib.bluetooth.SyncRequest;

class DeviceSyncTask implements Runnable {
	final BluetoothStateHandler screen;

	@Override
	public void run() {
		SyncRequest request = new SyncRequest();
		request.setCancellable(true);
		request.setSortable(AppSettings2.getInstance(screen.activity).isAvoidClonesForDevice(screen.profile.getType()));
		// The batch runner takes a collection, so the one profile is wrapped in a Vector.
		Vector devices = new Vector();
		devices.add(screen.profile);
		BluetoothBatchRunner runner = new BluetoothBatchRunner();
		runner.start(devices, screen, request, screen.activity);
	}

	DeviceSyncTask(BluetoothStateHandler screen) {
		this.screen = screen;
	}
}
