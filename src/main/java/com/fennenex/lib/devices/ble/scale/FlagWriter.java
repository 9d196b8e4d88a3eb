/*
 * Writes one byte to the gender characteristic that inverts the profile flag: 1 when isEnabled is
 * false and 0 when it is true. The write result is not logged.
 */
package com.fennenex.lib.devices.ble.scale;

class FlagWriter implements Runnable {
    final BleScaleDevice device;

    FlagWriter(BleScaleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        if (!this.device.userProfile.isEnabled()) {
            this.device.genderCharacteristic.setValue(new byte[]{(byte) 1});
        } else {
            this.device.genderCharacteristic.setValue(new byte[]{(byte) 0});
        }
        this.device.gatt.writeCharacteristic(this.device.genderCharacteristic);
    }
}
