/*
 * Writes one fixed eight-byte frame to a characteristic as a Runnable, so the write can run on a
 * thread of the caller's choosing.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class CommandWriteTask implements Runnable {
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;

    /**
     * The handler argument is not kept.
     */
    CommandWriteTask(DeviceHandler handler, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        this.characteristic = characteristic;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        byte[] command = new byte[]{(byte)81, (byte)39, (byte)0, (byte)0, (byte)0, (byte)0, (byte)163, (byte)27};
        characteristic.setValue(command);
        // writeCharacteristic only queues the write and its boolean result is ignored; the outcome
        // arrives later through the GATT callback.
        gatt.writeCharacteristic(characteristic);
    }
}
