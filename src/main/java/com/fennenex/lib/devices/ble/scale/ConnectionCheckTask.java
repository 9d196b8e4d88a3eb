/*
 * Picks the next setup step in a fixed order. If the clock is not yet set, it sets it. Otherwise,
 * while lowThreshold is -1, it downloads the user list if minRange is also -1, or else requests
 * user creation. In every other case it starts user setup.
 */
package com.fennenex.lib.devices.ble.scale;

class ConnectionCheckTask implements Runnable {
    final BleScaleDevice device;

    ConnectionCheckTask(BleScaleDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        if (!this.device.timeSet) {
            BleScaleDevice.setDateTime(this.device);
        } else if (this.device.userProfile.getLowThreshold() == -1) {
            if (this.device.userProfile.getMinRange() == -1) {
                BleScaleDevice.startUserListDownload(this.device);
            } else {
                BleScaleDevice.requestUserCreation(this.device);
            }
        } else {
            this.device.startUserSetup();
        }
    }
}
