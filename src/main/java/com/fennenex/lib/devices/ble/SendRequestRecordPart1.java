/*
 * Writes the 0x51 0x25 first-half request for one record index, resetting the given Watchdog just
 * before the write.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fennenex.lib.Watchdog;

class SendRequestRecordPart1 implements Runnable {
	final BluetoothGattCharacteristic characteristic;
	final BluetoothGatt gatt;
	final int index;
	final Watchdog watchdog;
    
    SendRequestRecordPart1(Watchdog aWatchdog, int aIndex, BluetoothGattCharacteristic newCharacteristic, BluetoothGatt newGatt) {
    	watchdog = aWatchdog;
    	index = aIndex;
    	characteristic = newCharacteristic;
    	gatt = newGatt;
    }
    
	@Override
    public void run() {
	       String message = System.currentTimeMillis() + " requestRecordPart1";
           System.out.println(message);
           byte[] data = new byte[8];
           data[0] = 0x51;
           data[1] = 0x25;
           data[6] = (byte)0xA3;
           // The index goes little-endian into bytes 2 and 3, so 258 gives 0x02 then 0x01. Only
           // the low 16 bits are sent.
           data[2] = (byte)(index >> 0);
           data[3] = (byte)(index >> 8);
           // Computed last, once every other byte of the frame is set.
           data[7] = BleGattManager.checksum(null, data);
           // The watchdog is reset before the write, unlike SendEndTransfer.
           watchdog.reset();
           characteristic.setValue(data);
           gatt.writeCharacteristic(characteristic);
    }
}
