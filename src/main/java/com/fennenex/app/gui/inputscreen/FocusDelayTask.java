/*
 * Waits about 250 ms on its own thread, then posts a ShowKeyboardTask to the text screen's
 * activity UI thread.
 */
package com.fennenex.app.gui.inputscreen;

class FocusDelayTask implements Runnable {
	final TextInputScreen screen;

	FocusDelayTask(TextInputScreen inputScreen) {
		screen = inputScreen;
	}

	@Override
	public synchronized void run() {
		try {
			wait(250);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		screen.activity.runOnUiThread(new ShowKeyboardTask(FocusDelayTask.this));
	}
}
