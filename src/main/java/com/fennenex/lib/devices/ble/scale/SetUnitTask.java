/*
 * Writes the three-byte command 0xF7 0x4D followed by a unit byte, 0x01 for a visible profile and
 * 0x02 otherwise, to the session's command characteristic.
 */
package com.fennenex.lib.devices.ble.scale;

class SetUnitTask implements Runnable {

    final UserDeviceHandler session;

    SetUnitTask(UserDeviceHandler session) {
        this.session = session;
    }

    @Override
    public void run() {
        byte unitValue = session.userInfo.isVisible() ? (byte) 0x01 : (byte) 0x02;
        byte[] buffer = new byte[3];
        buffer[0] = (byte) 0xF7;
        buffer[1] = 0x4D;
        buffer[2] = unitValue;

        session.commandCharacteristic.setValue(buffer);
        System.out.println("startSetUnit characteristic_1: " + session.gatt.writeCharacteristic(session.commandCharacteristic));

    }
}
