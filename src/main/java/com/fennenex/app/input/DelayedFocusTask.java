package com.fennenex.app.input;

/**
 * Delay task for {@link InputPane}.
 * 
 */
class DelayedFocusTask implements Runnable {

	
	final InputPane owner;
	
	
	
	
	/**
	 * Constructor.
	 * 
	 * @param owner_ determines owning class.
	 */
	DelayedFocusTask(final InputPane owner_) {
		this.owner = owner_;
	}


	
	/**
	 * Concrete run() method.
	 */
	@Override
	public synchronized void run() {
		try {
			// Blocks this background thread, never the UI thread, for 250 ms so the screen is laid
			// out before the keyboard is requested.
			wait(250L); // wait a bit
		} catch (Exception e) {
			e.printStackTrace();
		}
		// View calls must happen on the UI thread, hence the hand-off.
		owner.activity.runOnUiThread(new ShowSoftInputTask(this));
	}
	
	
}
