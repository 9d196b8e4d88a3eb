/*
 * Cancel-button handler for the PIN prompt; its empty body leaves closing to AlertDialog.
 */
package com.fennenex.app.menu;

import android.content.DialogInterface;

class PasswordCancelListener implements DialogInterface.OnClickListener {

	PasswordCancelListener(SettingsView2 owner) {
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
	}
}
