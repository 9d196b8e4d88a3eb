/*
 * A Runnable that writes one 8-byte frame requesting the second part of a stored record, so the
 * request can be scheduled. It resets the owner's watchdog just before writing, and the frame ends
 * with a checksum from BleGattManager.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class RecordPart2Request implements Runnable {
	final int recordIndex;
	final BluetoothGattCharacteristic characteristic;
	final BluetoothGatt gatt;
	final BleGattManager owner;

	RecordPart2Request(BleGattManager owner, int recordIndex, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
		this.owner = owner;
		this.recordIndex = recordIndex;
		this.characteristic = characteristic;
		this.gatt = gatt;
	}

	@Override
	public void run() {
		System.out.println(System.currentTimeMillis() + " requestRecordPart2");
		byte[] data = new byte[8];
		data[0] = 0x51;
		data[1] = 38; // Request record part 2 command
		// The index is sent low byte first, so 300 gives 0x2C then 0x01; bits above 16 are
		// dropped.
		data[2] = (byte) this.recordIndex;
		data[3] = (byte) (this.recordIndex >> 8); // MSB
		data[6] = (byte) 0xa3;
		data[7] = BleGattManager.checksum(owner, data);
		owner.watchdog.reset();
		this.characteristic.setValue(data);
		this.gatt.writeCharacteristic(this.characteristic);
	}
}
