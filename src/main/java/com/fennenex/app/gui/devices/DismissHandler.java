/*
 * Sets the owning page's dialogShown flag back to false whenever the dialog this listener is
 * attached to is dismissed.
 */
package com.fennenex.app.gui.devices;

import android.content.DialogInterface;

class DismissHandler implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			owner.dialogShown = false;
		}

		final PersonalDataPage owner;

		DismissHandler(PersonalDataPage page2) {
			owner = page2;
		}
	}
