package com.fennenex.app.gui.devices.bluetooth;

/**
 * An auxiliary class.
 */
class DeviceListRefresher implements Runnable {

	/**
	 * The view whose list is reloaded.
	 */
	final BluetoothDeviceView view;

	/**
	 * Creates an instance of this class.
	 * 
	 * @param view
	 *            the main view
	 */
	DeviceListRefresher(BluetoothDeviceView view) {
		this.view = view;
	}

	public void run() {
		// Locks on this refresher instance, so it only serialises runs of this same object, not
		// separate refreshers created for the same view.
		synchronized (this) {
			view.reloadList();
		}
	}
}
