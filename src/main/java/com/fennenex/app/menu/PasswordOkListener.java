/*
 * Handles the positive button of the email PIN prompt that SettingsView2 builds, reading the
 * digits from the owner's shared passwordField and comparing them with the stored email PIN. On a
 * match, or when no PIN is stored, it closes the prompt and opens NavigationBarActivity with view
 * number 24.
 */
package com.fennenex.app.menu;

import android.content.DialogInterface;
import android.content.Intent;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.text.Localizer;

class PasswordOkListener implements DialogInterface.OnClickListener {

	final SettingsView2 owner;

	PasswordOkListener(SettingsView2 owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		// Reads the field through the owner, which clears it before each show, so only this
		// round's input is compared.
		String userInput = this.owner.passwordField.getText().toString();
		String pwd = AppSettings2.getInstance(owner.activity).getEmailPin();

		// The stored value "empty" means no PIN is set, so any input, even none, passes straight
		// through.
		if (!pwd.equals("empty")) {
			// password already exists
			if (!userInput.equals(pwd)) {
				// wrong password
				AlertManager.showSimpleAlert("", Localizer.getInstance(this.owner.activity).getText(
						this.owner.activity, "676"));
				// On a mismatch the email view is not opened; the prompt still closes by
				// AlertDialog's default button handling and must be opened again from the list.
				return;
			}
		}
		dialog.cancel();
		Intent showO = new Intent(this.owner.getContext(), NavigationBarActivity.class);
		showO.putExtra("ViewToShow", 24);
		// Request code 0 matches every other screen launch from these menus.
		this.owner.activity.startActivityForResult(showO, 0);
	}
}
