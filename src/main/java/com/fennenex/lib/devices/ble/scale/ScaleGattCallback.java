/*
 * Runs the command exchange with the scale over one custom characteristic that both takes commands
 * and sends back notifications. onGattReady stores the connection and characteristic, sets state
 * to 1 and starts the next step on a new thread. enableNotifications writes the notification
 * descriptor and the initialization command, and each later step is started either by a
 * notification reply or by a successful 0xE9 write. onCharacteristicChanged tells replies apart by
 * length and header bytes and reports through onData, onList, onEnd or onError. Flags and buffers
 * are shared with the threads started here, and the watchdog calls stop() to resend lastValue or
 * give up.
 */
package com.fennenex.lib.devices.ble.scale;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.fennenex.lib.Watchdog;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ListDataListener;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.listeners.Stoppable;

import com.fennenex.lib.BleUtils;

import java.io.PrintStream;
import java.util.UUID;

import static com.fennenex.lib.BleUtils.logWrite;
import static com.fennenex.lib.BleUtils.startLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScaleGattCallback implements ServiceCallback, Stoppable {

    /**
     * Only notifications from this characteristic are interpreted; those from any other
     * characteristic are just logged by length.
     */
    private static final String CUSTOM_CHARACTERISTIC_1 = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private static final String CUSTOM_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";

    /**
     * 0 before onGattReady, 1 while the exchange runs, and 2 once a failure or disconnect has been
     * reported. Several error paths check for 2 so that one failure is not reported twice.
     */
    private int state = 0;
    BluetoothGattCharacteristic characteristic;
    BluetoothGatt gatt;
    private boolean descriptorWritten = false;
    /**
     * Set only after the initialization command has been written in enableNotifications, and
     * cleared again by onFinish.
     */
    boolean ready = false;
    private boolean listReceived = false;
    /**
     * Set only when the scale acknowledges the start-measurement command; until then a 0xE0 0x01
     * notification is ignored.
     */
    private boolean measuring = false;
    boolean unitSet = false;
    /**
     * Filled from byte 4 of the six-byte reply. Java bytes are signed, so raw values from 128 to
     * 255 arrive negative and are rejected when the list is built.
     */
    int userCount = 0;

    /**
     * The last command written, which stop() resends after a watchdog timeout; null means no
     * command has been sent yet.
     */
    byte[] lastValue;
    byte[] storedValue;
    /**
     * Eight slots of eight bytes each, indexed like the eight three-byte name slots in userNames;
     * isUserSlot keeps indexes inside both.
     */
    byte[] userRecords = new byte[64];
    private byte[] userNames = new byte[24];

    private ListDataListener callback;
    SyncRequest user;

    Watchdog watchdog;

    @Override
    public void onGattReady(final BluetoothGatt gatt,
                            SyncRequest user,
                            ListDataListener list) {
        // These must be stored before scheduleNext, because the new thread and every callback
        // below read them from this instance.
        this.gatt = gatt;
        this.user = user;
        this.callback = list;

        BluetoothGattService service = gatt.getService(UUID.fromString(CUSTOM_SERVICE));
        characteristic = service.getCharacteristic(UUID.fromString(CUSTOM_CHARACTERISTIC_1));

        state = 1;
        // Resetting this means a stale failure reply from an earlier session is ignored until a
        // new measurement is acknowledged.
        measuring = false;

        scheduleNext();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            System.out.println("onDescriptorWrite error");

            // A session already marked failed does not report a second error.
            if (state != 2) {
                if (watchdog != null) {
                    watchdog.stop();
                }
                state = 2;
                callback.onError("Cannot write descriptor: " + status);
            }
        } else {
            // enableNotifications polls this flag from its own thread.
            descriptorWritten = true;
            System.out.println("onDescriptorWrite success");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        System.out.println(startLog("onCharacteristicWrite: ").append(characteristic.getUuid()).append(" STATUS: ").append(status).toString());

        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (watchdog != null) {
                watchdog.stop();
            }
            System.out.println("onCharacteristicWrite unsuccess: " + status);
            state = 2;
            callback.onError("Cannot write characteristic: " + status);
        } else {
            System.out.println("onCharacteristicWrite success");

            if (characteristic.getUuid().toString().equalsIgnoreCase(CUSTOM_CHARACTERISTIC_1)) {
                // The test reads the cached value of this.characteristic, not the parameter. Only
                // a successful write whose value starts with 0xE9 advances the sequence; other
                // writes wait for the scale's notification reply.
                if ((this.characteristic.getValue()[0] & 0xFF) == 0xE9) {
                    System.out.println("Time was set.");
                    scheduleNext();
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        System.out.println(startLog("onCharacteristicChanged: ").append(characteristic.getUuid()).toString());

        System.out.print("Value: ");
        for (int i = 0; i < characteristic.getValue().length; i++) {
            System.out.print(((int) (0x00FF & characteristic.getValue()[i])) + " : ");
        }
        System.out.println("\r\n---------------");

        byte[] value = characteristic.getValue();

        if (characteristic.getUuid().toString().equalsIgnoreCase(CUSTOM_CHARACTERISTIC_1)) {
            // Payload length selects the message kind, and each branch returns, so at most one
            // branch handles a notification.
            if (value.length == 2) {
                // A 0xE0 0x01 reply counts as a failed measurement only while measuring is true;
                // at other times it is dropped.
                if ((((int) value[0]) & 0xFF) == 0xE0 && value[1] == 0x01 && measuring) {
                    if (watchdog != null) {
                        watchdog.stop();
                    }
                    callback.onError("Measurement failed!");
                }
                return;
            }

            if (value.length == 3) {
                if ((((int) value[0]) & 0xFF) == 0xE6 && value[1] == 0x00) {
                    System.out.println("Initialization Success");

                    // The clock is set on a new thread, so this callback returns at once.
                    new Thread(new SetTimestampTask(this)).start();
                } else {
                    if (watchdog != null) {
                        watchdog.stop();
                    }
                    callback.onError("Invalid response: Initialization");
                }
                return;
            }

            if (value.length == 4) {
                // Four-byte acknowledgements start with 0xE7 0xF0; byte 2 names the command and
                // byte 3 is 0x00 on success.
                if ((((int) value[0]) & 0xFF) == 0xE7 && (((int) value[1]) & 0xFF) == 0xF0 && value[2] == 0x31) {
                    if (value[3] == 0x00) {
                        System.out.println("Create user success");
                        // The sync request is updated before the next step is scheduled, so that
                        // step sees the change.
                        user.setLowThreshold(1);
                        scheduleNext();
                    } else {
                        if (watchdog != null) {
                            watchdog.stop();
                        }
                        System.out.println("Create user error");
                        callback.onError("Error create user!");
                    }
                } else if ((((int) value[0]) & 0xFF) == 0xE7 && (((int) value[1]) & 0xFF) == 0xF0 && value[2] == 0x40) {
                    if (value[3] == 0x00) {
                        System.out.println("Start take measurement success");
                        // The watchdog is not stopped here; it keeps running until the
                        // stored-value reply or an error stops it.
                        measuring = true;
                        callback.onEnd();
                    } else {
                        if (watchdog != null) {
                            watchdog.stop();
                        }
                        System.out.println("Error login user");
                        callback.onError("Error login user!");
                    }
                } else if ((((int) value[0]) & 0xFF) == 0xE7 && (((int) value[1]) & 0xFF) == 0xF0 && value[2] == 0x32) {
                    if (watchdog != null) {
                        watchdog.stop();
                    }
                    String message;
                    if (value[3] == 0x00) {
                        message = "Delete user success!";
                    } else {
                        message = "Error delete user!";
                    }
                    System.out.println(message);
                    // the delete result is reported through onError in both cases
                    callback.onError(message);
                } else if ((((int) value[0]) & 0xFF) == 0xE7 && (((int) value[1]) & 0xFF) == 0xF0 && value[2] == 0x4D) {
                    if (value[3] == 0x00) {
                        // The accepted unit is recorded before the next step starts.
                        unitSet = true;
                        scheduleNext();
                    } else {
                        if (watchdog != null) {
                            watchdog.stop();
                        }
                        callback.onError("Error set unit!");
                    }
                }
                return;
            }

            if (value.length == 5) {
                // The stored weight is bytes 3 and 4, high byte first, as parse reads them.
                if ((((int) value[0]) & 0xFF) == 0xE7 && value[1] == 'X' && value[2] == 0x00) {
                    System.out.println(startLog("Stored value: ").append(String.format("0x%02X - 0x%02X", value[3], value[4])).toString());
                    // storedValue must already hold at least two bytes. The same array goes to
                    // onData each time, so a later reply overwrites what the listener received.
                    storedValue[0] = value[3];
                    storedValue[1] = value[4];
                    if (watchdog != null) {
                        watchdog.stop();
                    }
                    callback.onData(storedValue, user);
                }
                return;
            }

            if (value.length == 6) {
                if ((((int) value[0]) & 0xFF) == 0xE7 && (((int) value[1]) & 0xFF) == 0xF0 && value[2] == 0x33) {
                    userCount = value[4];

                    // A count of zero delivers an empty list at once. A nonzero count delivers
                    // nothing here, and the list is finished by the 16-byte records.
                    if (userCount == 0) {
                        // listReceived limits onList to one call per startSync.
                        if (!listReceived) {
                            listReceived = true;

                            if (watchdog != null) {
                                watchdog.stop();
                            }
                            callback.onList(new String[0]);
                        }
                    }
                }
                return;
            }

            if (value.length == 13) {
                // 13-byte responses are not evaluated
                if ((((int) value[0]) & 0xFF) == 0xE7) {
                    byte type = value[1];
                }
                return;
            }

            if (value.length == 16) {
                if ((((int) value[0]) & 0xFF) == 0xE7 && value[1] == 0x34) {
                    // Byte 3 is a one-based slot: 2 gives index 1, so name bytes 12 to 14 land in
                    // userNames[3..5] and record bytes 4 to 11 land in userRecords[8..15].
                    int userIndex = value[3] - 1;
                    System.out.println("UserIndex: " + userIndex);
                    if (!isUserSlot(userIndex)) {
                        if (watchdog != null) {
                            watchdog.stop();
                        }
                        callback.onError("Invalid response: user index");
                        return;
                    }
                    for (int i = 0; i < 3; i++) {
                        userNames[userIndex * 3 + i] = value[12 + i];
                    }
                    for (int i = 0; i < 8; i++) {
                        userRecords[userIndex * 8 + i] = value[4 + i];
                        System.out.print(String.format("%02X", (value[4 + i] & 0xFF)) + "-");
                    }
                    System.out.println();

                    // This compares against the one-based slot, so with userCount 3 the replies
                    // for slots 1 and 2 request the next user and slot 3 finishes the list.
                    if (value[3] < userCount) {
                        new Thread(new ReadNextUserTask2(this, value[3])).start();
                    } else {
                        if (!listReceived) {
                            // Rejecting negative counts and counts above eight slots keeps the
                            // name loop below inside userNames.
                            if (userCount < 0 || (userCount > 0 && !isUserSlot(userCount - 1))) {
                                if (watchdog != null) {
                                    watchdog.stop();
                                }
                                callback.onError("Invalid response: user count");
                                return;
                            }
                            String[] users = new String[userCount];
                            for (int i = 0; i < userCount; i++) {
                                // Each name is three raw bytes cast to char, with no character-set
                                // decoding.
                                users[i] = startLog("").append((char) userNames[i * 3]).append((char) userNames[i * 3 + 1]).append((char) userNames[i * 3 + 2]).toString();
                            }
                            listReceived = true;

                            if (watchdog != null) {
                                watchdog.stop();
                            }
                            callback.onList(users);
                        }
                    }
                }
            }
        } else {
            PrintStream out = System.out;
            BleUtils.logLength(startLog("CUSTOM_CHARACTERISTIC_2: "), value.length, out);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // newState 0 is BluetoothProfile.STATE_DISCONNECTED; the state check reports a drop only
        // if no failure was reported before.
        if (newState == 0 && state != 2) {
            state = 2;
            if (watchdog != null) {
                watchdog.stop();
            }
            callback.onError("Connection broken: " + status);
        }
    }

    private void scheduleNext() {
        // Each step gets a fresh thread, so the Bluetooth callback that triggers it returns
        // immediately.
        new Thread(new StateRunner(this)).start();
    }

    private boolean isUserSlot(int index) {
        // Both arrays hold eight slots (24 / 3 and 64 / 8), so valid indexes run from 0 to 7.
        return index >= 0 && index < userNames.length / 3 && index < userRecords.length / 8;
    }

    /**
     * This blocks the calling thread while it waits for onDescriptorWrite. It expects onGattReady
     * to have run and state to be 1; otherwise the wait ends at once and the notification error is
     * reported.
     */
    static void enableNotifications(ScaleGattCallback that) {
        BluetoothGatt gatt = that.gatt;
        BluetoothGattCharacteristic characteristic = that.characteristic; // Custom

        that.descriptorWritten = false;
        gatt.setCharacteristicNotification(characteristic, true);

        System.out.println(startLog("Characteristic descriptors count: ").append(characteristic.getDescriptors().size()).toString());

        // Only the first descriptor is written, and a characteristic without descriptors throws
        // IndexOutOfBoundsException here.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);

        that.descriptorWritten = false;
        boolean valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeStarted = gatt.writeDescriptor(descriptor);

        boolean success = false;
        if (valueSet && writeStarted) {
            // wait up to about 10 seconds for onDescriptorWrite
            int count = 0;
            // Besides the count, the loop also stops as soon as state leaves 1, for example when
            // onDescriptorWrite or onConnectionStateChange reports a failure.
            while (!that.descriptorWritten && that.state == 1 && count++ < 1000) {
                try {
                    Thread.sleep(10);
                } catch (Exception cool) {
                }
            }
            if (that.state == 2 || !that.descriptorWritten) {
                success = false;
            } else {
                success = true;
            }
        } else {
            that.state = 2;
            that.callback.onError(startLog("Can't set descriptor for characteristic: ").append(characteristic.getUuid()).toString());
            success = false;
        }

        if (success) {
        } else {
            // If state is already 2 the error has been reported elsewhere, so this message appears
            // only when the wait ran out without a confirmed write.
            if (that.state == 2) {
            } else {
                if (!that.descriptorWritten) {
                    that.state = 2;
                    that.callback.onError("Can't enable notification for characteristic_1!");
                } else {
                    success = true;
                }
            }
        }

        if (success) {
            // initialization command
            that.lastValue = new byte[]{(byte) 0xE6, 0x01};
            // lastValue is set first so that a watchdog timeout can resend this command; the
            // scale's 0xE6 0x00 reply is handled in onCharacteristicChanged.
            that.characteristic.setValue(that.lastValue);
            StringBuilder builder = startLog("initCommunication characteristic_1: ");
            logWrite(that.gatt, that.characteristic, builder, System.out);
            that.ready = true;
        }
    }

    static void startSync(final ScaleGattCallback that) {
        // Clearing listReceived lets the next user list be delivered once more.
        that.listReceived = false;
        new Thread(new ReadProfilesTask2(that)).start();
    }

    @Override
    public void stop() {
        // The watchdog field is read without a null check, so it must be set before the watchdog
        // can fire.
        System.out.println("Watchdog fired....");
        // A 45000 ms watchdog, or a timeout before any command was sent, means a final timeout;
        // any other timeout resends the last command.
        if (watchdog.getTimeout() == 45000L || lastValue == null) {
            callback.onError("Timeout!");
        } else {
            System.out.println("Resend value...");
            for (int i = 0; i < lastValue.length; i++) {
                System.out.print(((int) (0x00FF & lastValue[i])) + " : ");
            }
            System.out.println("\r\n---------------");

            // The resend reuses the characteristic found in onGattReady and writes the exact bytes
            // of the last command.
            characteristic.setValue(lastValue);
            gatt.writeCharacteristic(characteristic);
        }
    }

    @Override
    public void onFinish() {
        // This is the only place that resets ready.
        ready = false;
    }
}
