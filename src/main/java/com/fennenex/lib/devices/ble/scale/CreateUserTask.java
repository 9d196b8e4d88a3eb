/*
 * Writes an 18-byte create-user command to the session's command characteristic: a two-byte
 * prefix, a random 8-byte user code, the first three subtitle bytes, the birth date, one byte from
 * getHighThreshold and a gender byte. The code is also stored, little-endian, in the first eight
 * bytes of session.userCodes.
 */
package com.fennenex.lib.devices.ble.scale;

import java.security.SecureRandom;

class CreateUserTask implements Runnable {

    final UserDeviceHandler session;

    CreateUserTask(UserDeviceHandler session) {
        this.session = session;
    }

    @Override
    public void run() {

        // Masking with Long.MAX_VALUE clears the sign bit, which leaves a non-negative 63-bit
        // code.
        long userCode = new SecureRandom().nextLong() & Long.MAX_VALUE;

        // getBytes uses the platform default charset. A subtitle shorter than three bytes makes
        // the copy below throw ArrayIndexOutOfBoundsException.
        byte[] userName = session.userInfo.getSubtitle().getBytes();

        // Gender byte: bit 7 set unless the profile is female.
        byte gender = (byte) (0x83);

        if (session.userInfo.isEnabled())
            gender = (byte) 0x03;

        System.out.println("New User UUID");
        for (int i = 0; i < 8; i++) {
            session.userCodes[i] = (byte) (userCode >> (8 * i));
        }

        System.out.println();

        // getMinRange is read as a decimal yyyymmdd number: year = value / 10000, the month is the
        // hundreds pair and the day is the last two digits.
        int year = session.userInfo.getMinRange() / (10000);
        int month = (session.userInfo.getMinRange() % 10000) / 100;
        int day = ((session.userInfo.getMinRange() % 10000) % 100);

        byte[] buffer = new byte[18];
        buffer[0] = (byte) 0xF7;
        buffer[1] = 0x31;
        buffer[2] = (byte) (userCode);
        buffer[3] = (byte) (userCode >> 8);
        buffer[4] = (byte) (userCode >> 16);
        buffer[5] = (byte) (userCode >> 24);
        buffer[6] = (byte) (userCode >> 32);
        buffer[7] = (byte) (userCode >> 40);
        buffer[8] = (byte) (userCode >> 48);
        buffer[9] = (byte) (userCode >> 56);
        buffer[10] = userName[0];
        buffer[11] = userName[1];
        buffer[12] = userName[2];
        // The year is stored as an offset from 1900.
        buffer[13] = (byte) (year - 1900);
        buffer[14] = (byte) month;
        buffer[15] = (byte) day;
        buffer[16] = (byte) session.userInfo.getHighThreshold();
        buffer[17] = gender;

        session.commandCharacteristic.setValue(buffer);
        System.out.println("createUser characteristic_1: " + session.gatt.writeCharacteristic(session.commandCharacteristic));

    }
}
