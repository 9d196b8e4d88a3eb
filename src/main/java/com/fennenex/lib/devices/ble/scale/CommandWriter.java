/*
 * Writes one zero byte to the user-list characteristic, but only if measurementEnabled is already
 * true or enableAllNotifications returns true.
 */
package com.fennenex.lib.devices.ble.scale;

class CommandWriter implements Runnable {
    final BleScaleDevice device;

    CommandWriter(BleScaleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        if (this.device.measurementEnabled || BleScaleDevice.enableAllNotifications(this.device)) {
            byte[] arr = new byte[1];
            this.device.userListCharacteristic.setValue(arr);
            this.device.gatt.writeCharacteristic(this.device.userListCharacteristic);
        }
    }
}
