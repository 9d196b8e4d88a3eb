/*
 * Replaces the BF2 handler's progress dialog with a new one. Any existing dialog is dismissed
 * first so only one stays on screen.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.app.ProgressDialog;

import com.fennenex.lib.text.Localizer;

class ReshowProgressRunnable implements Runnable {
    final BeurerBF2DeviceHandler owner;

    ReshowProgressRunnable(BeurerBF2DeviceHandler bleBF2BeurerDeviceHandler) {
        owner = bleBF2BeurerDeviceHandler;
    }

    @Override
    public void run() {
        if (owner.progressDialog != null)
            owner.progressDialog.dismiss();
        // An indeterminate dialog with an empty title and localized text "5600", shown on the
        // owner's activity. ProgressDialog.show needs the UI thread.
        owner.progressDialog = ProgressDialog
                .show(owner.activity, "",
                        Localizer.getInstance(owner.activity).getText(owner.activity,
                                "5600"), true);
    }
}
