/*
 * BleAdapter that does no radio work. Scans do nothing and every address counts as ready. Connect
 * and disconnect just report success one second later. Writes are logged as hex and handed to an
 * optional callback, which lets an outside party act on the bytes.
 */
package com.zenlator.lib_command.adapter;

import com.zenlator.blecomm.BleAdapter;
import com.zenlator.lib_command.Utils;
import com.zenlator.lib_command.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BleBgAdapter extends BleAdapter {

    /**
     * Null until setWriteCallback is called, and may be replaced at any time.
     */
    ExecuteWriteCallback writeCallback;

    @Override
    public void executeStartScan() {

    }

    @Override
    public void executeStopScan() {

    }

    @Override
    public boolean isReadyToConnect(String address) {
        // Always true, whatever the address.
        return true;
    }

    @Override
    public void executeConnect(String address) {
        // Each call starts a new Timer, so onConnectSuccess runs on that timer's thread about 1000
        // ms later, not on the caller's thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onConnectSuccess();
            }
        }, 1000);
    }

    @Override
    public void executeDisconnect() {
        // As in executeConnect, onDisconnected fires on a timer thread after about 1000 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onDisconnected();
            }
        }, 1000);
    }

    @Override
    public void executeWrite(byte[] data) {
        LogUtils.debug("executeWrite :" + Utils.byte2HexStr(data));
        // With no callback set, the data is only logged and then dropped.
        if (writeCallback != null) {
            writeCallback.executeWrite(data);
        }
    }

    public void setWriteCallback(ExecuteWriteCallback writeCallback) {
        this.writeCallback = writeCallback;
    }

    public interface ExecuteWriteCallback {

        void executeWrite(byte[] data);
    }
}
