/*
 * Builds the 10-byte request for one day's activity and writes it to the session's settings
 * characteristic. It runs on its own thread started by requestNextDay, and the reply arrives
 * through BleSession's notification handler.
 */
package com.fennenex.lib.devices.ble.wearable;

import java.util.Calendar;

class RequestDayDataTask implements Runnable {
    @Override
    public void run() {
        Calendar date = Calendar.getInstance();
        // Steps back dayIndex whole days in milliseconds from now, so day 1 asks for yesterday's
        // date. The month is sent 1-based because Calendar.MONTH counts from 0.
        date.setTimeInMillis(date.getTimeInMillis()+-session.dayIndex*24*60*60*1000L);

        byte bytes[] = new byte[10];

        // Start Byte
        bytes[0] = (byte)0xBE;

        // Befehlscode (Activity Data)
        bytes[1] = (byte)0x02;
        // Command Number
        bytes[2] = (byte)0x01;
        bytes[3] = (byte)0xFE;

        // Year
        bytes[4] = (byte)((date.get(Calendar.YEAR) >> 8) & 0xFF);
        bytes[5] = (byte)(date.get(Calendar.YEAR) & 0xFF);

        // month
        bytes[6] = (byte)((date.get(Calendar.MONTH)+1) & 0xFF);

        // day
        bytes[7] = (byte)(date.get(Calendar.DAY_OF_MONTH) & 0xFF);

        // Hour
        bytes[8] = (byte)0x00;

        // Minute
        bytes[9] = (byte)0x00;

        session.settingsCharacteristic.setValue(bytes);
        session.gatt.writeCharacteristic(session.settingsCharacteristic);
    }

    final BleSession session;

    RequestDayDataTask(BleSession session) {
        this.session = session;
    }
}
