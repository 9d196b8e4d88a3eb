/*
 * Runs when the user confirms deleting the photo shown in the GalleryView. It finds the first
 * stored day whose type-11 entry names that file and merges a session for that day holding an
 * empty type-11 value; when the merge returns 0 or 1 it deletes the file. It then reloads the
 * gallery pages and updates the capture page's counter.
 */
package com.fennenex.app.gui.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.fennenex.app.gui.inputscreen.PhotoCapturePage;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.measurement.Session;
import com.fennenex.lib.storage.DiaryStore;

import java.io.File;

/**
 * This event listener enables deleting of the proposed gallery entry.
 */
class DeleteDialogListener implements DialogInterface.OnClickListener {

	/**
	 * The parent view.
	 */
	private final GalleryView view;

	/**
	 * Creates a DialogListener instance.
	 * 
	 * @param view
	 *            the gallery view
	 */
	DeleteDialogListener(GalleryView view) {
		this.view = view;
	}

	public void onClick(DialogInterface dialog, int id) {
		Context context = view.context;

		GalleryView g = GalleryView.getInstance();
		GalleryPage page = g.getCurrentPage();

		if (page != null) {
			DiaryStore store = DiaryStore.getInstance(context);
			String fileName = page.getFileName();

			int count = store.countPending();
			LightReading photo = new LightReading();
			photo.setFrequency((byte) 1);
			photo.setType(11);
			photo.setValue("");
			Session session = new Session(null);
			boolean success = false;
			session.setCode(0);

			// If no day matches, the merged session has no day and no reading.
			for (int i = 0; i < count; i++) {
				SensorSlots day = DiaryStore.getInstance(context).getDayAt(i);
				LightReading tmp = SensorSlots.findEntry(day, 11);

				if (tmp != null && tmp.getValue().equals(fileName)) {
					session = new Session(day);
					session.setCode(0);
					session.add(photo);
					break;
				}
			}

			int result = store.mergeRecords(session, null, context, true);

			if (result == 0 || result == 1) {
				if (Environment.getExternalStorageState().toLowerCase()
						.equals(Environment.MEDIA_MOUNTED.toLowerCase())) {
					File mediaFile = new File(
							UnitFormatter.getAttachmentsDir(context), fileName);
					success = mediaFile.delete();
				}

				// When storage is not mounted or that delete fails, the same name is deleted from
				// app-private files, where loadPages also looks.
				if (!success) {
					context.deleteFile(fileName);
				}
			}

			g.loadPages();
		}
		PhotoCapturePage.updateCounter();
	}
}
