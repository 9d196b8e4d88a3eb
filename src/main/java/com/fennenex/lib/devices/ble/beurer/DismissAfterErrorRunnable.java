/*
 * Dismisses the BF2 handler's progress dialog after an error, logs that it did so, and clears the
 * field so later null checks see no dialog. The field must be set, or the dismiss throws.
 */
package com.fennenex.lib.devices.ble.beurer;

class DismissAfterErrorRunnable implements Runnable {
    final BeurerBF2DeviceHandler owner;

    DismissAfterErrorRunnable(
            BeurerBF2DeviceHandler bleBF2BeurerDeviceHandler) {
        owner = bleBF2BeurerDeviceHandler;
    }

    @Override
    public void run() {
        System.out.println("Dismissing processDialog after error");
        owner.progressDialog.dismiss();
        owner.progressDialog = null;
    }
}
