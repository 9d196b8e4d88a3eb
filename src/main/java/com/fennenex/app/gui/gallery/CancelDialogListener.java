package com.fennenex.app.gui.gallery;

import android.content.DialogInterface;

/**
 * This listener enables canceling deleting of the proposed gallery entry.
 */
class CancelDialogListener implements DialogInterface.OnClickListener {

	/**
	 * Creates a CancelDialogListener instance.
	 * 
	 * @param view
	 *            the gallery view
	 */
	CancelDialogListener(GalleryView view) {
	}

	/**
	 * Handles the event.
	 */
	public void onClick(DialogInterface dialog, int id) {
		// Only closes the dialog; the gallery entry stays unchanged.
		dialog.cancel();
	}
}
