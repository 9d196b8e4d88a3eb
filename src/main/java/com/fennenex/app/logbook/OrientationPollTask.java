/*
 * Timer task whose every run posts an OrientationCheckTask onto the logbook activity's UI thread,
 * where views may be touched.
 */
package com.fennenex.app.logbook;

import java.util.TimerTask;

class OrientationPollTask extends TimerTask {

	final LogbookLayout outer;
	
	 OrientationPollTask(LogbookLayout outerLayout, RefreshRunnable refreshRunner) {
		outer = outerLayout;
	}

	 public void run() {
	            	LogbookLayout.activity.runOnUiThread(new OrientationCheckTask(this));
	       }
	
}
