/*
 * Writes a fixed eight-byte frame, differing from CommandWriteTask's in bytes 1 and 7, to a
 * characteristic when run.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class SecondCommandWriteTask implements Runnable {
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;

    /**
     * The handler argument is not kept.
     */
    SecondCommandWriteTask(DeviceHandler handler, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        this.characteristic = characteristic;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        byte[] command = new byte[]{(byte)81, (byte)40, (byte)0, (byte)0, (byte)0, (byte)0, (byte)163, (byte)28};
        characteristic.setValue(command);
        // The write is only queued; success or failure comes later through the GATT callback, not
        // from this call.
        gatt.writeCharacteristic(characteristic);
    }
}
