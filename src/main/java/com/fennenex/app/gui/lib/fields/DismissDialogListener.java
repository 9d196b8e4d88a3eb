package com.fennenex.app.gui.lib.fields;

import android.content.DialogInterface;

/**
 * Ok-button listener for error dialogs; the view argument is not kept.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {

	DismissDialogListener(InputFormView view) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// nothing to do, the dialog closes itself
	}

}
