/*
 * Writes the 14-byte system-time command with the current local date, weekday, hour and minute,
 * with the AM/PM preference in the last byte. It runs after the MCU-time acknowledgement, and its
 * own acknowledgement makes BleSession start requesting day data. The layout differs from the MCU
 * command: it has no unit bytes, the weekday sits at byte 8 and the time format at byte 13.
 */
package com.fennenex.lib.devices.ble.wearable;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;

import java.util.Calendar;

class SetSystemTimeTask implements Runnable {
    @Override
    public void run() {
        AppSettings2 appSettings = AppSettings2.getInstance(null); //context
        int time = appSettings.isAmPm() ? 1 : 0;
        ProfileSettings.getInstance(null).isWeightInKg();

        byte bytes[] = new byte[14];

        // Start Byte
        bytes[0] = (byte)0xBE;

        // Befehlscode
        bytes[1] = (byte)0x01;
        // Command Number
        bytes[2] = (byte)0x02;
        bytes[3] = (byte)0xFE;

        Calendar c = Calendar.getInstance();

        // Year
        bytes[4] = (byte)((c.get(Calendar.YEAR) >> 8) & 0xFF);
        bytes[5] = (byte)(c.get(Calendar.YEAR) & 0xFF);

        // month
        bytes[6] = (byte)((c.get(Calendar.MONTH)+1) & 0xFF);

        // day
        bytes[7] = (byte)(c.get(Calendar.DAY_OF_MONTH) & 0xFF);

        // day of week
        int day =  c.get(Calendar.DAY_OF_WEEK)-1;
        // Same weekday mapping as the MCU command, so Sunday is sent as 7 and Monday as 1.
        if(day == 0) day = 7;
        bytes[8] = (byte)day;

        bytes[9] = (byte)0x00;

        // hour
        bytes[10] = (byte)(c.get(Calendar.HOUR_OF_DAY) & 0xFF);
        // Minute
        bytes[11] = (byte)(c.get(Calendar.MINUTE) & 0xFF);
        // Second
        bytes[12] = (byte)0x00;
        // time format
        bytes[13] = (byte)time;

        session.settingsCharacteristic.setValue(bytes);
        // Once the device acknowledges this write, requestNextDay asks for the first day.
        session.gatt.writeCharacteristic(session.settingsCharacteristic);
    }

    final BleSession session;

    SetSystemTimeTask(BleSession session) {
        this.session = session;
    }
}
