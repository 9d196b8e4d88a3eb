package com.fennenex.app.gui.inputscreen;

/**
 * Runs on a background thread so the 500 ms wait does not block the UI thread.
 */
class DelayedFocusTask implements Runnable {
    final ValueInputScreen owner;

    DelayedFocusTask(ValueInputScreen inOwner) {
        owner = inOwner;
    }

    @Override
    public synchronized void run() {
        try {
            // Nothing ever notifies this monitor, so the wait always lasts the full 500 ms unless
            // the thread is interrupted.
            wait(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show the keyboard on the UI thread after the delay
        owner.activity.runOnUiThread(new FocusKeyboardTask(this));
    }
}
