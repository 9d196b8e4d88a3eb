/*
 * Declares the six GATT events of Android's BluetoothGattCallback as interface methods.
 * ConnectionCallback, ConnectionListener, DeviceCallback and ServiceCallback all inherit them, so
 * every implementer must define all six, even those it does not use.
 */
package com.fennenex.lib.listeners;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattCallback {
	
	void onServicesDiscovered(BluetoothGatt gatt, int status);
	
	void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	
	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

	void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
	
	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
	
}
