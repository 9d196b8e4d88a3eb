/*
 * Writes the fixed 8-byte command 0x51 0x2B, which the downloader treats as the record-count
 * request, then resets the given Watchdog.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fennenex.lib.Watchdog;

class SendEndTransfer implements Runnable {
	final BluetoothGattCharacteristic characteristic;
	final BluetoothGatt gatt;
    
	final Watchdog watchdog;
    SendEndTransfer(Watchdog aWatchdog, BluetoothGattCharacteristic newCharacteristic, BluetoothGatt newGatt) {
    	watchdog = aWatchdog;
    	characteristic = newCharacteristic;
    	gatt = newGatt;
    }
    
	@Override
    public void run() {
           byte[] data = new byte[8];
           data[0] = 0x51;
           data[1] = 0x2B;
           data[6] = (byte)0xA3;
           // The low byte of 0x51 + 0x2B + 0xA3 = 287 is 0x1F.
           data[7] = (byte)0x1F;
           characteristic.setValue(data);
           gatt.writeCharacteristic(characteristic);
           // The reset happens only after the write is queued.
           watchdog.reset();
    }
}
