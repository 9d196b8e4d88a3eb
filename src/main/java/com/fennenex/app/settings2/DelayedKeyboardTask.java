/*
 * Waits up to 250 ms on its own monitor, then posts a ShowKeyboardTask holding this task onto the
 * host activity's UI thread.
 */
package com.fennenex.app.settings2;

class DelayedKeyboardTask implements Runnable {

    final SyncSettingsView host;

    DelayedKeyboardTask(SyncSettingsView _host) {
        this.host = _host;
    }

    @Override
    public synchronized void run() {
        // Wait first
        try {
            this.wait(250);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        host.activity.runOnUiThread(new ShowKeyboardTask(this));

    }
}
