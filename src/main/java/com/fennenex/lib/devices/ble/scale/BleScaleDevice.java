/*
 * Runs a BLE scale session from GATT callbacks. onGattReady caches characteristics found by fixed
 * service and characteristic UUIDs, marks the session connected and starts a ConnectionCheckTask
 * thread; later callbacks branch on the characteristic UUID. Completed writes chain the next step,
 * each on a new thread: time, then settings; birth date, then height, then gender; then a read of
 * the counter characteristic, two counter writes and user setup. Callbacks set connectionState and
 * descriptorWritten, which enableIndication and enableNotification poll while they wait. Transport
 * failures set DISCONNECTED and call callback.onError; failure replies from the device are
 * reported without changing the state.
 */
package com.fennenex.lib.devices.ble.scale;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ListDataListener;
import com.fennenex.lib.listeners.ServiceCallback;

import java.util.Calendar;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScaleDevice implements ServiceCallback {

    /**
     * CONNECTING is the starting state. waitForDescriptorWrite keeps polling only while the state
     * is CONNECTED. DISCONNECTED marks a failure or disconnect that has already been reported.
     */
    private static final int CONNECTED = 1;
    private static final int DISCONNECTED = 2;
    private static final int CONNECTING = 0;
    BluetoothGatt gatt;
    SyncRequest userProfile;
    private ListDataListener callback;
    private BluetoothGattCharacteristic weightMeasurementCharacteristic;
    private BluetoothGattCharacteristic takeMeasurementCharacteristic;
    BluetoothGattCharacteristic controlPointCharacteristic;
    BluetoothGattCharacteristic userListCharacteristic;
    BluetoothGattCharacteristic dateOfBirthCharacteristic;
    BluetoothGattCharacteristic genderCharacteristic;
    BluetoothGattCharacteristic heightCharacteristic;
    BluetoothGattCharacteristic databaseIncrementCharacteristic;
    private BluetoothGattCharacteristic dateTimeCharacteristic;
    private BluetoothGattCharacteristic settingsCharacteristic;

    /**
     * Eight rows of 12 bytes, one row per user-list packet. It stays null until
     * startUserListDownload allocates it, and packets that arrive while it is null are dropped.
     */
    private byte[][] userListChunks;
    private byte[] lastMeasurement;

    /**
     * Cleared before each descriptor write and set by a successful onDescriptorWrite; the enable
     * methods poll it while they wait.
     */
    private boolean descriptorWritten = false;
    private int connectionState = CONNECTING;
    boolean timeSet = false;
    private boolean pendingUserCreation = false;
    /**
     * Counts the user-list packets stored so far; the end-of-list branch rebuilds it from the
     * stored rows.
     */
    private int userListPacketCount = 0;
    boolean measurementEnabled = false;
    /**
     * Filled by onCharacteristicRead as a little-endian 32-bit value and reset to 0 by
     * requestUserCreation.
     */
    int databaseIncrement = 0;
    /**
     * Stays 0 until the first counter write completes, then becomes 1 so that the second
     * completion moves on to user setup; onFinish resets it.
     */
    private int databaseIncrementStep = 0;

    @Override
    public void onGattReady(BluetoothGatt gatt, SyncRequest userProfile, ListDataListener callback) {
        this.gatt = gatt;
        this.userProfile = userProfile;
        this.callback = callback;

        // Each handle is found by service UUID, then by characteristic UUID. If a service is
        // absent, getService returns null and the chained call throws a NullPointerException.
        this.userListCharacteristic = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
        this.takeMeasurementCharacteristic = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"));
        this.controlPointCharacteristic = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
        this.weightMeasurementCharacteristic = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
        this.dateTimeCharacteristic = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));
        this.dateOfBirthCharacteristic = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
        this.genderCharacteristic = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
        this.heightCharacteristic = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
        this.databaseIncrementCharacteristic = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("00002a99-0000-1000-8000-00805f9b34fb"));
        this.settingsCharacteristic = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));

        // The state must be CONNECTED before the check task starts, because waitForDescriptorWrite
        // stops polling at once in any other state.
        this.connectionState = CONNECTED;
        new Thread(new ConnectionCheckTask(this)).start();
    }

    /**
     * Logs every notification, each byte printed unsigned from 0 to 255, then branches on the
     * UUID; a UUID that matches no branch is only logged.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        System.out.println("onCharacteristicChanged: " + characteristic.getUuid());
        System.out.print("Value: ");
        for (int i = 0; i < characteristic.getValue().length; i++) {
            System.out.print((characteristic.getValue()[i] & 0xFF) + " : ");
        }
        System.out.println("\r\n---------------");

        byte[] data = characteristic.getValue();

        if (characteristic.getUuid().toString().equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {
            // A packet longer than one byte carries user-list data; a packet of zero or one byte
            // ends the list.
            if (data.length > 1) {
                // Byte 1 is a 1-based chunk number, so data[1] = 3 is stored in row 2. A packet is
                // dropped when no buffer exists, when its index falls outside rows 0 to 7, or when
                // it is shorter than a 12-byte row, so the copy cannot overrun.
                int chunkIndex = data[1] - 1;
                if (userListChunks == null || chunkIndex < 0 || chunkIndex >= userListChunks.length
                        || data.length < userListChunks[chunkIndex].length) {
                    return;
                }
                System.arraycopy(data, 0, userListChunks[chunkIndex], 0, 12);
                userListPacketCount++;

                if (userListPacketCount == 15) {
                    String[] profiles = new String[userListPacketCount];
                    callback.onList(profiles);
                }

            } else {

                // With no stored packets the listener gets an empty array. Otherwise the count is
                // rebuilt by counting the leading rows whose byte 1 is non-zero and stopping at
                // the first zero: rows 0 and 1 filled and row 2 empty give 2.
                if (userListPacketCount == 0) {
                    String[] profiles = new String[0];
                    callback.onList(profiles);
                } else {
                    userListPacketCount = 0;
                    for (int i = 0; i < 8; i++) {
                        if (userListChunks[i][1] != 0)
                            userListPacketCount++;
                        else
                            break;
                    }

                    String[] profiles = new String[userListPacketCount];
                    callback.onList(profiles);
                }
            }

        } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a9d-0000-1000-8000-00805f9b34fb")) {

            System.out.println("WEIGHT_MEASUREMENT_CHARACTERISTIC: %i-%i-%i-%i - " + data.length + " - " + data[0]);
            // Only 15-byte frames are handled. The weight is little-endian in bytes 1 and 2, so
            // 0x10 then 0x27 gives 0x2710 = 10000. The weight and the unit byte 10 are only
            // logged; the listener receives a new 15-byte copy together with the profile.
            if (data.length == 15) {
                int rawWeight = (data[1] & 0xFF) | ((data[2] & 0xff) << 8);
                byte unit = data[10];
                System.out.println("WEIGHT_MEASUREMENT_CHARACTERISTIC: %i-%i-%i-%i - " + data.length + " - " + data[0] + " - " + rawWeight + " - " + unit);
                lastMeasurement = new byte[15];
                System.arraycopy(data, 0, lastMeasurement, 0, 15);

                callback.onData(lastMeasurement, userProfile);
            }

        } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a9f-0000-1000-8000-00805f9b34fb")) {
            // A 4-byte reply starting 0x20 0x01 with status byte 2 equal to 0x01 stores byte 3,
            // read unsigned, as the profile's low threshold and starts user setup; any other
            // status is reported as an error.
            if (data.length == 4) {
                if (data[0] == 0x20 && data[1] == 0x01) {
                    if (data[2] == 0x01) {
                        System.out.println("USER_CONTROL_POINT_CHARACTERISTIC:  - " + data.length + " - " + data[0] + " - " + data[1] + " - " + data[2]);
                        userProfile.setLowThreshold(data[3] & 0xFF);
                        startUserSetup();
                    } else {
                        this.callback.onError("Create user failed!");
                    }
                }
            } else if (data.length == 3) {
                // A 3-byte reply starting 0x20 carries the command in byte 1 and the status in
                // byte 2.
                if (data[0] == 0x20) {
                    if (data[1] == 0x02) {
                        if (data[2] == 0x01) {
                            System.out.println("USER_CONTROL_POINT_CHARACTERISTIC: " + data.length + " - " + data[0] + " - " + data[1] + " - " + data[2]);
                            // pendingUserCreation is set by requestUserCreation and cleared here
                            // or by startUserListDownload. It decides whether a success reply
                            // continues the creation chain with BirthDateWriter or counts as a
                            // login.
                            if (pendingUserCreation) {
                                pendingUserCreation = false;
                                new Thread(new BirthDateWriter(this)).start();
                            } else {
                                System.out.println("Login successfull!");
                                // On login the listener is told the session ended, then a single
                                // zero byte is written to the take-measurement characteristic,
                                // whose reply the take-measurement branch below checks.
                                callback.onEnd();

                                takeMeasurementCharacteristic.setValue(new byte[1]);
                                System.out.println("Write takeMeasurmentCharacteristic" + gatt.writeCharacteristic(takeMeasurementCharacteristic));

                                controlPointCharacteristic.setValue(new byte[]{(byte) 0x03});
                            }
                        } else {
                            this.callback.onError("Invalid profile number or PIN!");
                        }
                    } else if (data[1] == 0x03) {
                        // A delete reply is reported through onError whatever its status byte.
                        System.out.println("USER_CONTROL_POINT_CHARACTERISTIC delete:  - " + data.length + " - " + data[0] + " - " + data[1] + " - " + data[2]);
                        this.callback.onError("User deleted");
                    }
                }
            }

        } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
            System.out.println("TAKE_MEASUREMENT_CHARACTERISTIC: " + data.length + " - " + data[0]);
            // Any first byte other than 0x01 is reported as a failed measurement.
            if (data[0] != 0x01) {
                this.callback.onError("Take measurement failed!");
            }
        } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a99-0000-1000-8000-00805f9b34fb")) {
            // Counter notifications are only logged; the counter value itself comes from
            // onCharacteristicRead.
            System.out.println("DATABASE_CHANGE_INCREMENT_CHARACTERISTIC_UUID: " + data.length + " - " + data[0]);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        System.out.println("onCharacteristicRead: " + characteristic.getUuid());

        // The status argument is not checked, and a counter value shorter than 4 bytes is ignored.
        if (characteristic.getUuid().toString().equalsIgnoreCase("00002a99-0000-1000-8000-00805f9b34fb")) {
            byte[] data = characteristic.getValue();
            if (data == null || data.length < 4) {
                return;
            }
            // The bytes are combined little-endian, so 05 00 00 00 gives 5; a top byte of 0x80 or
            // more makes the int negative.
            databaseIncrement = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
            new Thread(new DatabaseChangeWriter(this)).start();
        }
    }

    /**
     * Moves the setup chain forward. Each successful write whose UUID matches a branch starts the
     * next step.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        System.out.println("onCharacteristicWrite: " + characteristic.getUuid());

        // Any failed write stops the chain: no follow-up starts, the state becomes DISCONNECTED
        // and the status code is reported.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            System.out.println("onCharacteristicWrite unsuccess: " + status);
            this.connectionState = DISCONNECTED;
            callback.onError("Cannot write characteristic: " + status);
        } else {
            System.out.println("onCharacteristicWrite success");

            if (characteristic.getUuid().toString().equalsIgnoreCase("00002a2b-0000-1000-8000-00805f9b34fb")) {
                System.out.println("Time was set.");
                timeSet = true;

                byte[] first;
                // After the time write, the 8-byte settings value is sent. Byte 1 is 0x00 for a
                // visible profile and 0x01 otherwise; the other bytes are fixed.
                if (userProfile.isVisible())
                    first = new byte[]{(byte) 0xFF, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0x1E, (byte) 0x0, (byte) 0x0, (byte) 0x0};
                else
                    first = new byte[]{(byte) 0xFF, (byte) 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0x1E, (byte) 0x0, (byte) 0x0, (byte) 0x0};

                this.settingsCharacteristic.setValue(first);
                System.out.println("Write settingsCharacteristic: " + this.gatt.writeCharacteristic(settingsCharacteristic));

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000fff1-0000-1000-8000-00805f9b34fb")) {
                System.out.println("Settings were set.");
                // When the settings write completes, another ConnectionCheckTask thread starts.
                new Thread(new ConnectionCheckTask(this)).start();
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a85-0000-1000-8000-00805f9b34fb")) {
                System.out.println("DateOfBird was set.");
                // The birth-date write leads to BodyHeightWriter, and the height write below leads
                // to FlagWriter.
                new Thread(new BodyHeightWriter(this)).start();

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a8e-0000-1000-8000-00805f9b34fb")) {
                System.out.println("BodyHeight was set.");
                new Thread(new FlagWriter(this)).start();

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a8c-0000-1000-8000-00805f9b34fb")) {
                System.out.println("Gender was set.");
                // After the gender write, the counter is read; its value arrives in
                // onCharacteristicRead, which starts DatabaseChangeWriter.
                this.gatt.readCharacteristic(databaseIncrementCharacteristic);
            } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a99-0000-1000-8000-00805f9b34fb")) {
                System.out.println("Database was incremented.");
                // The counter is written twice per session. The first completion sets the step to
                // 1 and writes again; the second starts user setup.
                if (databaseIncrementStep == 0) {
                    databaseIncrementStep = 1;
                    new Thread(new DatabaseChangeWriter(this)).start();
                } else {
                    startUserSetup();
                }
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only the first disconnect is reported. If a write or descriptor failure has already set
        // DISCONNECTED, the drop passes silently.
        if (newState == BluetoothProfile.STATE_DISCONNECTED && connectionState != DISCONNECTED) {
            connectionState = DISCONNECTED;
            callback.onError("Connection broken: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            System.out.println("onDescriptorWrite error");
            if (connectionState != DISCONNECTED) {
                this.connectionState = DISCONNECTED;
                callback.onError("Cannot write descriptor: " + status);
            }
        } else {
            // Success sets the flag that waitForDescriptorWrite polls.
            descriptorWritten = true;
            System.out.println("onDescriptorWrite success");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    /**
     * Writes the indication value to the characteristic's first descriptor and blocks until the
     * write is confirmed, the state leaves CONNECTED or the wait times out. It returns true only
     * when the write was confirmed and the session is still connected.
     */
    private boolean enableIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        descriptorWritten = false;

        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);

        // The flag is cleared again just before the write, so a confirmation left from an earlier
        // descriptor cannot end the wait early.
        descriptorWritten = false;

        boolean res = descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        boolean res2 = gatt.writeDescriptor(descriptor);

        // If setValue or writeDescriptor returns false, the failure is reported at once and no
        // wait happens.
        if (!res || !res2) {
            this.connectionState = DISCONNECTED;
            callback.onError("Can't set descriptor!");
            return false;
        }

        waitForDescriptorWrite();

        return connectionState != DISCONNECTED && descriptorWritten;
    }

    /**
     * Follows the same steps as enableIndication, but writes the notification value and names the
     * failing characteristic's UUID in the error.
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        descriptorWritten = false;

        gatt.setCharacteristicNotification(characteristic, true);

        System.out.println("Characteristic descriptors count: " + characteristic.getDescriptors().size());

        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);

        descriptorWritten = false;

        boolean res = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean res2 = gatt.writeDescriptor(descriptor);

        if (!res || !res2) {
            this.connectionState = DISCONNECTED;
            callback.onError("Can't set descriptor for characteristic: " + characteristic.getUuid());
            return false;
        }

        waitForDescriptorWrite();

        return connectionState != DISCONNECTED && descriptorWritten;
    }

    /**
     * Builds a 10-byte date-time: the year little-endian in two bytes (0x07D0 gives 0xD0, then
     * 0x07), the month made 1-based because Calendar.MONTH counts from 0, then day, hour and
     * minute, with the last four bytes 0. onCharacteristicWrite reports completion and then writes
     * the settings.
     */
    static void setDateTime(BleScaleDevice sesh) {
        Calendar now = Calendar.getInstance();
        byte[] dateTime = new byte[]{(byte) now.get(Calendar.YEAR), (byte) (now.get(Calendar.YEAR) >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), 0, 0, 0, 0};
        sesh.dateTimeCharacteristic.setValue(dateTime);
        boolean written = sesh.gatt.writeCharacteristic(sesh.dateTimeCharacteristic);
        System.out.println("Write setDateTime: " + written);
    }

    // A failed step that was not already reported as a disconnect is reported here.
    static boolean enableAllNotifications(BleScaleDevice sesh) {
        // Five descriptor writes run in order, each waiting for its confirmation: an indication on
        // weight, a notification on the user list, a notification and then an indication on the
        // control point, and a notification on take-measurement. Returning early on DISCONNECTED
        // avoids a second report.
        if (!sesh.enableIndication(sesh.gatt, sesh.weightMeasurementCharacteristic)) {
            if (sesh.connectionState == DISCONNECTED)
                return false;
            if (!sesh.descriptorWritten) {
                sesh.connectionState = DISCONNECTED;
                sesh.callback.onError("Can't enable notification for weightScaleMeasurementCharacteristic!");
                return false;
            }
        }
        if (!sesh.enableNotification(sesh.gatt, sesh.userListCharacteristic)) {
            if (sesh.connectionState == DISCONNECTED)
                return false;
            if (!sesh.descriptorWritten) {
                sesh.connectionState = DISCONNECTED;
                sesh.callback.onError("Can't enable notification for userListCharacteristic!");
                return false;
            }
        }
        if (!sesh.enableNotification(sesh.gatt, sesh.controlPointCharacteristic)) {
            if (sesh.connectionState == DISCONNECTED)
                return false;
            if (!sesh.descriptorWritten) {
                sesh.connectionState = DISCONNECTED;
                sesh.callback.onError("Can't enable notification for controlPointCharacteristic!");
                return false;
            }
        }
        // This is the control point's second write to the same first descriptor, so the indication
        // value is the one left in place.
        if (!sesh.enableIndication(sesh.gatt, sesh.controlPointCharacteristic)) {
            if (sesh.connectionState == DISCONNECTED)
                return false;
            if (!sesh.descriptorWritten) {
                sesh.connectionState = DISCONNECTED;
                sesh.callback.onError("Can't enable indication for controlPointCharacteristic!");
                return false;
            }
        }
        if (!sesh.enableNotification(sesh.gatt, sesh.takeMeasurementCharacteristic)) {
            if (sesh.connectionState == DISCONNECTED)
                return false;
            if (!sesh.descriptorWritten) {
                sesh.connectionState = DISCONNECTED;
                sesh.callback.onError("Can't enable notification for takeMeasurmentCharacteristic!");
                return false;
            }
        }

        // Set only after all five writes succeed; onFinish clears it.
        sesh.measurementEnabled = true;
        return true;
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about 10 seconds. An interrupted sleep is
     * swallowed and polling goes on.
     */
    private void waitForDescriptorWrite() {
        int wait = 0;

        while (!descriptorWritten && connectionState == CONNECTED && wait < 1000) {
            wait++;
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
                // Empty.
            }
        }
    }

    /**
     * Resets the count and allocates empty 8×12 rows before CommandWriter starts, so the new
     * download fills fresh rows. It also clears pendingUserCreation, so the next success reply
     * counts as a login.
     */
    static void startUserListDownload(BleScaleDevice sesh) {
        sesh.pendingUserCreation = false;
        sesh.userListPacketCount = 0;
        sesh.userListChunks = new byte[8][12];
        new Thread(new CommandWriter(sesh)).start();
    }

    static void requestUserCreation(BleScaleDevice sesh) {
        // Setting the flag first sends the coming success reply on to BirthDateWriter instead of
        // the login path.
        sesh.pendingUserCreation = true;
        sesh.databaseIncrement = 0;

        // The title is parsed as a decimal PIN, so a non-numeric title throws
        // NumberFormatException. The buffer holds 0x01 followed by the low and high PIN bytes:
        // 1234 = 0x04D2 gives 01 D2 04, and only the low 16 bits are sent.
        int pin = Integer.parseInt(sesh.userProfile.getTitle());

        byte[] pinBuffer = new byte[]{0x01, (byte) (pin & 0xFF), (byte) ((pin >> 8) & 0xFF)};

        sesh.controlPointCharacteristic.setValue(pinBuffer);
        sesh.gatt.writeCharacteristic(sesh.controlPointCharacteristic);
    }

    /**
     * Resets the counter step and the measurement flag, so the next session again makes two
     * counter writes.
     */
    @Override
    public void onFinish() {
        this.databaseIncrementStep = 0;
        this.measurementEnabled = false;
    }

    /**
     * Called after a successful create reply and after the second counter write; it runs
     * UserInfoWriter on a new thread.
     */
    final void startUserSetup() {
        new Thread(new UserInfoWriter(this)).start();
    }
}
