/*
 * Runnable that asks the shared LogbookLayout instance to reload its entries.
 */
package com.fennenex.app.logbook;

class RefreshRunnable implements Runnable {
	public void run() {
	    LogbookLayout.instance.reloadEntries();
	}
	
}
