/*
 * Drives one GATT connection through the states unconnected, connecting, connected and
 * disconnected, and reports the outcome to a StatusListener. connect stores the listener,
 * registers a bond-state receiver once per instance and posts a ConnectGattTask on the main
 * looper. The GATT callbacks then advance the state: they start service discovery after a
 * successful connect and call onComplete once services are found. A failure or a drop after
 * connecting is reported through onMessage and leaves the state DISCONNECTED.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.fennenex.lib.listeners.GattCallback;
import com.fennenex.lib.listeners.StatusListener;

@SuppressLint("InlinedApi")
public class BleConnection implements GattCallback {

    /**
     * Values returned by getState.
     */
    private static final int UNCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int DISCONNECTED = 3;

    private int state = UNCONNECTED;

    private StatusListener callback;

    /**
     * Package-private and also set through setGatt, and disconnect calls methods on it, so it must
     * be set before disconnect is used.
     */
    BluetoothGatt gatt;

    private BondStateReceiver bondReceiver;

    private boolean bondReceiverRegistered = false;

    public BleConnection() {
        bondReceiver = new BondStateReceiver(this);
    }

    public void connect(final Context context, final BluetoothDevice device, final GattCallbackForwarder forwarder,
                        final StatusListener callback) {
        this.callback = callback;

        // Set before the task is posted, because onConnectionStateChange only handles a connect
        // result while the state is CONNECTING.
        this.state = CONNECTING;

        // The receiver is registered on the application context, not the passed one, and the flag
        // keeps a second connect on the same instance from registering it again.
        if (!bondReceiverRegistered) {
            context.getApplicationContext().registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            bondReceiverRegistered = true;
        }

        // The connect task runs on the main thread's looper, not on the caller's thread.
        Handler handler = new Handler(context.getMainLooper());

        handler.post(new ConnectGattTask(this, device, context, forwarder));
    }

    /**
     * Status: disconnect;
     *
     */
    public void disconnect() {

        this.state = DISCONNECTED;
        this.gatt.close();
        this.gatt.disconnect();
    }

    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    public int getState() {
        return this.state;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Special: internal callback from gatt
     * 
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                        final int newState) {
        System.out.println("DefaultBleConnector.onConnectionStateChange: " + status + " - " + newState);

        // A successful status with any newState other than STATE_CONNECTED changes nothing, and
        // the state stays CONNECTING. A failing status ends the attempt whatever newState says.
        if (this.state == CONNECTING) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    this.state = CONNECTED;
                    gatt.discoverServices();
            }
            } else {
                this.state = DISCONNECTED;
                this.callback.onMessage("Can't establish connection: " + status);
            }
        } else if (this.state == CONNECTED) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                this.state = DISCONNECTED;
                this.callback.onMessage("Connection broken!");
            }
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        // onComplete is the listener's only success signal, and it fires after discovery, not on
        // connect.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.state = DISCONNECTED;
            this.callback.onMessage("Can't discover services: " + status);
        } else {
            this.callback.onComplete();

        }
    }

    /* ab hier ungenutzt */

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
    }

}
