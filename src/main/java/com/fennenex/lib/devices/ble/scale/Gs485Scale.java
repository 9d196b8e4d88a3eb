/*
 * Describes a Beurer Bluetooth LE scale model to the device framework. A notification payload
 * becomes a single weight reading stamped with the phone's current date, and build hands those
 * readings to BleUtils.buildTracker. The GATT exchange is handled by a ScaleGattCallback, and the
 * connection, that callback and the UI connector are each created once per instance and then
 * reused. The remaining callbacks and the stream transfer return null.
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
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.BleUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

public class Gs485Scale extends BleDevice {

    @Override
    public String getLabel() {
        return "GS485";
    }

    @Override
    public Bitmap getIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.gs_485);
    }

    @Override
    public String getName() {
        return "Beurer GS485";
    }

    public boolean isMetric() {
        // This is not an override and it always reports false.
        return false;
    }

    public Gs485Scale() {
        // The value is handed to BleDevice as is; the sibling classes use 16 and 24.
        super(20);
    }

    @Override
    public int getCode() {
        // The same code is used by the sibling scale classes, so it does not identify this model
        // on its own.
        return 36;
    }

    @Override
    public Vector parse(byte[] packet, SyncRequest syncRequest, Context context) {
        Vector records = new Vector(1);

        // Bytes 0 and 1 form an unsigned big-endian value between 0 and 65535. A packet with fewer
        // than two bytes throws ArrayIndexOutOfBoundsException.
        int weightInt = (packet[0] & 0xFF) << 8 | packet[1] & 0xFF;

        // The device sends no date here, so today's date is taken from the phone; Calendar.MONTH
        // is zero-based.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Raw units of 0.05 turn 1000 into 50.0. When isVisible() is false the 2.2046
        // pounds-per-kilogram factor gives about 110.23, which rounding reduces to 110.2.
        float weightFloat = weightInt * 0.05f;
        if (!deviceSettings.isVisible()) {
            weightFloat = weightFloat * 2.2046f;
        }

        System.out.println("WeightInt: " + weightInt);
        System.out.println("WeightFloat: " + weightFloat);

        int date = AppHelpers.makeDate(year, month, day);

        LightReading lightReading = new LightReading();
        lightReading.setValue(UnitFormatter.roundToOneDecimal(weightFloat));
        // Frequency 0 and type 9 never change for this model.
        lightReading.setFrequency((byte) 0);
        lightReading.setType(9);

        // Only the tag "402" differs here from the sibling classes; the slot is 0.
        BleUtils.addReading(lightReading, date, 0, "402", records);
        return records;
    }

    @Override
    public CountingTracker build(Vector records, SyncRequest syncRequest, Context context) {
        return BleUtils.buildTracker(records, syncRequest, context);
    }

    @Override
    public byte[] transfer(InputStream in, OutputStream out, SyncRequest request) {
        return null;
    }

    private BleConnection gattProtocol;

    @Override
    public BleConnection getConnection() {
        // Created on first request so one BleConnection serves all callers of this instance.
        if (gattProtocol == null) {
            gattProtocol = new BleConnection();
        }
        return gattProtocol;
    }

    @Override
    public ConnectionCallback getConnectionCallback() {
        return null;
    }

    @Override
    public ConnectionListener getConnectionListener() {
        return null;
    }

    private ScaleGattCallback protocol;

    @Override
    public ServiceCallback getServiceCallback() {
        // Sharing a single ScaleGattCallback keeps its session state across calls to this getter.
        if (protocol == null) {
            protocol = new ScaleGattCallback();
        }
        return protocol;
    }

    private BeurerBF2DeviceHandler uiHelper;

    @Override
    public BleConnectionListener getConnector(Activity activity) {
        // Constructed once around this device, with its activity reset to the latest caller's on
        // every call.
        if (uiHelper == null) {
            uiHelper = new BeurerBF2DeviceHandler(this);
        }
        uiHelper.setActivity(activity);
        return uiHelper;
    }

    @Override
    public DeviceCallback getDeviceCallback() {
        return null;
    }

    @Override
    public String getConfiguration() {
        return deviceSettings.getTitle();
    }

    @Override
    public void setConfiguration(String name) {
        // Null or empty names leave the stored title as it was.
        if (name != null && name.length() > 0) {
            deviceSettings.setTitle(name);
        }
    }
}
