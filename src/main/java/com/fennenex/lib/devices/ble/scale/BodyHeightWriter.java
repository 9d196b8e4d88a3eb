/*
 * Writes the profile's highThreshold as a one-byte body-height value through BleUtils.logWrite on
 * the shared GATT connection.
 */
package com.fennenex.lib.devices.ble.scale;

import java.io.PrintStream;

import com.fennenex.lib.BleUtils;

class BodyHeightWriter implements Runnable {
    final BleScaleDevice device;

    BodyHeightWriter(BleScaleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        // The cast keeps only the low 8 bits, so 180 is sent as 0xB4 but 300 is sent as 44.
        byte[] arr = new byte[]{(byte) this.device.userProfile.getHighThreshold()};
        this.device.heightCharacteristic.setValue(arr);
        PrintStream out = System.out;
        StringBuilder builder = BleUtils.newLogBuilder("Write bodyHeightCharacteristic: ");
        BleUtils.logWrite(this.device.gatt, this.device.heightCharacteristic, builder, out);
    }
}
