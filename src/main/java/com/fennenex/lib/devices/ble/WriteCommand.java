/*
 * Stoppable whose stop writes the owning LeonardoCallbacks' characteristic through its GATT
 * handle. It logs before the write, and logs again if writeCharacteristic returns false.
 */
package com.fennenex.lib.devices.ble;

import android.util.Log;

import com.fennenex.lib.listeners.Stoppable;
import com.fennenex.lib.AppStorage;

class WriteCommand implements Stoppable {
    final LeonardoCallbacks callbacks;

    @Override
    public void stop() {
        AppStorage.getInstance().getClass();
        Log.d("LEONARDO_GALILEO_LOG", "Write to characteristic");
        if (!callbacks.gatt.writeCharacteristic(callbacks.characteristic)) {
            AppStorage.getInstance().getClass();
            Log.d("LEONARDO_GALILEO_LOG", "Can't write to characteristic");
        }

    }

    WriteCommand(LeonardoCallbacks owner) {
        callbacks = owner;
    }
}
