/*
 * Runs a record download over one GATT characteristic as a step machine driven by notification
 * callbacks. onConnected stores the connection, listener and sync request, then starts run() on
 * its own thread. run() enables notifications, waits for the descriptor write, starts a watchdog
 * and sends the first request. Each eight-byte reply that passes its header and checksum checks in
 * onCharacteristicChanged moves requestStep forward and sends the next request on a fresh thread,
 * until a final frame hands the collected bytes to the listener. Unexpected frames and watchdog
 * firings resend whatever request is pending, using the connection and characteristic saved by the
 * last request.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.fennenex.lib.Watchdog;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.Stoppable;

import com.fennenex.lib.BleUtils;

import java.util.Calendar;
import java.util.UUID;

class BleGattManager implements ConnectionCallback, Runnable, Stoppable {
    private BluetoothGatt gatt;
    private DataListener listener;
    private volatile boolean descriptorWritten;
    /**
     * Connection and characteristic of the most recent request, kept so stop() can resend it;
     * finish() does not update them.
     */
    private BluetoothGatt lastGatt;
    private BluetoothGattCharacteristic lastCharacteristic;
    /**
     * 0 before any connection, 1 while a session is running, 2 once it has ended by completion,
     * disconnect or error; run() and the disconnect handler branch on it.
     */
    private volatile int connectionState;
    /**
     * Pending request: 1 awaits the record count, 2 the first half of record recordIndex, 3 its
     * second half, 4 the closing exchange; 0 means finished, and further notifications are then
     * ignored.
     */
    private int requestStep;
    private int recordCount;
    private int recordIndex;
    /**
     * Eight bytes per record, four from each half reply, filled at recordOffset.
     */
    private byte[] recordData;
    private int recordOffset;
    private SyncRequest syncRequest;
    /**
     * Watchdog firings since the last notification; reset whenever a notification arrives.
     */
    private int watchdogCount;
    private boolean notificationsActive;
    final GlucoCheckGoldDevice device;
    Watchdog watchdog;

    BleGattManager(GlucoCheckGoldDevice device) {
        this.device = device;
        this.requestStep = 2;
        this.connectionState = 0;
        this.recordCount = 0;
        this.recordIndex = 0;
        this.watchdogCount = 0;
    }

    // Sum of the first seven bytes of a frame, truncated to one byte
    static byte checksum(BleGattManager manager, byte[] frame) {
        // The manager argument is not read; e.g. bytes 81, 43, 2, 0, 0, 0, 165 sum to 291, giving
        // 35.
        int sum = 0;
        for (int index = 0; index < 7; index++) {
            sum += frame[index] & 0xff;
        }
        return (byte) sum;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        System.out.println("onConnectionStateChange");
        // newState 0 is BluetoothProfile.STATE_DISCONNECTED; only a drop while a session is
        // running (state 1) is reported as an error, and the watchdog may still be null if run()
        // has not created it yet.
        if(this.connectionState == 1 && newState == 0) {
            if(watchdog != null) {
                watchdog.stop();
            }
            this.connectionState = 2;
            BleUtils.reportError("Connection was broken: ", status, this.listener);
        }

        // Any disconnect ends the session, which also ends run()'s descriptor wait early.
        if(newState == 0) {
            this.connectionState = 2;
        }

    }

    /**
     * Does nothing: the exchange begins from onConnected, which starts run() on a separate thread.
     */
    @Override
    @SuppressLint({"InlinedApi"})
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    @Override
    @SuppressLint({"InlinedApi"})
    public void run() {
        // Requires the service, the characteristic and at least one descriptor to exist; the first
        // descriptor listed is the one enabled.
        BluetoothGattCharacteristic characteristic = this.gatt.getService(UUID.fromString("00001523-1212-efde-1523-785feabcd123"))
                .getCharacteristic(UUID.fromString("00001524-1212-efde-1523-785feabcd123"));
        boolean notificationSet = this.gatt.setCharacteristicNotification(characteristic, true);
        // Cleared before the write so a flag left from an earlier session cannot end the wait
        // below.
        this.descriptorWritten = false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(((BluetoothGattDescriptor)characteristic.getDescriptors().get(0)).getUuid());
        boolean valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean descriptorWriteStarted = this.gatt.writeDescriptor(descriptor);
        // All three platform calls must report success; any failure ends the session at once
        // without waiting.
        if(valueSet && descriptorWriteStarted && notificationSet) {
            boolean written;
            int waitCount = 0;

            // Wait up to about three seconds for onDescriptorWrite
            while(true) {
                written = this.descriptorWritten;
                if(written || this.connectionState != 1) {
                    break;
                }

                if(waitCount++ >= 300) {
                    break;
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception ex) {
                }
            }

            // onDescriptorWrite sets the flag even on a failed status but then also sets state 2,
            // so that case is rejected here along with a timeout or disconnect.
            if(!written || this.connectionState == 2) {
                this.connectionState = 2;
                this.listener.onError("Can\'t set descriptor!");
                return;
            }

            // The watchdog is created before the first request because the request task receives
            // this.watchdog; this manager is passed as its Stoppable.
            this.watchdogCount = 0;
            this.watchdog = new Watchdog(800L, true, this);
            this.watchdog.start();
            this.requestFirstPart(this.gatt, characteristic);
            // Until this is set, onCharacteristicChanged drops every notification.
            this.notificationsActive = true;
        } else {
            this.connectionState = 2;
            this.listener.onError("Can\'t set descriptor!");
        }

    }

    @Override
    public void onConnected(BluetoothGatt gatt, SyncRequest syncRequest, DataListener listener) {
        // Resets per-session state so a reused manager starts again at the record count request;
        // run() then goes on its own thread because it sleeps while waiting for the descriptor
        // write.
        this.gatt = gatt;
        this.syncRequest = syncRequest;
        this.listener = listener;
        this.recordCount = 0;
        this.recordIndex = 0;
        this.requestStep = 1;
        this.connectionState = 1;
        this.notificationsActive = false;
        (new Thread(this)).start();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        System.out.println(System.currentTimeMillis() + " onCharacteristicChanged");
        if(this.notificationsActive && characteristic.getUuid().toString().equalsIgnoreCase("00001524-1212-efde-1523-785feabcd123")
                && this.requestStep != 0) {
            boolean handled = false;
            // Any notification from the characteristic resets stop()'s failure count, even one
            // that is rejected below.
            this.watchdogCount = 0;
            byte[] value = characteristic.getValue();
            // Frames of any other length skip all branches and cause the pending request to be
            // resent below.
            if(value.length == 8) {
                if(this.requestStep == 1 && value[0] == 81 && value[1] == 43 && (value[6] & 0xff) == 165 && verifyChecksum(value)) {
                    // Reply with the number of stored records
                    int count = value[2] & 0xff | (value[3] & 0xff) << 8;
                    // Bytes 2 and 3 are little-endian: 0x05 and 0x01 give 261 records and a
                    // 2088-byte buffer; zero records skips straight to the closing step.
                    this.recordCount = count;
                    this.recordData = new byte[count * 8];
                    this.recordOffset = 0;
                    if(count > 0) {
                        this.requestStep = 2;
                        this.recordIndex = 0;
                        this.requestPart(0, gatt, characteristic);
                    } else {
                        this.requestStep = 4;
                        this.finish(gatt, characteristic);
                    }
                    handled = true;
                } else if(this.requestStep == 2 && value[0] == 81 && value[1] == 37 && (value[6] & 0xff) == 165 && verifyChecksum(value)) {
                    System.out.println(System.currentTimeMillis() + " Answer for Request Record Part 1: "
                            + Integer.toHexString(value[2] & 0xff) + ":" + Integer.toHexString(value[3] & 0xff) + ":"
                            + Integer.toHexString(value[4] & 0xff) + ":" + Integer.toHexString(value[5] & 0xff));
                    // Packed date: day in bits 0-4, month in bits 5-8, years since 2000 in bits 9-15
                    int date = (value[3] & 0xff) << 8 | value[2] & 0xff;
                    // Calendar months are zero-based, so a month field of 1 becomes Calendar month
                    // 0; the year field is added to 2000, and seconds are zeroed so the instant
                    // depends only on the frame and the default time zone.
                    int yearMonth = date >> 5;
                    int minute = value[4] & 0xff;
                    int hour = value[5] & 0xff;
                    Calendar instance = Calendar.getInstance();
                    instance.set(Calendar.YEAR, (yearMonth >> 4 & 0x7f) + 2000);
                    instance.set(Calendar.MONTH, (yearMonth & 0xf) - 1);
                    instance.set(Calendar.DAY_OF_MONTH, date & 0x1f);
                    instance.set(Calendar.HOUR_OF_DAY, hour);
                    instance.set(Calendar.MINUTE, minute);
                    instance.set(Calendar.SECOND, 0);
                    instance.set(Calendar.MILLISECOND, 0);
                    // The record's time in epoch seconds must exceed syncRequest.getIconId() for
                    // it to be kept; its four bytes fill the first half of its eight-byte slot.
                    if((int) (instance.getTimeInMillis() / 1000L) > this.syncRequest.getIconId()) {
                        System.arraycopy(value, 2, this.recordData, this.recordOffset, 4);
                        this.recordOffset += 4;
                        this.requestStep = 3;
                        this.requestNextPart(this.recordIndex, gatt, characteristic);
                    } else {
                        // Record is not newer than the last sync: keep only what was read so far
                        byte[] trimmed = new byte[this.recordOffset];
                        System.arraycopy(this.recordData, 0, trimmed, 0, this.recordOffset);
                        this.recordData = trimmed;
                        this.requestStep = 4;
                        this.finish(gatt, characteristic);
                    }
                    handled = true;
                } else if(this.requestStep == 3 && value[0] == 81 && value[1] == 38 && (value[6] & 0xff) == 165 && verifyChecksum(value)) {
                    System.out.println(System.currentTimeMillis() + " Answer for Request Record Part 2: "
                            + Integer.toHexString(value[2] & 0xff) + ":" + Integer.toHexString(value[3] & 0xff) + ":"
                            + Integer.toHexString(value[4] & 0xff) + ":" + Integer.toHexString(value[5] & 0xff));
                    // The second half completes the record's eight bytes; after the last record
                    // (recordIndex equals recordCount) the full buffer is kept untrimmed.
                    System.arraycopy(value, 2, this.recordData, this.recordOffset, 4);
                    this.recordOffset += 4;
                    this.recordIndex = this.recordIndex + 1;
                    if(this.recordIndex != this.recordCount) {
                        this.requestStep = 2;
                        this.requestPart(this.recordIndex, gatt, characteristic);
                    } else {
                        this.requestStep = 4;
                        this.finish(gatt, characteristic);
                    }
                    handled = true;
                } else if(value[0] == 81 && (value[1] == 43 || value[1] == 37 || value[1] == 38) && (value[6] & 0xff) == 165 && verifyChecksum(value)) {
                    // Repeated reply to a request that was already answered: ignored.
                    handled = true;
                } else if(value[0] == 81 && value[1] == 80 && (value[6] & 0xff) == 165 && verifyChecksum(value)) {
                    // Final reply: handled stays false, but with requestStep 0 nothing is resent
                    // below, and the listener gets the collected bytes together with the original
                    // request.
                    watchdog.stop();
                    this.connectionState = 2;
                    this.requestStep = 0;
                    this.listener.onData(this.recordData, this.syncRequest);
                }
            }

            // Unexpected frame: repeat the pending request
            if(!handled) {
                // Step 4 is not repeated here; only the watchdog resends the closing request.
                int step = this.requestStep;
                if(step == 1) {
                    this.requestFirstPart(gatt, characteristic);
                } else if(step == 2) {
                    this.requestPart(this.recordIndex, gatt, characteristic);
                } else if(step == 3) {
                    this.requestNextPart(this.recordIndex, gatt, characteristic);
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Any status other than 0 (BluetoothGatt.GATT_SUCCESS) ends the session with an error.
        if(status != 0) {
            watchdog.stop();
            this.connectionState = 2;
            this.listener.onError("Can\'t read characteristic!");
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        System.out.println(System.currentTimeMillis() + " onCharacteristicWrite");
        if(status != 0) {
            watchdog.stop();
            this.connectionState = 2;
            this.listener.onError("Can\'t write characteristic!");
        }

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        System.out.println("onDescriptorWrite");
        if(status != 0) {
            if(watchdog != null) {
                watchdog.stop();
            }
            this.connectionState = 2;
            this.listener.onError("Can\'t write descriptor!");
        }

        // Set even after a failure so run() stops waiting at once; the state 2 set above makes it
        // treat the write as failed.
        this.descriptorWritten = true;
    }

    private void requestFirstPart(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.lastCharacteristic = characteristic;
        this.lastGatt = gatt;
        // Each request records its target for stop() and sends from a new thread so the callback
        // thread is not held.
        Thread thread = new Thread(new SendEndTransfer(this.watchdog, characteristic, gatt));
        thread.start();
    }

    private void requestNextPart(int index, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.lastCharacteristic = characteristic;
        this.lastGatt = gatt;
        // Unlike the other request tasks, RecordPart2Request receives this manager rather than the
        // watchdog.
        Thread thread = new Thread(new RecordPart2Request(this, index, characteristic, gatt));
        thread.start();
    }

    private void requestPart(int index, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.lastCharacteristic = characteristic;
        this.lastGatt = gatt;
        Thread thread = new Thread(new SendRequestRecordPart1(this.watchdog, index, characteristic, gatt));
        thread.start();
    }

    private void finish(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Does not update lastGatt or lastCharacteristic, so stop() resends the closing request
        // with those saved by the previous request.
        Thread thread = new Thread(new SwitchOffRequest(this, characteristic, gatt));
        thread.start();
    }

    private boolean verifyChecksum(byte[] frame) {
        boolean valid = false;
        int sum = 0;

        for(int index = 0; index < 7; ++index) {
            sum += frame[index] & 255;
        }

        // Only the low byte of the sum is compared with byte 7, so the sum may exceed 255; e.g. a
        // sum of 291 must match 35.
        if((sum & 255) == (frame[7] & 255)) {
            valid = true;
        }

        if(!valid) {
            System.out.print(System.currentTimeMillis() + " Checksum failed!");
        }

        return valid;
    }

    @Override
    public void stop() {
        // Counts consecutive firings; a notification resets the count, and the fifth firing
        // without one reports an error and stops the watchdog instead of resending.
        ++this.watchdogCount;
        if(this.watchdogCount == 5) {
            this.listener.onError("Error request data - watchdog!");
            watchdog.stop();
        } else {
            System.out.println(System.currentTimeMillis() + " watchDogFired");
            // The resend uses the last saved connection and characteristic; step 0 resends
            // nothing.
            if(this.requestStep == 1) {
                this.requestFirstPart(this.lastGatt, this.lastCharacteristic);
            } else if(this.requestStep == 2) {
                this.requestPart(this.recordIndex, this.lastGatt, this.lastCharacteristic);
            } else if(this.requestStep == 3) {
                this.requestNextPart(this.recordIndex, this.lastGatt, this.lastCharacteristic);
            } else if(this.requestStep == 4) {
                this.finish(this.lastGatt, this.lastCharacteristic);
            }

            System.out.println(System.currentTimeMillis() + " watchDogFired" + " End");
        }
    }
}
