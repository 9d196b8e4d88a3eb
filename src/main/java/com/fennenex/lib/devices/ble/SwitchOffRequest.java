/*
 * A Runnable that writes a fixed 8-byte switch-off frame, using the same 0x51 … 0xa3 framing as
 * the record request. Its last byte is a constant rather than a computed checksum, and no watchdog
 * is reset.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class SwitchOffRequest implements Runnable {
	final BluetoothGattCharacteristic characteristic;
	final BluetoothGatt gatt;

	SwitchOffRequest(BleGattManager owner, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
		this.characteristic = characteristic;
		this.gatt = gatt;
	}

	@Override
	public void run() {
		System.out.println("Request switch off");
		byte[] data = new byte[8];
		data[0] = 0x51;
		data[1] = 0x50; //Switch off command
		data[6] = (byte) 0xa3;
		data[7] = 0x44;
		this.characteristic.setValue(data);
		this.gatt.writeCharacteristic(this.characteristic);
	}
}
