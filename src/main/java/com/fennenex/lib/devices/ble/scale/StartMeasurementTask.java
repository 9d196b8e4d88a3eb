/*
 * Picks the 8-byte user code for the profile's slot, refreshing it from the title when the title
 * holds 16 hex characters. It then writes the 10-byte command 0xF7 0x40 plus the code, and stores
 * the code back in the title as uppercase hex. storedValue is first reset to a new 15-byte array.
 */
package com.fennenex.lib.devices.ble.scale;

class StartMeasurementTask implements Runnable {

    final UserDeviceHandler session;

    StartMeasurementTask(UserDeviceHandler session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.storedValue = new byte[15];

        // The low threshold is a 1-based slot, so slot 1 uses bytes 0 to 7 of userCodes and slot 2
        // uses bytes 8 to 15.
        int userNumber = session.userInfo.getLowThreshold() - 1;

        // A title such as "0102030405060708" is parsed two hex digits per byte into 0x01 through
        // 0x08; a title of any other length leaves the stored code as it is.
        if (session.userInfo.getTitle() != null && session.userInfo.getTitle().length() == 16) {
            for (int i = 0; i < 8; i++) {
                session.userCodes[userNumber * 8 + i] = (byte) Integer.parseInt(session.userInfo.getTitle().substring(2 * i, 2 * i + 2), 16);
            }
        }

        byte[] buffer = new byte[10];
        buffer[0] = (byte) 0xF7;
        buffer[1] = 0x40;

        buffer[2] = session.userCodes[userNumber * 8];
        buffer[3] = session.userCodes[userNumber * 8 + 1];
        buffer[4] = session.userCodes[userNumber * 8 + 2];
        buffer[5] = session.userCodes[userNumber * 8 + 3];
        buffer[6] = session.userCodes[userNumber * 8 + 4];
        buffer[7] = session.userCodes[userNumber * 8 + 5];
        buffer[8] = session.userCodes[userNumber * 8 + 6];
        buffer[9] = session.userCodes[userNumber * 8 + 7];

        // %02X gives uppercase hex, two digits per byte, so the title becomes 16 characters and is
        // parsed back on the next run.
        String str = "";
        for (int i = 0; i < 8; i++) {
            str = str + String.format("%02X", session.userCodes[userNumber * 8 + i] & 0XFF);
        }

        session.userInfo.setTitle(str);

        session.commandCharacteristic.setValue(buffer);
        System.out.println("startTakeMeasurement characteristic_1: " + session.gatt.writeCharacteristic(session.commandCharacteristic));
    }
}
