/*
 * Device handler for one BLE meter model. It supplies its name, icon, label and code, hands out
 * lazily created connection, connector and callback objects, and turns a downloaded byte buffer
 * into Measurement entries. getConnectionCallback and getDeviceCallback return the same
 * LeonardoCallbacks instance, so connection and command traffic share its state. parse walks the
 * buffer record by record and adds a reading for each result; depending on the flag and context
 * bits it also adds a labelled entry or a text entry. build passes that output to
 * BleUtils.buildTracker.
 */
package com.fennenex.lib.devices.ble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennenex.app.R;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.devices.ble.beurer.BleDeviceHandler;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.text.Localizer;

import com.fennenex.lib.BleUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class WellionLeonardoDevice extends BleDevice {
    private BleConnection recordStore;
    private LeonardoCallbacks commandHandler;
    private BleDeviceHandler connector;

    public WellionLeonardoDevice() {
        super(27);
    }

    @Override
    public String getName() {
        return "Wellion LEONARDO GLU/KET BTE ";
    }

    @Override
    public Bitmap getIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.wellion_leonardo);
    }

    @Override
    public String getLabel() {
        return "WELLWW";
    }

    @Override
    public int getCode() {
        return 36;
    }

    @Override
    public CountingTracker build(Vector output, SyncRequest settings, Context context) {
        return BleUtils.buildTracker(output, settings, context);
    }

    @Override
    public Vector parse(byte[] buffer, SyncRequest settings, Context context) {
        Vector output = new Vector();
        // If LeonardoCallbacks reports a count of zero or less, the body never runs and an empty
        // Vector is returned.
        boolean complete = LeonardoCallbacks.getRecordCount() <= 0;

        // The end test sits in the update clause; with no data the body never runs. A continue still
        // runs the update, so skipped entries do not stall idx. Each pass consumes 7 bytes.
        for (int idx = 0; !complete; complete = idx >= LeonardoCallbacks.getRecordCount()) {
            // Byte 1: <1 bit: type> <6 bit: year>
            boolean instruction = ((buffer[idx] >> 7) & 0x01) != 0 ? true : false; // 1-bit
            // Bit 7 of this byte selects the text-entry branch below; the low 6 bits give the
            // years after 2000. E.g. 0x95 sets the flag with a year offset of 21.
            int year = 2000 + (buffer[idx++] & 0x3F); // 6-bit

            // Byte 2: <4 bit: month> <2 bit: type>
            int month = (buffer[idx] >>> 4) & 0x0F; // 4-bit
            int type = (buffer[idx++] & 0x03); // 2-bit: 0 = no context, 1 = P1, 2 = P2

            // Byte 3: <5 bit: day>
            int day = buffer[idx++] & 0x1F; // 5-bit

            // Byte 4: <5 bit: hours>, byte 5: <6 bit: minutes>
            int hours = buffer[idx++] & 0x1F; // 5-bit
            int minutes = buffer[idx++] & 0x3F; // 6-bit
            // The value is big-endian in the record's last two bytes: 0x01, 0x2C give 300.
            int value = ((buffer[idx++] & 0xFF) << 8) | (buffer[idx++] & 0xFF);
            LightReading reading = null;
            int date = androidx.core.app.AppHelpers.makeDate(year, month, day);
            // Time is packed as hours*100+minutes: hour 14, minute 5 gives 1405.
            int time = hours * 100 + minutes;
            Measurement record = null;

            if (!instruction) {
                reading = new LightReading();
                reading.setValue(String.valueOf(value));
                reading.setFrequency((byte) 1);
                reading.setType(1);
                // Every result is added as a reading first; the switch below may then add a
                // second, labelled entry.
                BleUtils.addMeasurement(reading, date, time, "472", output);

                switch (type) {
                    case 0:
                        // No context...
                        if (value > 630) {
                            record = new Measurement(labelRecord(reading, "HI"), date, time, "472");
                        } else if (value < 20) {
                            record = new Measurement(labelRecord(reading, "LO"), date, time, "472");
                        } else {
                            continue;
                        }

                        break;

                    case 1:
                        // P1...
                        if (value > 630) {
                            record = new Measurement(labelRecord(reading, "HI | P1"), date, time, "472");
                        } else if (value < 20) {
                            record = new Measurement(labelRecord(reading, "LO | P1"), date, time, "472");
                        } else {
                            record = new Measurement(labelRecord(reading, "P1"), date, time, "472");
                        }
                        break;

                    case 2:
                        // P2...
                        if (value > 630) {
                            record = new Measurement(labelRecord(reading, "HI | P2"), date, time, "472");
                        } else if (value < 20) {
                            record = new Measurement(labelRecord(reading, "LO | P2"), date, time, "472");
                        } else {
                            record = new Measurement(labelRecord(reading, "P2"), date, time, "472");
                        }
                        break;

                    default:
                        // Type 3 adds nothing beyond the reading.
                        continue;
                }
            } else {
                String message;

                // The flagged branch adds an MC entry, then a type-7 text reading: the formatted
                // time followed by localized text 1816 with %1 replaced by the converted value.
                output.add(new Measurement(labelRecord(reading, "MC"), date, time, "472"));
                reading = new LightReading();
                message = androidx.core.app.AppHelpers.timeText(time, context);
                Localizer localizer = Localizer.getInstance(context);
                String readingText = localizer.getText(context, "1816");
                String value1 = UnitFormatter.convertSingleValue(String.valueOf(value), context);
                reading.setValue(message + ": " + readingText.replaceAll("%1", value1));
                reading.setFrequency((byte) 0);
                reading.setType(7);
                record = new Measurement(reading, date, time, "472");
            }

            // Reached on every path except the two continues.
            output.add(record);
        }

        for (int i = 0; i < output.size(); i++) {
        }

        return output;
    }

    @Override
    public byte[] transfer(InputStream in, OutputStream out, SyncRequest settings) {
        return null;
    }


    @Override
    public BleConnection getConnection() {
        // Created once and reused on later calls.
        if (recordStore == null) {
            recordStore = new BleConnection();
        }

        return recordStore;
    }

    @Override
    public com.fennenex.lib.listeners.ConnectionCallback getConnectionCallback() {
        if (commandHandler == null) {
            // getDeviceCallback checks the same field, so whichever of the two runs first creates
            // the single instance both return.
            commandHandler = new LeonardoCallbacks();
        }

        return commandHandler;
    }

    @Override
    public boolean isSpecialDevice() {
        return true;
    }

    @Override
    public BleConnectionListener getConnector(Activity activity) {
        if (connector == null) {
            connector = new BleDeviceHandler(this);
        }

        // The handler is cached, but its activity is updated on every call.
        connector.setActivity(activity);
        return connector;
    }

    @Override
    public ConnectionListener getConnectionListener() {
        return null;
    }

    @Override
    public ServiceCallback getServiceCallback() {
        return null;
    }

    @Override
    public DeviceCallback getDeviceCallback() {
        if (commandHandler == null) {
            commandHandler = new LeonardoCallbacks();
        }

        return commandHandler;
    }

    public LightReading labelRecord(LightReading object, String label) {
        // The result depends only on label; each call creates a new reading through
        // BleUtils.createReading.
        return BleUtils.createReading(label, (byte) 1, 2);
    }
}
