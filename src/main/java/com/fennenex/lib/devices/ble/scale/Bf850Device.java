/*
 * Adapts a second BLE scale to the shared device framework. Its identity values are fixed, and its
 * connector, service callback and connection are each created once and reused, while the listener
 * getters and transfer return null. Its configuration joins a number and the settings title into
 * one '|'-separated string, which setConfiguration reads back. parse decodes both the weight and
 * the measurement date from the payload and passes one reading to BleUtils.addRecord. build turns
 * the collected records into a tracker through BleUtils.createTracker.
 */
package com.fennenex.lib.devices.ble.scale;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennenex.app.R;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.BleConnection;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.beurer.BeurerBf1DeviceHandler;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.obj.CountingTracker;

import com.fennenex.lib.BleUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Bf850Device extends BleDevice {

    /**
     * Created on the first getServiceCallback call and returned unchanged afterwards.
     */
    private BleScaleDevice dataStore;

    private BeurerBf1DeviceHandler pairing;

    private BleConnection protocol;

    public Bf850Device() {
        super(19);
    }

    @Override
    public String getLabel() {
        return "BF850";
    }

    @Override
    public int getCode() {
        return 36;
    }

    @Override
    public Bitmap getIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bf_850);
    }

    @Override
    public String getName() {
        return "BF850";
    }

    @Override
    public String getConfiguration() {
        // Saved as "user|value", for example "2|abc"; setConfiguration splits on the same '|'
        // character.
        return deviceSettings.getLowThreshold() + "|"
                + deviceSettings.getTitle();
    }

    @Override
    public void setConfiguration(String val) {
        if (val != null && val.length() > 0) {
            // A limit of -1 keeps trailing empty fields, so "2|" yields an empty title instead of
            // a one-element array. The input needs an integer before the first '|' and at least
            // one '|', or parseInt or values[1] throws.
            String[] values = val.split("\\|", -1);
            deviceSettings.setLowThreshold(Integer.parseInt(values[0]));
            deviceSettings.setTitle(values[1]);
        }
    }

    public boolean needsPairing() {
        return false;
    }

    @Override
    public ConnectionListener getConnectionListener() {
        return null;
    }

    @Override
    public ConnectionCallback getConnectionCallback() {
        return null;
    }

    @Override
    public DeviceCallback getDeviceCallback() {
        return null;
    }

    @Override
    public BleConnectionListener getConnector(Activity activity) {
        if (this.pairing == null) {
            this.pairing = new BeurerBf1DeviceHandler(this);
        }
        // Set on every call, so the reused handler always holds the latest Activity.
        this.pairing.setActivity(activity);
        return this.pairing;
    }

    @Override
    public ServiceCallback getServiceCallback() {
        if (this.dataStore == null) {
            this.dataStore = new BleScaleDevice();
        }
        return this.dataStore;
    }

    @Override
    public BleConnection getConnection() {
        if (this.protocol == null) {
            this.protocol = new BleConnection();
        }
        return this.protocol;
    }

    @Override
    public Vector parse(byte[] payload, SyncRequest req, Context ctx) {
        Vector records = new Vector(1);
        // Little-endian 16-bit raw weight from bytes 1 and 2; byte 0 is not read. The payload
        // needs at least seven bytes. For example, 0x80, 0x3E gives 16000.
        int weightInt = (payload[1] & 255) | ((payload[2] & 255) << 8);
        // The year is little-endian in bytes 3 and 4. Month and day are single signed bytes,
        // passed to makeDate exactly as sent.
        int year = ((payload[4] & 255) << 8) | (payload[3] & 255);
        byte month = payload[5];
        byte day = payload[6];

        // 0.005 kg per step: 16000 gives 80.0, or 176.368 when isVisible is false and the pound
        // factor applies.
        float weightFloat = 0.005f * (float) weightInt;
        if (!deviceSettings.isVisible()) {
            // kilograms to pounds
            weightFloat = weightFloat * 2.2046f;
        }

        // Unlike a phone-clock stamp, the record keeps the date the payload reports.
        int date = androidx.core.app.AppHelpers.makeDate(year, month, day);
        LightReading lr = new LightReading();
        lr.setValue(UnitFormatter.roundToOneDecimal(weightFloat));
        lr.setFrequency((byte) 0);
        lr.setType(9);
        BleUtils.addRecord(lr, date, 0, "401", records);
        return records;
    }

    @Override
    public CountingTracker build(Vector records, SyncRequest request,
            Context ctx) {
        return BleUtils.createTracker(records, request, ctx);
    }

    @Override
    public byte[] transfer(InputStream dataStream, OutputStream debugStream,
            SyncRequest request) {
        // The stream is not read; null is returned on every call.
        return null;
    }
}
