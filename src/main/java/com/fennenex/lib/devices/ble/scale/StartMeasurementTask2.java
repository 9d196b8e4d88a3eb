/*
 * Sends the F7 40 command carrying the 8-byte code of the user's slot, first loading that slot
 * from a 16-character hex title when there is one. It then writes the code back into the title as
 * uppercase hex, so later runs send the same code.
 */
package com.fennenex.lib.devices.ble.scale;

class StartMeasurementTask2 implements Runnable{

	final ScaleGattCallback controller;
	
	
	@Override
	public void run() {
		// Reset to a fresh 15-byte buffer before each measurement.
		controller.storedValue = new byte[15];
		// getLowThreshold() is a 1-based slot number, so a value of 1 reads userRecords[0..7].
		int index = controller.user.getLowThreshold() - 1;
		// Each hex pair becomes one byte, for example "0AFF..." gives 0x0A then 0xFF; a non-hex
		// character makes parseInt throw NumberFormatException.
		if(controller.user.getTitle() != null && controller.user.getTitle().length() == 16) {
			for(int i = 0; i < 8; i++) {
				controller.userRecords[index * 8 + i] = (byte) Integer.parseInt(controller.user.getTitle().substring(i * 2, i * 2 + 2), 16);
			}
		}
		
		byte[] value = new byte[] {(byte) 0xF7, (byte) 0x40,
				controller.userRecords[index * 8], controller.userRecords[index * 8 + 1], controller.userRecords[index * 8 + 2],
				controller.userRecords[index * 8 + 3], controller.userRecords[index * 8 + 4], controller.userRecords[index * 8 + 5],
				controller.userRecords[index * 8 + 6], controller.userRecords[index * 8 + 7]
		};
		
		controller.lastValue = value;
		
		String code = "";
		for(int i = 0; i < 8; i++) {
			code = new StringBuilder().append(code).append(String.format("%02X", (controller.userRecords[index * 8 + i] & 0xff))).toString();
		}
		System.out.println(new StringBuilder().append("ConsentCode: ").append(code).toString());
		
		controller.user.setTitle(code);
		
		controller.characteristic.setValue(value);
		System.out.println(new StringBuilder().append("startTakeMeasurement characteristic_1: ").append(controller.gatt.writeCharacteristic(controller.characteristic)).toString());
		
	}
	
	
	StartMeasurementTask2(ScaleGattCallback controller) {
		this.controller = controller;
	}
}
