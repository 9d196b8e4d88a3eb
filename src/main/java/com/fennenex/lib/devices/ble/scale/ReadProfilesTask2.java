/*
 * Writes the two-byte F7 33 command and keeps it in lastValue; the logged boolean only tells
 * whether writeCharacteristic started the write, not the device's reply.
 */
package com.fennenex.lib.devices.ble.scale;

class ReadProfilesTask2 implements Runnable {

	final ScaleGattCallback controller;
	
	
	@Override
	public void run() {
		byte[] value = new byte[] {(byte) 0xF7, (byte) 0x33};
		controller.lastValue = value;
		controller.characteristic.setValue(value);
		System.out.println(new StringBuilder().append("startReadProfiles characteristic_1: ").append(controller.gatt.writeCharacteristic(controller.characteristic)).toString());
		
	}
	
	
	ReadProfilesTask2(ScaleGattCallback controller) {
		this.controller = controller;
	}
}
