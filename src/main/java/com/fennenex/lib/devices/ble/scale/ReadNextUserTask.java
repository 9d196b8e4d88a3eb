/*
 * Writes a five-byte command to the session's command characteristic: a fixed three-byte prefix,
 * session.userCount cast to a byte, and the index of the user to read; only the write result is
 * logged.
 */
package com.fennenex.lib.devices.ble.scale;

class ReadNextUserTask implements Runnable {

    final UserDeviceHandler session;
    final byte userIndex;

    ReadNextUserTask(UserDeviceHandler session, byte index) {
        this.session = session;
        this.userIndex = index;
    }

    @Override
    public void run() {
        session.commandCharacteristic.setValue(new byte[]{(byte) 0xF7, (byte) 0xF1, 0x34, (byte) session.userCount, userIndex});
        System.out.println("readNextUser characteristic_1: " + session.gatt.writeCharacteristic(session.commandCharacteristic));
    }
}
