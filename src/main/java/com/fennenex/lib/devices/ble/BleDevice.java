/*
 * Base class for Bluetooth LE device handlers. Subclasses supply the connector, the connection and
 * the callback objects that drive a session. This class holds the SyncRequest settings and returns
 * neutral defaults for info, configuration and serial prefix.
 */
package com.fennenex.lib.devices.ble;

import android.app.Activity;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;

public abstract class BleDevice extends DeviceHandler {
    /**
     * Null until initSettings runs; getSettings returns whatever that call last stored.
     */
    protected SyncRequest deviceSettings;

    public BleDevice(int code) {
        super(code);
    }

    public SyncRequest getSettings() {
        return deviceSettings;
    }

    public void setInfo(String info) {
    }

    public String getConfiguration() {
        return null;
    }

    public void setConfiguration(String configuration) {
    }

    public boolean usesDefaultProtocol() {
        // Every subclass except Bf700Scale (which overrides this) uses the default protocol.
        return true;
    }

    public abstract BleConnectionListener getConnector(Activity activity);

    public abstract BleConnection getConnection();

    /**
     * True only for instances of CignusProfiLineDevice, unless a subclass overrides it.
     */
    public boolean isSpecialDevice() {
        return this instanceof CignusProfiLineDevice;
    }

    public abstract ConnectionListener getConnectionListener();

    public abstract ServiceCallback getServiceCallback();

    public abstract com.fennenex.lib.listeners.ConnectionCallback getConnectionCallback();

    public abstract DeviceCallback getDeviceCallback();

    public String getSerialPrefix() {
        return "";
    }

    public void initSettings() {
        // Each call replaces any earlier settings object with a fresh SyncRequest.
        deviceSettings = new SyncRequest();
    }
}
