/*
 * Writes a five-byte F7 F1 34 request carrying the controller's userCount and the slot number
 * given at construction, recording the bytes in lastValue before the write.
 */
package com.fennenex.lib.devices.ble.scale;

class ReadNextUserTask2 implements Runnable {
	
	/**
	 * Sent unchanged as the final byte of the request.
	 */
	final byte userIndex;
	final ScaleGattCallback controller;
	
	
	@Override
	public void run() {
		byte[] value = new byte[] {(byte) 0xF7, (byte) 0xF1, (byte) 0x34, (byte) controller.userCount, userIndex };
		controller.lastValue = value;
		controller.characteristic.setValue(value);
		System.out.println(new StringBuilder().append("readNextUser characteristic_1: ").append(controller.gatt.writeCharacteristic(controller.characteristic)).toString());
		
	}
	

	ReadNextUserTask2(ScaleGattCallback controller, byte userIndex) {
		this.controller = controller;
		this.userIndex = userIndex;
	}
}
