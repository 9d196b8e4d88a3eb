/*
 * Creates the Bf1 handler's progress dialog and stores it in the owner's field, where
 * DismissProgressRunnable later dismisses it.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.app.ProgressDialog;

import com.fennenex.lib.text.Localizer;

class ShowProgressRunnable implements Runnable {
    final BeurerBf1DeviceHandler owner;

    ShowProgressRunnable(BeurerBf1DeviceHandler bleBf1BeurerDeviceHandler) {
        owner = bleBf1BeurerDeviceHandler;
    }

    @Override
    public void run() {
        // An indeterminate dialog with an empty title and localized text "5600". The Bf1 handler
        // posts this through runOnUiThread, because ProgressDialog.show needs the UI thread.
        owner.progressDialog = ProgressDialog
                .show(owner.activity, "",
                        Localizer.getInstance(owner.activity).getText(owner.activity,
                                "5600"), true);
    }
}
