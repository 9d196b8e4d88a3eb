package com.fennenex.app.logbook;

import android.content.Intent;
import android.view.View;

import com.fennenex.app.gui.gallery.GalleryActivity;
import com.fennenex.app.gui.inputscreen.PhotoCapturePage;

/**
 * Click on the photo row of the logbook grid: opens the photos of the shown day in the gallery.
 */
class FotoRowClickListener implements View.OnClickListener {

	final EntryListView outer;

	FotoRowClickListener(EntryListView outerList) {
		outer = outerList;
	}

	public void onClick(View v) {
		// The label is set before the gallery opens, using the same "Foto" text as the photo row
		// label in DetailLayout.
		PhotoCapturePage.setLabel("Foto");
		Intent intent = new Intent(outer.activity, GalleryActivity.class);
		intent.putExtra("ViewToShow", 30);
		outer.activity.startActivity(intent);
	}
}
