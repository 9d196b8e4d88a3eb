/*
 * For successful operation 5377 only, and only while a listener is set, parses the reply bytes
 * into a BgmEntity and passes it to the manager's callback with the raw data.
 */
package com.zenlator.lib_command.manager;

import android.util.Log;

import com.zenlator.blecomm.controller.BleController;
import com.zenlator.blecomm.parser.BgmParser;
import com.zenlator.lib_command.entity.BgmEntity;

class BgMessageForwarder implements BleController.MessageCallback {
    final BgManager manager;

    BgMessageForwarder(BgManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(int operation, boolean success, byte[] data) {
        Log.d("BLE", "opeeration :" + operation + ", success" + success + ", data :" + data);
        // 5377: history record operation
        if (manager.onMessageCallback != null && operation == 5377 && success) {
            // The cast relies on BgManager's constructor having set BgmEntity as the parser's
            // history class.
            BgmEntity bgmEntity = (BgmEntity) BgmParser.getHistory(data);
            manager.onMessageCallback.messageReceive(bgmEntity, operation, success, data);
        }
    }
}
