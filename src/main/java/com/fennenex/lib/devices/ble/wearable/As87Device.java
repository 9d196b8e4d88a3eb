/*
 * Describes the AS87 wearable to the shared BLE device framework and turns its synced activity
 * buffer into step readings. Helper objects are created on first use and then kept.
 * getDeviceCallback builds the BleSession that getConnectionCallback also returns. getConnector
 * builds one BeurerAsDeviceHandler and hands it each Activity it is given. parse walks the buffer
 * that BleSession fills and emits one reading for each day with a positive step count. build
 * passes that list to BleUtils to produce the tracker, and transfer does no stream I/O.
 */
package com.fennenex.lib.devices.ble.wearable;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.AppHelpers;

import com.fennenex.app.R;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.BleConnection;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.beurer.BeurerAsDeviceHandler;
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

public class As87Device extends BleDevice {

    private BleConnection           config;
    private BeurerAsDeviceHandler         controller;
    private BleSession              session;

    public As87Device() {
        // 15 matches the 15 daily records parse reads.
        super(15);
    }

    @Override
    public String getName() {
        return "AS87";
    }

    @Override
    public Bitmap getIcon(Context context) {
        Resources resources = context.getResources();
        return BitmapFactory.decodeResource(resources, R.drawable.as_87);
    }

    @Override
    public BleConnection getConnection() {
        if (config == null)
            config = new BleConnection();
        return config;
    }

    /**
     * Returns the session built by getDeviceCallback, so it yields null if called before
     * getDeviceCallback has run.
     */
    @Override
    public ConnectionCallback getConnectionCallback() {
        return session;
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
    public BleConnectionListener getConnector(Activity activity) {
        if (controller == null)
            controller = new BeurerAsDeviceHandler(this);
        // The handler is reused across calls but is given each new Activity passed in.
        controller.setActivity(activity);
        return controller;
    }

    @Override
    public DeviceCallback getDeviceCallback() {
        if (session == null)
            session = new BleSession();
        return session;
    }

    @Override
    public boolean isSpecialDevice() {
        return true;
    }

    @Override
    public String getLabel() {
        return "AS87";
    }

    @Override
    public int getCode() {
        return 36;
    }

    @Override
    public Vector parse(byte[] bytes, SyncRequest userSettings, Context context) {
        Vector r = new Vector(15);
        // 15 days of 8 bytes each: year (2), month, day, step count (4)
        for (int a = 0; a < 15; a++) {
            int b = ((int) bytes[a * 8] & 0xFF) << 8;
            b |= (int) bytes[(a * 8) + 1] & 0xFF;
            int c = (int) bytes[(a * 8) + 2] & 0xFF;
            int d = (int) bytes[(a * 8) + 3] & 0xFF;
            int e = ((int) bytes[(a * 8) + 4] & 0xFF) << 24;
            e |= ((int) bytes[(a * 8) + 5] & 0xFF) << 16;
            e |= ((int) bytes[(a * 8) + 6] & 0xFF) << 8;
            e |= (int) bytes[(a * 8) + 7] & 0xFF;
            // Days with zero steps are skipped, which covers days the device reported no data for,
            // since BleSession leaves those records zeroed. A count whose first byte is 0x80 or
            // higher becomes a negative int and is skipped as well.
            if (e > 0) {
                LightReading reading = new LightReading();
                reading.setValue(String.valueOf(e));
                reading.setFrequency((byte) 1);
                reading.setType(114);
                // The date comes from the record's own year, month and day bytes, not from where
                // the record sits in the buffer.
                BleUtils.addReading(reading, AppHelpers.makeDate(b, c, d), 1200, "392", r);
            }
        }
        return r;
    }

    @Override
    public CountingTracker build(Vector list, SyncRequest userSettings, Context context) {
        return BleUtils.buildTracker(list, userSettings, context);
    }

    @Override
    public byte[] transfer(InputStream is, OutputStream os, SyncRequest userSettings) {
        return new byte[0];
    }

}
