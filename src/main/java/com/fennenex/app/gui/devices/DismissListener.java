/*
 * Clears the owning DeviceEntryView's dialogOpen flag whenever the dialog it is attached to is
 * dismissed.
 */
package com.fennenex.app.gui.devices;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener
{
    final DeviceEntryView owner;

    DismissListener(DeviceEntryView owner)
    {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        owner.dialogOpen = false;
    }
}
