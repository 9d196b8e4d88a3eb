/*
 * Writes the fixed 8-byte ack command 0x51 0x28 to the characteristic. The owner argument is not
 * kept, and bytes 2 to 5 stay zero.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class SendAckCommand implements Runnable {
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;
    
    SendAckCommand(BleCallbackHandler aOwner, BluetoothGattCharacteristic aCharacteristic, BluetoothGatt aGatt) {
    	characteristic = aCharacteristic;
    	gatt = aGatt;
    }
    
	@Override
    public void run() {
           byte[] data = new byte[8];
           data[0] = 0x51;
           data[1] = 0x28;
           data[6] = (byte)0xA3;
           // The low byte of 0x51 + 0x28 + 0xA3 = 284 is 0x1C.
           data[7] = (byte)0x1C;
           characteristic.setValue(data);
           gatt.writeCharacteristic(characteristic);
    }
}
