/*
 * Encodes the date packed into the profile's minRange as four bytes and writes it to the
 * date-of-birth characteristic through BleUtils.logWrite.
 */
package com.fennenex.lib.devices.ble.scale;

import java.io.PrintStream;

import com.fennenex.lib.BleUtils;

class BirthDateWriter implements Runnable {
    final BleScaleDevice device;

    BirthDateWriter(BleScaleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        // minRange is read as year times 10000 plus a four-digit remainder. For example, 12345678
        // splits into 1234 and 5678, sent as 0xD2, 0x04 (little-endian), then 56, 78.
        int year = this.device.userProfile.getMinRange() / 10000;
        int dayAndMonth = this.device.userProfile.getMinRange() % 10000;
        byte[] arr = new byte[]{(byte) year, (byte) (year >> 8), (byte) (dayAndMonth / 100),
                (byte) (dayAndMonth % 100)};
        this.device.dateOfBirthCharacteristic.setValue(arr);
        PrintStream out = System.out;
        StringBuilder builder = BleUtils.newLogBuilder("Write dateOfBirdCharacteristic: ");
        BleUtils.logWrite(this.device.gatt, this.device.dateOfBirthCharacteristic, builder, out);
    }
}
