/*
 * Dismisses the Bf1 handler's progress dialog. The field is left set, and it must not be null when
 * this runs.
 */
package com.fennenex.lib.devices.ble.beurer;

class DismissProgressRunnable implements Runnable {
    final BeurerBf1DeviceHandler owner;

    DismissProgressRunnable(BeurerBf1DeviceHandler bleBf1BeurerDeviceHandler) {
        owner = bleBf1BeurerDeviceHandler;
    }

    @Override
    public void run() {
        owner.progressDialog.dismiss();
    }
}
