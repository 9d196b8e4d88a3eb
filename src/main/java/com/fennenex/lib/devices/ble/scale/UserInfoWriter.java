/*
 * Once notifications are on, writes a four-byte command to the control point, built from the
 * profile's lowThreshold and numeric title, and prints whether writeCharacteristic accepted it.
 */
package com.fennenex.lib.devices.ble.scale;

import java.io.PrintStream;

class UserInfoWriter implements Runnable {
    final BleScaleDevice device;

    UserInfoWriter(BleScaleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        if (this.device.measurementEnabled || BleScaleDevice.enableAllNotifications(this.device)) {
            // The title must be a decimal integer, or parseInt throws. For example, 1234 (0x04D2)
            // is sent as 0xD2, 0x04, and only the low 16 bits of the code survive.
            int code = Integer.parseInt(this.device.userProfile.getTitle());
            // command 2, user id, then the user code as little-endian 16-bit value
            byte[] newValue = new byte[]{2, (byte) this.device.userProfile.getLowThreshold(), (byte) code,
                    (byte) (code >> 8)};
            this.device.controlPointCharacteristic.setValue(newValue);
            boolean result = this.device.gatt.writeCharacteristic(this.device.controlPointCharacteristic);
            PrintStream printStream = System.out;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("writeCharacteristic: ");
            stringBuilder.append(result);
            printStream.println(stringBuilder.toString());
        }
    }
}
