/*
 * Reads a device serial over one notify characteristic in two request/reply rounds. onDeviceFound
 * stores the GATT handle and listener, sets status to waiting and starts run on a new thread. run
 * enables notifications and polls until onDescriptorWrite sets done, then sends the part-1
 * request. Each matching notification advances state and sends the next request; the second reply
 * completes the serial and hands it to the listener. Failure callbacks and a disconnect set status
 * to 2, which ends the polling loop and marks the session finished.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;

import java.util.UUID;

class CommandCallbacks implements DeviceCallback, Runnable {
    private MessageListener callback;
    private BluetoothGatt gatt;
    // 0 = done, 1 = serial part 1, 2 = serial part 2
    private int state;
    // 0 = idle, 1 = waiting, 2 = done
    private int status;
    private boolean done;
    private String serial;


    CommandCallbacks(BleGlucoseMeter object) {
        state = 2;
        status = 0;
        serial = "";
        done = false;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void run() {
        // The loop below sleeps, so this runs on the thread started in onDeviceFound rather than
        // inside a GATT callback.
        BluetoothGattService service = gatt.getService(UUID.fromString("00001523-1212-efde-1523-785feabcd123"));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00001524-1212-efde-1523-785feabcd123"));
        boolean result = gatt.setCharacteristicNotification(characteristic, true);
        done = false;

        // Takes the characteristic's first descriptor and writes the enable-notification value to
        // it; the write completes later in onDescriptorWrite.
        BluetoothGattDescriptor desc = characteristic.getDescriptor(characteristic.getDescriptors().get(0).getUuid());
        boolean result1 = desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean result2 = gatt.writeDescriptor(desc);

        if (result1 && result2 && result) {
            int msCounter;

            // Polls every 10 ms for at most 300 passes (about 3 s), leaving early once done is set
            // or once status leaves 1, e.g. after a failure or a disconnect.
            for (msCounter = 0; !done; msCounter++) {
                if (status != 1 || msCounter >= 300) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }

            // Proceeds only if the descriptor write finished and no callback reported an error; a
            // timeout leaves done false and reports the same message as a rejected setup.
            if (done && status != 2) {
                requestSerialPart1(gatt, characteristic);
            } else {
                status = 2;
                callback.onInfo("Can't set descriptor!");
            }

        } else {
            status = 2;
            callback.onInfo("Can't set descriptor!");
        }
    }

    // Compares the sum of bytes 0-6 with byte 7; true when they match.
    private boolean isChecksumValid(byte[] data) {
        int checksum = 0;

        for (int i = 0; i < 7; i++) {
            checksum += data[i] & 0xFF;
        }

        // Only the low 8 bits count, so sums above 255 wrap; callers check that data holds 8 bytes
        // first.
        checksum = checksum & 0xFF;
        return checksum == (data[7] & 0xFF) ? true : false;
    }

    private void requestSerialPart1(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] request = new byte[8];
        request[0] = (byte) 0x51;
        request[1] = (byte) 0x27;
        request[6] = (byte) 0xA3;
        // Byte 7 is the low byte of the sum of bytes 0-6: 0x51+0x27+0xA3 = 0x11B, so 0x1B.
        request[7] = (byte) 0x1B;
        characteristic.setValue(request);
        gatt.writeCharacteristic(characteristic);
    }

    private void requestSerialPart2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] request = new byte[8];
        request[0] = (byte) 0x51;
        request[1] = (byte) 0x28;
        request[6] = (byte) 0xA3;
        // Same rule: 0x51+0x28+0xA3 = 0x11C gives 0x1C.
        request[7] = (byte) 0x1C;
        characteristic.setValue(request);
        gatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onDeviceFound(BluetoothGatt _gatt, MessageListener _callback) {
        gatt = _gatt;
        callback = _callback;
        // Clearing serial keeps a second session from prepending onto an old value; status must be
        // 1 before the thread starts so that run's loop waits.
        serial = "";
        state = 1;
        status = 1;
        new Thread(this).start();
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        boolean processed;

        byte[] data = characteristic.getValue();
        processed = false;

        // Other characteristics, and any reply after state reaches 0, are ignored.
        if (characteristic.getUuid().toString().equalsIgnoreCase("00001524-1212-efde-1523-785feabcd123")) {
            if (state != 0) {
                if (data.length == 8) {
                    // Check if there is a fixed prefix and check checksum...
                    if (data[0] == (byte) 0x51 && data[1] == (byte) 0x27 && (data[6] & 0xFF) == 0xA5 && isChecksumValid(data)) {
                        // Part-1 reply: bytes 5, 4, 3, 2, in that reverse order and each passed
                        // through toPaddedHex, become the serial; then part 2 is requested.
                        serial = UnitFormatter.toPaddedHex(data[5], 2) + UnitFormatter.toPaddedHex(data[4], 2) + UnitFormatter.toPaddedHex(data[3], 2) + UnitFormatter.toPaddedHex(data[2], 2);
                        state = 2;
                        requestSerialPart2(gatt, characteristic);
                        processed = true;
                    } else if (data[0] == (byte) 0x51 && data[1] == (byte) 0x28 && (data[6] & 0xFF) == 0xA5 && isChecksumValid(data)) {
                        // Part 2 is formatted the same way and placed in front of part 1. E.g.
                        // part-1 bytes 2-5 of 01 02 03 04 end the serial with 04030201 when
                        // toPaddedHex yields two hex digits.
                        serial = UnitFormatter.toPaddedHex(data[5], 2) + UnitFormatter.toPaddedHex(data[4], 2) + UnitFormatter.toPaddedHex(data[3], 2) + UnitFormatter.toPaddedHex(data[2], 2) + serial;

                        status = 2;
                        state = 0;
                        // The finished serial is delivered through onWarning.
                        callback.onWarning(serial);
                        processed = true;
                    }
                }

                // A reply with the wrong length, prefix, marker byte or checksum resends the
                // request for the current part, with no retry limit.
                if (!processed) {
                    if (state == 1) {
                        requestSerialPart1(gatt, characteristic);
                    } else {
                        requestSerialPart2(gatt, characteristic);
                    }
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.status = 2;
            callback.onInfo("Can't read characteristic!");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.status = 2;
            callback.onInfo("Can't write characteristic!");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.status = 2;
            callback.onInfo("Can't write descriptor!");
        }

        // Set even on failure so that run stops polling; status 2 then sends run to its error
        // branch.
        done = true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Reports only while the session was still waiting; after that, any disconnect marks it
        // finished so that run's loop exits.
        if (this.status == 1 && newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.status = 2;
            callback.onInfo("Connection was broken: " + status);
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.status = 2;
        }
    }
}
