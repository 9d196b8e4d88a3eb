/*
 * Handles the OK button of the two-user dialog: turns the checked boxes into a bit mask, stores it
 * on the settings request and resumes the owner's connection.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.bluetooth.SyncRequest;

class ProfileConfirmListener implements View.OnClickListener {

	final Dialog dialog;
	final CheckBox oneCheckBox;
	final CheckBox twoCheckBox;
	final SyncRequest device;
	final BeurerBPDeviceHandler owner;

	ProfileConfirmListener(BeurerBPDeviceHandler owner, CheckBox oneCheckBox, CheckBox twoCheckBox, Dialog dialog, SyncRequest device) {
		this.owner = owner;
		this.oneCheckBox = oneCheckBox;
		this.twoCheckBox = twoCheckBox;
		this.dialog = dialog;
		this.device = device;
	}

	@Override
	public void onClick(View view) {
		// With neither box checked the click is ignored and the dialog stays open.
		if (oneCheckBox.isChecked() || twoCheckBox.isChecked()) {
			// bit 1: user #1, bit 2: user #2
			int newValue = 0;
			if (oneCheckBox.isChecked()) {
				newValue = newValue | 1;
			}
			if (twoCheckBox.isChecked()) {
				newValue = newValue | 2;
			}
			dialog.dismiss();
			// Example: only user #2 checked gives 2, and both give 1 | 2 = 3, stored as the low
			// threshold.
			device.setLowThreshold(newValue);
			LoadingDialog.setLoading(true, "BeurerBPGuiDeviceHandler");
			// Resumes with the address the owner saved in onComplete.
			owner.connectToDevice(owner.address);
		}
	}
}
