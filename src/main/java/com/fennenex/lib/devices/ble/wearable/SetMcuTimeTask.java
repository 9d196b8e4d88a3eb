/*
 * Writes the 16-byte clock command with the weight-unit and time-format preferences and the
 * current local date and time. startClockSync runs it on its own thread, and the device's
 * acknowledgement makes BleSession send the system time next. The preferences come from the
 * AppSettings2 and ProfileSettings singletons, fetched with a null context.
 */
package com.fennenex.lib.devices.ble.wearable;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;

import java.util.Calendar;

class SetMcuTimeTask implements Runnable {
    @Override
    public void run() {
        AppSettings2 appSettings = AppSettings2.getInstance(null); //context
        int time = appSettings.isAmPm() ? 1 : 0;
        // 1 unless the profile uses kilograms.
        int unit = (false == ProfileSettings.getInstance(null).isWeightInKg()) ? 1 : 0;

        byte bytes[] = new byte[16];

        // Start Byte
        bytes[0] = (byte)0xBE;

        // Befehlscode (Set MCU Time)
        bytes[1] = (byte)0x01;
        // Command Number
        bytes[2] = (byte)0x01;
        bytes[3] = (byte)0xFE;

        // Weight Unit (0 for KG, 1 for LBS)
        bytes[4] = (byte)unit;
        // Time Formate (0 for 24 hour, 1 for AM/PM)
        bytes[5] = (byte)time;

        bytes[6] = (byte)0x00;
        bytes[7] = (byte)0x00;

        // Read once, so every date and time field comes from the same instant.
        Calendar c = Calendar.getInstance();

        // Year
        bytes[8] = (byte)((c.get(Calendar.YEAR) >> 8) & 0xFF);
        bytes[9] = (byte)(c.get(Calendar.YEAR) & 0xFF);

        // month
        bytes[10] = (byte)((c.get(Calendar.MONTH)+1) & 0xFF);

        // day
        bytes[11] = (byte)(c.get(Calendar.DAY_OF_MONTH) & 0xFF);

        // day of week
        int day =  c.get(Calendar.DAY_OF_WEEK)-1;
        // Calendar numbers Sunday 1 to Saturday 7. Subtracting 1 and mapping 0 to 7 gives Monday 1
        // to Sunday 7; for example, Wednesday 4 becomes 3.
        if(day == 0) day = 7;
        bytes[12] = (byte)day;

        // hour
        bytes[13] = (byte)(c.get(Calendar.HOUR_OF_DAY) & 0xFF);
        // Minute
        bytes[14] = (byte)(c.get(Calendar.MINUTE) & 0xFF);
        // Second
        bytes[15] = (byte)0x00;

        session.settingsCharacteristic.setValue(bytes);
        // The write completes asynchronously. The chain continues only when the acknowledgement
        // notification arrives.
        session.gatt.writeCharacteristic(session.settingsCharacteristic);
    }

    final BleSession session;

    SetMcuTimeTask(BleSession session) {
        this.session = session;
    }
}
