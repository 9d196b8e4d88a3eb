/*
 * Writes the two-byte command 0xF7 0x33 to the session's command characteristic; the logged
 * boolean only shows whether Android accepted the write request.
 */
package com.fennenex.lib.devices.ble.scale;

class ReadProfilesTask implements Runnable {

    final UserDeviceHandler session;

    ReadProfilesTask(UserDeviceHandler session) {
        this.session = session;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) 0xF7;
        buffer[1] = 0x33;

        session.commandCharacteristic.setValue(buffer);
        System.out.println("startReadProfiles characteristic_1: " + session.gatt.writeCharacteristic(session.commandCharacteristic));
    }
}
