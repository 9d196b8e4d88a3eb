/*
 * Writes the fixed 8-byte status request 0x51 0x27 to the characteristic. The owner argument is
 * not kept, and bytes 2 to 5 stay zero.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class SendStatusRequest implements Runnable {
	final BluetoothGattCharacteristic characteristic;
	final BluetoothGatt gatt;
    
	SendStatusRequest(BleCallbackHandler aOwner, BluetoothGattCharacteristic newCharacteristic, BluetoothGatt newGatt) {
    	characteristic = newCharacteristic;
    	gatt = newGatt;
    }
    
	@Override
    public void run() {
           byte[] data = new byte[8];
           data[0] = 0x51;
           data[1] = 0x27;
           data[6] = (byte)0xA3;
           // The low byte of 0x51 + 0x27 + 0xA3 = 283 is 0x1B.
           data[7] = 0x1B;
           characteristic.setValue(data);
           gatt.writeCharacteristic(characteristic);
    }

}
