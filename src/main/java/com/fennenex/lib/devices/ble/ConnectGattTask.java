/*
 * Logs the device's bond state, then opens a GATT connection to it and stores the resulting
 * BluetoothGatt in the owning connection's gatt field.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.fennenex.lib.BleUtils;

import java.io.PrintStream;

class ConnectGattTask implements Runnable {
    final BleConnection connection;
    final BluetoothDevice device;
    final Context context;
    final GattCallbackForwarder callback;

    ConnectGattTask(BleConnection connection, BluetoothDevice device, Context context, GattCallbackForwarder callback) {
        this.connection = connection;
        this.device = device;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        PrintStream out = System.out;
        StringBuilder message = BleUtils.newBuilder("Bond state: ");
        message.append(this.device.getBondState());
        out.println(message.toString());
        // With autoConnect true, Android waits for the device to come in range rather than failing
        // after a direct attempt; every event of this connection goes to the given forwarder.
        BluetoothGatt gatt = this.device.connectGatt(this.context, true, this.callback);
        // Assigned from this task's thread, so code reading connection.gatt may see null until
        // run() has finished.
        this.connection.gatt = gatt;
    }
}
