/*
 * Dismisses the BF2 handler's progress dialog and clears the field, so later null checks see no
 * dialog. The field must be set when this runs.
 */
package com.fennenex.lib.devices.ble.beurer;

class DismissAndClearRunnable implements Runnable {
    final BeurerBF2DeviceHandler owner;

    DismissAndClearRunnable(BeurerBF2DeviceHandler bleBF2BeurerDeviceHandler) {
        owner = bleBF2BeurerDeviceHandler;
    }

    @Override
    public void run() {
        owner.progressDialog.dismiss();
        owner.progressDialog = null;
    }
}
