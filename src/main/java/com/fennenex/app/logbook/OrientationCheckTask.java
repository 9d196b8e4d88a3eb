/*
 * Compares the device orientation with the current pane layout, which counts as portrait when a
 * view with id PORTRAIT_TOOLTIP exists, and calls setPanesSwapped on a mismatch. For example,
 * landscape with no such view gives setPanesSwapped(true).
 */
package com.fennenex.app.logbook;

import android.content.res.Configuration;

import com.fennenex.app.R;

class OrientationCheckTask implements Runnable {

	final OrientationPollTask outer;
	
	OrientationCheckTask(OrientationPollTask outerTask) {
		outer = outerTask;
	}

	public void run() {
		boolean currentlyPortrait = false;
		if (LogbookLayout.instance.findViewById(R.id.PORTRAIT_TOOLTIP) != null) {
			currentlyPortrait = true;
		}
		if ((outer.outer.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !currentlyPortrait)
				|| (outer.outer.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && currentlyPortrait)) {
			outer.outer.setPanesSwapped(!currentlyPortrait);
		}
	}
	
	
}
