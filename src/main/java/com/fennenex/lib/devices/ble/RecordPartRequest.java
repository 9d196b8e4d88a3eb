/*
 * Writes an eight-byte request for one numbered part to the characteristic when run. Bytes 0, 1
 * and 6 are fixed, the part number goes little-endian into bytes 2 and 3, and the last byte is the
 * owner's checksum of the array. The owner's watchdog is reset just before the write.
 */
package com.fennenex.lib.devices.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class RecordPartRequest implements Runnable {
    final BluetoothGatt gatt;
    final int part;
    final BluetoothGattCharacteristic characteristic;
    final RecordDownloader owner;

    RecordPartRequest(final RecordDownloader owner, final int part, final BluetoothGattCharacteristic characteristic, final BluetoothGatt gatt) {
      this.owner = owner;
      this.part = part;
      this.characteristic = characteristic;
      this.gatt = gatt;
    }

    @Override
    public void run() {
      System.out.println(System.currentTimeMillis() + " requestRecordPart2");
      final byte[] data = new byte[8];
      data[0] = (byte) 81; // 51
      data[1] = (byte) 38; // 26
      data[2] = (byte) part; // #Part
      // Only the low 16 bits of part are sent; for example, part 300 becomes 0x2C, 0x01.
      data[3] = (byte) (part >> 8); // Part
      data[6] = (byte) 163; // a3
      data[7] = owner.checksum(data);
      owner.watchdog.reset();
      characteristic.setValue(data);
      gatt.writeCharacteristic(characteristic);
    }
}
