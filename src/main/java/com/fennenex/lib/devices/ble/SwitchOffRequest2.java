/*
 * Writes a fixed eight-byte command to the given characteristic when run. The owner passed to the
 * constructor is not kept, and unlike RecordPartRequest the last byte is a constant rather than
 * the owner's checksum.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class SwitchOffRequest2Request implements Runnable {
  final BluetoothGatt gatt;
  final BluetoothGattCharacteristic characteristic;
  SwitchOffRequest2Request(final RecordDownloader owner, final BluetoothGattCharacteristic characteristic, final BluetoothGatt gatt) {
      this.characteristic = characteristic;
      this.gatt = gatt;
  }

  @Override
  public void run() {
      System.out.println("Request switch off");
      // 51 50 00 00 00 00 a3 44
      final byte[] data = new byte[8];
      data[0] = (byte) 81; // 51
      data[1] = (byte) 80; // 50
      data[6] = (byte) 163; // a3
      data[7] = (byte) 68; // 44
      characteristic.setValue(data);
      gatt.writeCharacteristic(characteristic);
  }
}
