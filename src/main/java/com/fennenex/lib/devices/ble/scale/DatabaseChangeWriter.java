/*
 * Increments the device's shared databaseIncrement and, after a fixed pause, writes it as a 4-byte
 * little-endian value through BleUtils.logWrite.
 */
package com.fennenex.lib.devices.ble.scale;

import java.io.PrintStream;

import com.fennenex.lib.BleUtils;

class DatabaseChangeWriter implements Runnable {
    final BleScaleDevice device;

    DatabaseChangeWriter(BleScaleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        // The counter is incremented before encoding, so each run sends a new value; for example,
        // 255 becomes 256, sent as 0x00, 0x01, 0x00, 0x00.
        this.device.databaseIncrement++;
        byte[] newValue = new byte[]{(byte) this.device.databaseIncrement,
                (byte) (this.device.databaseIncrement >> 8),
                (byte) (this.device.databaseIncrement >> 16),
                (byte) (this.device.databaseIncrement >> 24)};
        try {
            // Blocks the running thread for 1.25 s; an interrupt only ends the wait early and is
            // swallowed.
            Thread.sleep(1250);
        } catch (Exception e) {
        }

        this.device.databaseIncrementCharacteristic.setValue(newValue);
        PrintStream out = System.out;
        StringBuilder builder = BleUtils.newLogBuilder("Write databaseChangeCharacteristic: ");
        BleUtils.logWrite(this.device.gatt, this.device.databaseIncrementCharacteristic, builder, out);
    }
}
