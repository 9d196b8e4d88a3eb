/*
 * Closes the shared loading dialog when one is open and clears the shared reference so it is not
 * dismissed twice.
 */
package com.fennenex.app.gui.lib;

import com.fennenex.lib.AppStorage;

class DismissProgressTask implements Runnable {

	@Override
	public void run() {
		if (LoadingDialog.dialog != null) {
			AppStorage.getInstance();
			LoadingDialog.dialog.dismiss();
			LoadingDialog.dialog = null;
		}
	}

}
