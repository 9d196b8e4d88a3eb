/*
 * Builds and writes a create-user command: a random 8-byte code, three bytes of getSubtitle(), a
 * date taken from getMinRange(), one byte of getHighThreshold() and a flag byte. The code is also
 * stored in userRecords slot 0, and lastValue keeps the bytes sent.
 */
package com.fennenex.lib.devices.ble.scale;

class CreateUserTask2 implements Runnable {

	final ScaleGattCallback controller;
	
	
	@Override
	public void run() {
		
		// Math.random() is below 1, so the code is never negative and its top byte is at most
		// 0x7F.
		long code = (long) (Math.random() * Long.MAX_VALUE);
		
		// Uses the platform default charset; fewer than three bytes makes the array literal below
		// throw ArrayIndexOutOfBoundsException.
		byte[] initials = controller.user.getSubtitle().getBytes();
		
		int index;
		if(controller.user.isEnabled()) {
			index = 0x03;
		} else {
			// 0x83 is 0x03 with the high bit set, used when the user is not enabled.
			index = 0x83;
		}
		
		
		System.out.println("New User UUID");
		for(int i = 0; i < 8; i++) {
			// Least significant byte first, the same order the command carries the code.
			controller.userRecords[i] = (byte) (code >> (8 * i));
			System.out.print(String.format("%02X", ((code >> (8 * i)) & 0xff)) + " ");
		}
		
		System.out.println();
		
		// getMinRange() is read as YYYYMMDD (year = v / 10000, month = middle two digits, day =
		// last two), and the year is sent as an offset from 1900.
		int year = controller.user.getMinRange() / 10000;
		int month = (controller.user.getMinRange() % 10000) / 100;
		int day = controller.user.getMinRange() % 100;
		
		byte[] value = new byte[] {
				(byte) 0xF7, (byte) 0x31,
				(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24),
				(byte) (code >> 32), (byte) (code >> 40), (byte) (code >> 48), (byte) (code >> 56),
				initials[0], initials[1], initials[2],
				(byte) (year - 1900), (byte) month, (byte) day,
				(byte) controller.user.getHighThreshold(),
				(byte) index
		};
		controller.lastValue = value;
		controller.characteristic.setValue(value);
		System.out.println(new StringBuilder().append("createUser characteristic_1: ").append(controller.gatt.writeCharacteristic(controller.characteristic)).toString());
		
	}
	
	
	CreateUserTask2(ScaleGattCallback controller) {
		this.controller = controller;
	}
}
