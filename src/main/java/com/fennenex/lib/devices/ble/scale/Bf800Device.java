/*
 * Describes one BLE scale to the shared device framework: fixed label, code, icon and name, a
 * configuration string that is only the settings title, and helper objects that are built on first
 * request and reused. Raw payloads go through parse, which reads a weight from the first two
 * bytes, stamps it with today's date and hands it to BleUtils.addRecord. build then wraps the
 * collected records into a tracker through BleUtils.createTracker. The three listener and callback
 * getters return null.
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
import com.fennenex.lib.devices.ble.beurer.BeurerBF2DeviceHandler;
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
import java.util.Calendar;
import java.util.Vector;

public class Bf800Device extends BleDevice {

    /**
     * Created on the first getServiceCallback call; every later call returns this same object.
     */
    private UserDeviceHandler dataStore;

    /**
     * Built on the first getConnector call; later calls reuse it and only replace its Activity.
     */
    private BeurerBF2DeviceHandler pairing;

    private BleConnection protocol;

    public Bf800Device() {
        super(18);
    }

    @Override
    public String getLabel() {
        return "BF800";
    }

    @Override
    public int getCode() {
        return 36;
    }

    @Override
    public Bitmap getIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bf_800);
    }

    @Override
    public String getName() {
        return "Beurer BF800-B";
    }

    @Override
    public String getConfiguration() {
        return deviceSettings.getTitle();
    }

    @Override
    public void setConfiguration(String val) {
        // Null or empty input is ignored, so the current title stays in place.
        if (val != null && val.length() > 0) {
            deviceSettings.setTitle(val);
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
            this.pairing = new BeurerBF2DeviceHandler(this);
        }
        // Runs on every call, not just on creation, so the cached handler always holds the
        // Activity passed most recently.
        this.pairing.setActivity(activity);
        return this.pairing;
    }

    @Override
    public ServiceCallback getServiceCallback() {
        if (this.dataStore == null) {
            this.dataStore = new UserDeviceHandler();
        }
        return this.dataStore;
    }

    @Override
    public BleConnection getConnection() {
        // Created lazily and then reused, so all callers get one shared connection object.
        if (this.protocol == null) {
            this.protocol = new BleConnection();
        }
        return this.protocol;
    }

    @Override
    public Vector parse(byte[] payload, SyncRequest req, Context ctx) {
        Vector records = new Vector(1);
        // Big-endian 16-bit raw weight, so the payload must hold at least two bytes; for example,
        // 0x06, 0x40 gives 1600.
        int weightInt = (payload[1] & 255) | ((payload[0] & 255) << 8);

        // The payload carries no date, so the reading is stamped with the phone's current day;
        // Calendar.MONTH counts from 0, which is why one is added to it.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // 0.05 kg per step: 1600 gives 80.0, and when isVisible is false the pound factor turns
        // that into 176.368 before roundToOneDecimal.
        float weightFloat = 0.05f * (float) weightInt;
        if (!deviceSettings.isVisible()) {
            // kilograms to pounds
            weightFloat = weightFloat * 2.2046f;
        }
        System.out.println("WeightInt: " + weightInt);
        System.out.println("WeightFloat: " + weightFloat);

        int date = androidx.core.app.AppHelpers.makeDate(year, month, day);
        LightReading lr = new LightReading();
        lr.setValue(UnitFormatter.roundToOneDecimal(weightFloat));
        lr.setFrequency((byte) 0);
        lr.setType(9);
        BleUtils.addRecord(lr, date, 0, "400", records);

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
        // This device yields its records through parse, not through a stream conversion.
        return null;
    }
}
