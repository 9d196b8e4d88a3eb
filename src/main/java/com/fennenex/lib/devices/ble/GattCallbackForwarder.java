/*
 * Receives Android GATT callbacks and relays each one unchanged to a single replaceable
 * GattCallback, except remote RSSI results, which are only logged. Every forwarding method
 * dereferences the stored callback directly. registerCallback therefore has to be called before
 * the GATT connection starts delivering events.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.fennenex.lib.listeners.GattCallback;
import com.fennenex.lib.BleUtils;

import java.util.List;

/** Forwards BLE GATT events to the registered callback. */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattCallbackForwarder extends BluetoothGattCallback {

    /**
     * Holds one receiver; a later registerCallback replaces the earlier one rather than adding
     * another.
     */
    private GattCallback callback;

    public void registerCallback(GattCallback callback) {
    	System.out.println("registerIBleGattCallback: " + callback);
    	this.callback = callback;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    	callback.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    	callback.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    	callback.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    	callback.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    	callback.onDescriptorWrite(gatt, descriptor, status);
    }

    /**
     * RSSI results stop here and are never passed to the registered callback.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    	System.out.println("onReadRemoteRssi: " + rssi);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    	// Each discovered service UUID is logged before the callback learns that discovery
    	// finished.
    	List<BluetoothGattService> gattServices = gatt.getServices();
    	for (BluetoothGattService service : gattServices) {
    		System.out.println(BleUtils.toJString("Service: ").append(service.getUuid().toString()).toString());
    	}
    	callback.onServicesDiscovered(gatt, status);
    }
}
