/*
 * Describes the AS97 wearable to the shared BLE device framework and converts its synced activity
 * buffer into step readings. It works the same way as the AS87 class. A BleSession is created by
 * getDeviceCallback and also served as the connection callback, and a single BeurerAsDeviceHandler
 * is rebound to each Activity given to getConnector. parse reads 15 eight-byte day records from
 * the buffer BleSession fills, tagging readings with "404" where the AS87 uses "392". build hands
 * the list to BleUtils, and transfer returns an empty array.
 */
package com.fennenex.lib.devices.ble.wearable;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.DrawableRes;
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

public class As97Device extends BleDevice {

    private BleConnection           config;
    private BeurerAsDeviceHandler         controller;
    private BleSession              session;

    public As97Device() {
        // 21 is passed to the base class, while parse still reads only 15 records.
        super(21);
    }

    @Override
    public String getName() {
        return "AS97";
    }

    @Override
    public Bitmap getIcon(Context context) {
        Resources resources = context.getResources();
        // The AS97 shows the as_87 drawable as its icon.
        @DrawableRes int resId = R.drawable.as_87;
        return BitmapFactory.decodeResource(resources, resId);
    }

    @Override
    public BleConnection getConnection() {
        if (config == null)
            config = new BleConnection();
        return config;
    }

    /**
     * Shares the session created in getDeviceCallback; before that call this returns null.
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
        // The same handler object is kept between calls and only its Activity changes.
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
        return "AS97";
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
            // Zero-step records are dropped; these include days the device had no data for. A
            // count with the top bit set turns negative as an int and is dropped too.
            if (e > 0) {
                LightReading reading = new LightReading();
                reading.setValue(String.valueOf(e));
                reading.setFrequency((byte) 1);
                reading.setType(114);
                // Year, month and day come from the record itself, not from the loop index.
                BleUtils.addReading(reading, AppHelpers.makeDate(b, c, d), 1200, "404", r);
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
