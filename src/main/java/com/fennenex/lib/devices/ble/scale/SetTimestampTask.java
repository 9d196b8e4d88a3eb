/*
 * Sends the current Unix time in seconds as a five-byte E9 command and records it in lastValue.
 */
package com.fennenex.lib.devices.ble.scale;

class SetTimestampTask implements Runnable {

	final ScaleGattCallback controller;
	
	
	@Override
	public void run() {
		long timestamp = System.currentTimeMillis() / 1000;
		
		// Big-endian, unlike the little-endian codes in the other tasks, and only the low 32 bits
		// of the seconds count are sent.
		byte[] value = new byte[] {(byte) 0xE9, (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp};
		controller.lastValue = value;
		controller.characteristic.setValue(value);
		System.out.println(new StringBuilder().append("setTimestamp characteristic_1: ").append(controller.gatt.writeCharacteristic(controller.characteristic)).toString());
		
	}
	
	
	SetTimestampTask(ScaleGattCallback controller) {
		this.controller = controller;
	}
}
