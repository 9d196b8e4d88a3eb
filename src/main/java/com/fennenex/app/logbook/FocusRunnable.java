/*
 * Runnable that requests input focus for the label of the given NavigationBar.
 */
package com.fennenex.app.logbook;

class FocusRunnable implements Runnable {

	final NavigationBar outer;
	
	FocusRunnable(NavigationBar outerNav) {
		outer = outerNav;
	}

	public void run() {
		outer.label.requestFocus();		
	}

	
}
