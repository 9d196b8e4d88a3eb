/*
 * Writes an F7 4D command whose third byte is picked from the user's visibility flag, and records
 * it in lastValue.
 */
package com.fennenex.lib.devices.ble.scale;

class SetUnitTask2 implements Runnable {
	
	final ScaleGattCallback controller;
	
	
	@Override
	public void run() {
		// 0x01 when the user is visible, 0x02 otherwise.
		byte[] value = new byte[] {(byte) 0xF7, (byte) 0x4D, !controller.user.isVisible() ? (byte) 0x02 : (byte) 0x01};
		controller.lastValue = value;
		controller.characteristic.setValue(value);
		System.out.println(new StringBuilder().append("startSetUnit characteristic_1: ").append(controller.gatt.writeCharacteristic(controller.characteristic)).toString());
		
	}
	
	
	SetUnitTask2(ScaleGattCallback controller) {
		this.controller = controller;
	}
}
