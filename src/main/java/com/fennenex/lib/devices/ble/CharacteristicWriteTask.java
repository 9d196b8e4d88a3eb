/*
 * Runnable that writes one byte, taken from value, to the given characteristic over the given GATT
 * connection when it runs.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class CharacteristicWriteTask implements Runnable {
	final BleGattSession owner;
	final int value;
	final BluetoothGattCharacteristic characteristic;
	final BluetoothGatt gatt;

	CharacteristicWriteTask(BleGattSession owner, int value,
			BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
		this.owner = owner;
		this.value = value;
		this.characteristic = characteristic;
		this.gatt = gatt;
	}

	@Override
	public void run() {
		// The cast keeps only the low 8 bits, so 0x1FF is written as 0xFF.
		byte b = (byte) value;
		characteristic.setValue(new byte[] { b });
		gatt.writeCharacteristic(characteristic);
	}

}
