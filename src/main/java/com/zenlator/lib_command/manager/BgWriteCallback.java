/*
 * Forwards bytes the adapter wants written to the app's executeWrite, and drops them while no
 * listener is set.
 */
package com.zenlator.lib_command.manager;

import com.zenlator.lib_command.adapter.BleBgAdapter;

class BgWriteCallback implements BleBgAdapter.ExecuteWriteCallback {
    final BgManager manager;

    BgWriteCallback(BgManager manager) {
        this.manager = manager;
    }

    @Override
    public void executeWrite(byte[] val) {
        if (manager.onMessageCallback != null) {
            manager.onMessageCallback.executeWrite(val);
        }
    }
}
