/*
 * Downloads stored records over one notify characteristic as a chain of request/reply steps: the
 * record count, then a part-1 and a part-2 request for each index, then a switch-off request whose
 * reply hands the collected bytes to the DataListener. onConnected resets counters and starts run
 * on a new thread. run enables notifications and waits up to about 3 s for onDescriptorWrite
 * before sending the count request. Each request schedules a 3 s TimeoutTask; a reply cancels it
 * under this object's lock, and if the task fires first, onTimerFired resends the request for the
 * current state. state picks which request is resent and which reply is accepted; status 2 marks
 * the session finished.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;

import com.fennenex.lib.BleUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.UUID;

class ReadCallbacks implements ConnectionCallback, Runnable {
    /**
     * Handed to each TimeoutTask and queried with getType to cap the record count.
     */
    final BleGlucoseMeter owner;
    private BluetoothGatt gatt;
    private SyncRequest settings;
    private DataListener callback;
    // 0 = done, 1 = record count, 2 = record part 1, 3 = record part 2, 4 = switch off
    private int state;
    /**
     * Holds 8 bytes per record, 4 from each part; sized from the record count and shortened if the
     * download stops early.
     */
    private byte[] buffer;
    /**
     * Next free offset in buffer; it advances by 4 for each accepted part.
     */
    private int bufferPos;
    private int recordCount;
    private int recordIndex;
    /**
     * A single Timer thread runs every TimeoutTask this object schedules.
     */
    private Timer timer;
    // 0 = idle, 1 = waiting, 2 = done
    private int status;
    /**
     * Only the most recently scheduled task is kept; each request replaces it.
     */
    private TimeoutTask timeoutTask;
    private boolean descriptorWritten;
    /**
     * Gates onCharacteristicChanged: it is false from onConnected until run has sent the count
     * request.
     */
    private boolean notificationsEnabled;


    ReadCallbacks(BleGlucoseMeter object) {
        owner = object;
        state = 2;
        status = 0;
        recordCount = 0;
        recordIndex = 0;
        timer = new Timer();
    }

    @Override
    @SuppressLint("InlinedApi")
    public void run() {
        // The loop below sleeps, so this runs on the thread started by onConnected.
        BluetoothGattService service = gatt.getService(UUID.fromString("00001523-1212-efde-1523-785feabcd123"));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00001524-1212-efde-1523-785feabcd123"));
        boolean result = gatt.setCharacteristicNotification(characteristic, true);
        descriptorWritten = false;

        BluetoothGattDescriptor desc = characteristic.getDescriptor(characteristic.getDescriptors().get(0).getUuid());
        boolean result1 = desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean result2 = gatt.writeDescriptor(desc);

        if (result1 && result2 && result) {
            int msCounter;

            // Polls every 10 ms for up to 300 passes (about 3 s) until the descriptor callback
            // arrives or status leaves 1.
            for (msCounter = 0; !descriptorWritten; msCounter++) {
                if (status != 1 || msCounter >= 300) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }

            if (descriptorWritten && status != 2) {
                requestRecordCount(gatt, characteristic);
                // Notifications are accepted only from here on.
                notificationsEnabled = true;
            } else {
                status = 2;
                callback.onError("Can't set descriptor!");
            }

        } else {
            status = 2;
            callback.onError("Can't set descriptor!");
        }
    }

    // Compares the sum of bytes 0-6 with byte 7; true when they match.
    private boolean isChecksumValid(byte[] data) {
        int checksum = 0;

        for (int i = 0; i < 7; i++) {
            checksum += data[i] & 0xFF;
        }

        checksum = checksum & 0xFF;

        return checksum == (data[7] & 0xFF) ? true : false;
    }

    /**
     * Returns the low byte of the sum of bytes 0-6, which is the value isChecksumValid expects in
     * byte 7.
     */
    private byte computeChecksum(byte[] data) {
        int checksum = 0;

        for (int i = 0; i < 7; i++) {
            checksum += data[i] & 0xFF;
        }

        return (byte) checksum;
    }

    private void requestDeviceSwitchOff(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] request = new byte[8];
        request[0] = (byte) 0x51;
        request[1] = (byte) 0x50;
        request[6] = (byte) 0xA3;
        // 0x51+0x50+0xA3 = 0x144, whose low byte is 0x44.
        request[7] = (byte) 0x44;
        characteristic.setValue(request);
        gatt.writeCharacteristic(characteristic);
        // Start a timer...
        timeoutTask = new TimeoutTask(owner, this, false);
        // If no reply cancels this task within 3 s, onTimerFired resends the request for the
        // current state.
        timer.schedule(timeoutTask, 3000L);
    }

    private void requestRecordCount(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] request = new byte[8];
        request[0] = (byte) 0x51;
        request[1] = (byte) 0x2B;
        request[6] = (byte) 0xA3;
        // 0x51+0x2B+0xA3 = 0x11F gives the checksum 0x1F.
        request[7] = (byte) 0x1F;
        characteristic.setValue(request);
        gatt.writeCharacteristic(characteristic);
        // Start a timer...
        timeoutTask = new TimeoutTask(owner, this, false);
        timer.schedule(timeoutTask, 3000L);
    }

    private void requestRecordPart1(int index, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] request = new byte[8];
        request[0] = (byte) 0x51;
        request[1] = (byte) 0x25;
        // The index goes little-endian into bytes 2-3. Index 300 (0x012C) becomes 0x2C, 0x01, and
        // the checksum is 0x51+0x25+0x2C+0x01+0xA3 = 0x146, so byte 7 is 0x46.
        request[2] = (byte) index;
        request[3] = (byte) (index >> 8);
        request[6] = (byte) 0xA3;
        // Computed after bytes 0-6 are set, since it sums them.
        request[7] = computeChecksum(request);
        characteristic.setValue(request);
        gatt.writeCharacteristic(characteristic);
        // Start a timer...
        timeoutTask = new TimeoutTask(owner, this, false);
        timer.schedule(timeoutTask, 3000L);
    }

    private void requestRecordPart2(int index, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] request = new byte[8];
        request[0] = (byte) 0x51;
        request[1] = (byte) 0x26;
        // Same layout as part 1 with command byte 0x26; its reply is accepted only in state 3.
        request[2] = (byte) index;
        request[3] = (byte) (index >> 8);
        request[6] = (byte) 0xA3;
        request[7] = computeChecksum(request);
        characteristic.setValue(request);
        gatt.writeCharacteristic(characteristic);
        // Start a timer...
        timeoutTask = new TimeoutTask(owner, this, false);
        timer.schedule(timeoutTask, 3000L);
    }

    @Override
    public void onConnected(BluetoothGatt _gatt, SyncRequest _settings, DataListener _callback) {
        gatt = _gatt;
        settings = _settings;
        callback = _callback;
        // Resetting counters and flags lets a reused object start a new download. status must be 1
        // before the thread starts so that run waits for the descriptor write.
        recordCount = 0;
        recordIndex = 0;
        state = 1;
        status = 1;
        notificationsEnabled = false;
        // Init characteristic...
        new Thread(this).start();
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.status = 2;
            callback.onError("Can't read characteristic!");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.status = 2;
            callback.onError("Can't write characteristic!");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.status = 2;
            callback.onError("Can't write descriptor!");
        }

        // Set even on failure so that run stops polling; status 2 then sends run to its error
        // branch.
        descriptorWritten = true;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Reports through BleUtils.reportStatus only while the download is in progress; any
        // disconnect marks it finished, which also stops onTimerFired from resending.
        if (this.status == 1 && newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.status = 2;
            BleUtils.reportStatus("Connection was broken: ", status, callback);
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.status = 2;
        }
    }

    /**
     * Runs from TimeoutTask while that task holds this object's lock. Once status is 2 it does
     * nothing. Otherwise it resends the request matching state, which schedules a fresh timeout,
     * so an unanswered step is retried every 3 s with no limit.
     */
    public void onTimerFired() {
        System.out.println("onTimerFired");

        if (this.status == 2) {
            System.out.println("onTimerFired: done");
            return;
        }

        // Looks the characteristic up again because only the GATT handle is stored.
        BluetoothGattService service = gatt.getService(UUID.fromString("00001523-1212-efde-1523-785feabcd123"));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00001524-1212-efde-1523-785feabcd123"));

        if (state == 1) {
            System.out.println("requestRecordCount");
            requestRecordCount(gatt, characteristic);
        } else if (state == 2) {
            System.out.println("requestRecordPart1");
            requestRecordPart1(recordIndex, gatt, characteristic);
        } else if (state == 3) {
            System.out.println("requestRecordPart2");
            requestRecordPart2(recordIndex, gatt, characteristic);
        } else if (state == 4) {
            System.out.println("requestDeviceSwitchOff");
            requestDeviceSwitchOff(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Drops notifications until run has enabled them and sent the count request.
        if (!notificationsEnabled) {
            return;
        }

        boolean processed = false;

        if (characteristic.getUuid().toString().equalsIgnoreCase("00001524-1212-efde-1523-785feabcd123")) {
            if (state != 0) {
                byte[] data;

                // Locks on this, the same monitor TimeoutTask.run holds, so a timeout and a reply
                // cannot act at once. Setting fired keeps a task that is already queued from
                // resending. cancel returns false when the task has already run, and in that case
                // the download ends with an error.
                synchronized (this) {
                    timeoutTask.fired = true;
                    if (timeoutTask.cancel()) {
                        System.out.println("timer canceled");
                    } else {
                        System.out.println("timer not canceled");
                        status = 2;
                        state = 0;
                        callback.onError("Could not read data!");
                    }
                }

                data = characteristic.getValue();
                System.out.println("onCharacteristicChanged");

                // Debug print of the raw reply bytes.
                for (int i = 0; i < data.length; i++) {
                    System.out.print((data[i] & 0xFF) + " ");
                }

                System.out.println("\n----------------------------------------\n");

                if (data.length == 8) {
                    // Check if there is a fixed prefix and check checksum...
                    if (data[0] == (byte) 0x51 && data[1] == (byte) 0x2B && (data[6] & 0xFF) == 0xA5 && isChecksumValid(data)) {
                        // The count is little-endian in bytes 2-3: 0x2C, 0x01 give 300. Like the
                        // switch-off reply, this reply is accepted in any state.
                        recordCount = (int) (data[2] & 0xFF | ((data[3] & 0xFF) << 8));

                        // For an owner of type 8, the count is capped at 450 records.
                        if (owner.getType() == 8) {
                            if (recordCount > 450) {
                                recordCount = 450;
                            }
                        }

                        // 8 bytes per record, 4 from each part: 300 records give 2400 bytes.
                        buffer = new byte[recordCount * 8];
                        bufferPos = 0;

                        // With zero records the download goes straight to switch-off and delivers
                        // an empty buffer.
                        if (recordCount > 0) {
                            state = 2;
                            recordIndex = 0;
                            requestRecordPart1(recordIndex, gatt, characteristic);
                        } else {
                            state = 4;
                            requestDeviceSwitchOff(gatt, characteristic);
                        }

                        processed = true;
                    } else if (state == 2 && data[0] == (byte) 0x51 && data[1] == (byte) 0x25 && (data[6] & 0xFF) == 0xA5 && isChecksumValid(data)) {
                        // Bytes 2-3 form a little-endian word: bits 0-4 hold the day, bits 5-8 the
                        // 1-based month (minus 1 for Calendar), and bits 9-15 the years after
                        // 2000. Byte 4 is minutes and byte 5 is hours.
                        int rawDate = data[2] & 0xFF | ((data[3] & 0xFF) << 8);
                        int dateTimeVal = rawDate >> 5;
                        int minutes = (int) (data[4] & 0xFF);
                        int hours = (int) (data[5] & 0xFF);

                        int year = 2000 + ((dateTimeVal >> 4) & 0x7F);
                        int month = (dateTimeVal & 0x0F) - 1;
                        int day = rawDate & 0x1F;
                        // Uses the default time zone; seconds and milliseconds are zeroed so that
                        // equal records give equal timestamps.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        cal.set(Calendar.HOUR_OF_DAY, hours);
                        cal.set(Calendar.MINUTE, minutes);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        // Seconds since the epoch, cast to int.
                        int timestamp = (int) (cal.getTimeInMillis() / 1000L);

                        // The download stops at the first record that is not newer than
                        // getIconId(). Only the records before it are kept.
                        if (timestamp > settings.getIconId()) {
                            // Copies reply bytes 2-5 (date word, minutes, hours) into the record's
                            // first half.
                            System.arraycopy(data, 2, buffer, bufferPos, 4);
                            bufferPos += 4;
                            state = 3;
                            requestRecordPart2(recordIndex, gatt, characteristic);
                        } else {
                            // Truncate buffer...
                            byte[] tmp = new byte[bufferPos];
                            // Keeps only the halves already collected, so onData receives exactly
                            // bufferPos bytes and the older record adds nothing.
                            System.arraycopy(buffer, 0, tmp, 0, bufferPos);
                            buffer = tmp;

                            state = 4;
                            requestDeviceSwitchOff(gatt, characteristic);
                        }

                        processed = true;
                    } else if (state == 3 && data[0] == (byte) 0x51 && data[1] == (byte) 0x26 && (data[6] & 0xFF) == 0xA5 && isChecksumValid(data)) {
                        // Copies reply bytes 2-5 into the record's second half, then moves on to
                        // the next index.
                        System.arraycopy(data, 2, buffer, bufferPos, 4);
                        bufferPos += 4;
                        recordIndex++;
                        BleUtils.printValue(BleUtils.formatLabel("currentRecordIndex: "), recordIndex, System.out);

                        // E.g. with recordCount 3, indices 0, 1 and 2 are read, and the third
                        // part-2 reply triggers switch-off.
                        if (recordIndex != recordCount) {
                            state = 2;
                            requestRecordPart1(recordIndex, gatt, characteristic);
                        } else {
                            state = 4;
                            requestDeviceSwitchOff(gatt, characteristic);
                        }

                        processed = true;
                    } else if (data[0] == (byte) 0x51 && data[1] == (byte) 0x50 && (data[6] & 0xFF) == 0xA5 && isChecksumValid(data)) {
                        // Ends the session and hands the buffer and settings to the listener;
                        // processed stays false here.
                        status = 2;
                        state = 0;
                        callback.onData(buffer, settings);
                    }
                }
            }

            // Unmatched or rejected replies resend the request for the current state. State 0
            // sends nothing here.
            if (!processed) {
                if (state == 1) {
                    requestRecordCount(gatt, characteristic);
                } else if (state == 2) {
                    requestRecordPart1(recordIndex, gatt, characteristic);
                } else if (state == 3) {
                    requestRecordPart2(recordIndex, gatt, characteristic);
                } else if (state == 4) {
                    requestDeviceSwitchOff(gatt, characteristic);
                }
            }
        }
    }
}
