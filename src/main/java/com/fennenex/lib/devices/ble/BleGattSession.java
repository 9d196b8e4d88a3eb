/*
 * Runs one GATT sync session. onConnected stores the gatt, profile and listener, looks up a fixed
 * service and characteristic, and starts run on a new thread. run enables notifications, waits up
 * to about 10 s for onDescriptorWrite, then writes a 16-byte packet built from the clock and the
 * profile, pauses, and requests packet 0. Each notification stores a 17-byte packet and requests
 * the next one, through packet 30, and then the whole buffer goes to the listener. The state field
 * is shared by the worker thread and the Bluetooth callbacks: 1 means running, and 2 marks an
 * error that stops the wait and blocks repeated reports.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;
import com.fennenex.lib.bluetooth.SyncRequest;

import java.util.Calendar;
import java.util.UUID;

import com.fennenex.lib.BleUtils;

@SuppressLint("InlinedApi")
public class BleGattSession implements Runnable, DeviceCallback,
        ConnectionCallback {

    private BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    private SyncRequest userProfile;
    private DataListener callback;
    /**
     * onConnected sets this to 3. The write and descriptor callbacks report errors only in modes 3
     * (or 2).
     */
    private int mode = 0;
    // 1 = executing, 2 = error
    private volatile int state = 0;
    /**
     * Volatile because the callback thread sets it while run polls it from its own thread.
     */
    private volatile boolean descriptorWritten = false;
    /**
     * Sized in onConnected to 527 bytes, which is 31 slots of 17 bytes for packet indexes 0 to 30.
     */
    private byte[] recordBuffer;
    /**
     * The slot that the next notification fills, and the index sent with the next request.
     */
    private int packetIndex = 0;

    @Override
    public void run() {
        BluetoothGatt gatt = this.gatt;
        BluetoothGattCharacteristic characteristic = this.characteristic;

        boolean error = false;

        System.out.println("enableNotificationForCharacteristic");
        gatt.setCharacteristicNotification(characteristic, true);

        // Uses the characteristic's first descriptor. get(0) throws if the characteristic has
        // none.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors()
                .get(0);
        // Reset before the write, so that only this write's callback can end the wait.
        descriptorWritten = false;
        boolean valueSet = descriptor
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeStarted = gatt.writeDescriptor(descriptor);
        if (valueSet && writeStarted) {
            int count = 0;
            // Polls every 10 ms for at most 1000 rounds, which is about 10 s. It leaves early when
            // the callback arrives or state turns 2.
            while (!descriptorWritten && state == 1
                    && count < 1000) {
                count++;
                System.out.println("waitForDescriptorWrite: " + count);
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
            error = state == 2 || !descriptorWritten;
            if (error) {
                System.out.println("state: " + state);
                System.out.println("descriptorWritten: " + descriptorWritten);
            }
        } else {
            error = true;
            state = 2;
            callback.onError("Can't set descriptor!");
        }

        if (error) {
            // A state of 2 means the path that set it has already reported the error, so run just
            // stops.
            if (state == 2) {
                return;
            } else if (!descriptorWritten) {
                // The wait timed out with no callback, so run reports the error here once.
                state = 2;
                callback.onError("Can't enable notification!");
                return;
            }
        }

        // try to write
        gatt = this.gatt;
        characteristic = this.characteristic;
        // The packet layout is: byte 0 hour, byte 1 minute, bytes 3-4 fixed 10000, bytes 6-7 alarm
        // level times 100, bytes 8-9 fixed 50, byte 11 flag, bytes 12-14 r, byte 15 = 1.
        // Multi-byte fields are low byte first.
        byte[] wvalue = new byte[16];

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        wvalue[0] = (byte) hour;
        if (userProfile.isAutoRefresh()) {
            // An hour of 0 to 23 fits in the low 7 bits, which leaves bit 7 free for the
            // auto-refresh flag.
            wvalue[0] |= 0x80;
        }
        wvalue[1] = (byte) cal.get(Calendar.MINUTE);
        wvalue[2] = 0;

        int systolic = 10000;
        wvalue[3] = (byte) systolic;
        wvalue[4] = (byte) (systolic >> 8);
        wvalue[5] = 0;

        // For example, level 5 gives 500 = 0x01F4, so byte 6 = 0xF4 and byte 7 = 0x01.
        int alarm = userProfile.getAlarmLevel() * 100;
        wvalue[6] = (byte) alarm;
        wvalue[7] = (byte) (alarm >> 8);

        int pulse = 50;
        wvalue[8] = (byte) pulse;
        wvalue[9] = (byte) (pulse >> 8);
        wvalue[10] = 0;
        wvalue[11] = 0;
        if (userProfile.isVisible()) {
            wvalue[11] = (byte) 0x80;
        }

        int r = userProfile.getMaxRange();
        // With a stored minRange, the whole years since it replace the stored r, using the formula
        // chosen by isEnabled, and the result is saved back to the profile. For example, with
        // isEnabled false, target 70, high 175 and 30 years: 66.473 + 962.612 + 875.5775 - 202.65
        // = 1702.0125, which times 100 truncates to 170201.
        if (userProfile.getMinRange() > -1) {
            int age = AppHelpers.daysBetween(Calendar.getInstance(),
                    userProfile.getMinRange()) / 365;
            if (userProfile.isEnabled()) {
                r = (int) (((655.0955
                        + (userProfile.getTargetValue() * 9.4517) + (userProfile
                        .getHighThreshold() * 1.8496)) - (age * 4.6756)) * 100);
            } else {
                r = (int) (((66.473 + (userProfile.getTargetValue() * 13.7516) + (userProfile
                        .getHighThreshold() * 5.0033)) - (age * 6.755)) * 100);
            }
            userProfile.setMaxRange(r);
        }
        // r is sent as 24 bits, so 170201 = 0x0298D9 becomes 0xD9, 0x98, 0x02. Any bits above 24
        // are dropped.
        wvalue[12] = (byte) r;
        wvalue[13] = (byte) (r >> 8);
        wvalue[14] = (byte) (r >> 16);

        wvalue[15] = 1;

        characteristic.setValue(wvalue);
        gatt.writeCharacteristic(characteristic);

        try {
            // The write's result is not waited for. A fixed 2 s pause comes before the record
            // requests begin.
            Thread.sleep(2000);
        } catch (Exception e) {
        }

        packetIndex = 0;
        // Packets are fetched one at a time. Each later request comes from
        // onCharacteristicChanged.
        requestRecords(gatt, characteristic, 0);
    }

    private void requestRecords(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int dayIndex) {
        System.out.println("requestRecordsForDay: " + dayIndex);
        // Each request starts a new thread that runs CharacteristicWriteTask with this session,
        // the index and the gatt handles.
        Thread t = new Thread(new CharacteristicWriteTask(this, dayIndex, characteristic,
                gatt));
        t.start();
    }

    @Override
    public void onConnected(BluetoothGatt gatt, SyncRequest userProfile,
            DataListener callback) {
        this.gatt = gatt;
        this.userProfile = userProfile;
        this.callback = callback;

        mode = 3;
        // Must be 1 before run starts, or its descriptor wait loop ends at once.
        state = 1;

        recordBuffer = new byte[527];
        // getService and getCharacteristic return null when the UUID is absent, so a device
        // without this service fails here.
        BluetoothGattService service = gatt.getService(UUID
                .fromString("0000FED0-494C-4F47-4943-544543480000"));
        characteristic = service.getCharacteristic(UUID
                .fromString("0000FED1-494C-4F47-4943-544543480000"));

        // run blocks in sleeps, so it runs on its own thread. That leaves the Bluetooth callback
        // thread free to deliver onDescriptorWrite.
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {

        byte[] dayValue = characteristic.getValue();
        System.out.println("onCharacteristicChanged: "
                + characteristic.getUuid().toString());
        System.out.println("Size: " + dayValue.length);
        System.out.println("---------------------");

        // A packet shorter than 17 bytes leaves its slot zero-filled and moves on to the next
        // index. At index 30 it delivers the buffer as it stands.
        if (dayValue.length < 17) {
            if (packetIndex != 30) {
                System.out.println("Invalid data length: "
                        + (Byte.valueOf(dayValue[0]) & 0xFF));
                packetIndex++;
                requestRecords(this.gatt, this.characteristic, packetIndex);
            } else {
                callback.onData(recordBuffer, userProfile);
            }
            return;
        }

        // Copies exactly 17 bytes to offset packetIndex * 17, and any extra bytes are dropped.
        // Index 30 fills bytes 510 to 526, the end of the buffer.
        System.arraycopy(dayValue, 0, recordBuffer, packetIndex * 17, 17);

        if (packetIndex == 30) {
            // The last packet has arrived, so the buffer is delivered and no further requests are
            // made.
            callback.onData(recordBuffer, userProfile);
        } else {
            packetIndex++;
            requestRecords(this.gatt, this.characteristic, packetIndex);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        System.out.println("onCharacteristicWrite");
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failed write marks the session as errored, even in modes where nothing is
            // reported.
            state = 2;
            if (mode == 3) {
                BleUtils.reportError("Cannot write characteristic: ", status, callback);
            }
        } else {
            System.out.println("onCharacteristicWrite success");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
            int newState) {
        // A disconnect counts only if no error was recorded first, so a session reports at most
        // one failure this way.
        if (newState == BluetoothGatt.STATE_DISCONNECTED && state != 2) {
            state = 2;
            if (mode == 1) {
                String temp = "Connection broken: " + status;
                throw null;
            } else {
                BleUtils.reportError("Connection broken: ", status, callback);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            System.out.println("onDescriptorWrite error");
            // Only the first failure is reported, and only in modes 2 or 3.
            if ((mode == 3 || mode == 2) && state != 2) {
                state = 2;
                BleUtils.reportError("Cannot write descriptor: ", status, callback);
            }
        } else {
            System.out.println("onDescriptorWrite success");
        }
        // Set even on failure, so that run's wait loop ends and can check state.
        descriptorWritten = true;
    }

    @Override
    public void onDeviceFound(BluetoothGatt gatt, MessageListener callBack) {
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }
}
