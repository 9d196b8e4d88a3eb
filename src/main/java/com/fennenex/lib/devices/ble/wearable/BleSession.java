/*
 * Drives one GATT sync with the wearable as a chain of writes and acknowledgements. onConnected
 * looks up three characteristics and starts run on a new thread. run subscribes to notifications
 * and indications one descriptor at a time, then writes the user-settings command or goes straight
 * to the clock sync. Each acknowledgement arriving in onCharacteristicChanged starts the next step
 * on a fresh thread: MCU time, system time, then one request per day. Data notifications copy 8
 * bytes per day into stepData, and after day 15 the buffer goes to the DataListener. Failures set
 * state to 2, which ends waits and silences further reports. onDeviceFound is a separate path that
 * reads the serial number.
 */
package com.fennenex.lib.devices.ble.wearable;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;
import com.fennenex.lib.BleUtils;

import java.util.UUID;

@SuppressLint("InlinedApi")
public class BleSession implements DeviceCallback, ConnectionCallback, Runnable {

    /**
     * Package-visible so the request tasks can write on the same connection.
     */
    BluetoothGatt   gatt;
    private DataListener    connectionCallback;
    private MessageListener serialNumberListener;
    /**
     * Set by onDescriptorWrite on the GATT callback thread and polled by awaitDescriptorWrite on
     * the run thread. Each enable call clears it before writing.
     */
    private boolean         descriptorWritten;
    /**
     * Once onDeviceFound sets it, nothing here clears it, and while it is 2 the write callbacks do
     * not report errors to the data listener.
     */
    private int             serialReadState;  // 2 while reading the serial number
    /**
     * Starts at 0. awaitDescriptorWrite waits only while this is 1.
     */
    private int             state;            // 1 running, 2 stopped
    /**
     * Counts requested days from 1 to 15. A request for day n asks for the date n days before now,
     * and its data lands at offset (n-1)*8.
     */
    int             dayIndex;
    /**
     * Package-visible because the time and day tasks send their commands through it.
     */
    BluetoothGattCharacteristic settingsCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic indicationCharacteristic;
    /**
     * Holds 15 records of 8 bytes in the layout parse reads. Slots for days without data stay
     * zero.
     */
    private byte    stepData[];
    private SyncRequest userSettings;


    public BleSession() {
        this.descriptorWritten = false;
        this.serialReadState = 0;
        this.state = 0;
    }

    /**
     * Incrementing before the thread starts means the task reads the new index. The first call,
     * after the system-time acknowledgement, asks for day 1.
     */
    private void requestNextDay() {
        System.out.println("requesting next day...");
        dayIndex++;
        (new Thread(new RequestDayDataTask(this))).start();
    }

    /**
     * Resets the counter and allocates a fresh buffer, so a repeated sync starts from zeroed
     * records.
     */
    private void startClockSync() {
        this.dayIndex = 0;
        // 15 days of 8 bytes each, the layout parse expects.
        stepData = new byte[120];
        (new Thread(new SetMcuTimeTask(this))).start();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte value[] = characteristic.getValue();

        if(characteristic.getUuid().equals(settingsCharacteristic.getUuid())) {
            System.out.println("NOTIFY_CHARACTERISTIC_1: " + value[0]);
            if(value.length == 4) {
                // No data for this day, so its slot stays zero and the loop moves on. After day 15
                // the buffer is delivered as it stands.
                if((value[0] & 0xFF) == 0xDE && value[1] == 0x02 && value[2] == 0x01 && value[3] == 0x06) {
                    System.out.println("No data for day: "+dayIndex);
                    if(dayIndex < 15) requestNextDay();
                    else connectionCallback.onData(stepData, this.userSettings);
                }
                else if((value[0] & 0xFF) == 0xDE && value[1] == 0x01 && value[2] == 0x01 && (value[3] & 0xFF) == 0xED) {
                    // MCU time was accepted, so the system-time command is sent next on its own
                    // thread.
                    System.out.println("Set MCU Time fertig");

                    // set system time
                    (new Thread(new SetSystemTimeTask(this))).start();
                }
                else if((value[0] & 0xFF) == 0xDE && value[1] == 0x01 && value[2] == 0x02 && (value[3] & 0xFF) == 0xED) {
                    // requestNextDay raises dayIndex from 0 to 1 and asks for the first day.
                    System.out.println("Set System Time fertig");

                    // start reading the daily data
                    requestNextDay();
                }
                else if((value[0] & 0xFF) == 0xDE && value[1] == 0x02 && value[2] == 0x01 && (value[3] & 0xFF) == 0xED) {
                    // Acknowledgement following a day's data. With dayIndex at 15 the full
                    // 120-byte buffer goes to the listener instead of a new request.
                    System.out.println("Data for day: "+dayIndex);
                    if(dayIndex < 15) requestNextDay();
                    else connectionCallback.onData(stepData , userSettings);
                }
                else if((value[0] & 0xFF) == 0xDE && value[1] == 0x01 && value[2] == 0x03 && (value[3] & 0xFF) == 0xED) {
                    // The settings written at the end of run were accepted, so the clock sync
                    // starts here.
                    System.out.println("Set User Settings fertig");

                    // done sync user settings ... read available data
                    this.startClockSync();
                }
            }
        }
        else if(characteristic.getUuid().equals(dataCharacteristic.getUuid())) {
            System.out.println("NOTIFY_CHARACTERISTIC_2: " + value[0]);
            // Only 20-byte frames with this header carry day data. Bytes 4 to 11 are copied
            // unchanged, so the count parse reads later matches the one decoded here.
            if(value.length == 20 && (value[0] & 0xFF) == 0xDE && value[1] == 0x02 && value[2] == 0x01 && (value[3] & 0xFF) == 0xFE) {
                // A big-endian 32-bit count; for example, bytes 00 00 01 2C give 300. Here it is
                // only printed.
                int steps = (int)(value[8]&0xFF)<<24 | (int)(value[9]&0xFF)<<16 | (int)(value[10]&0xFF)<<8 | (int)(value[11]&0xFF);
                System.out.println("Schritte: "+steps);
                // Day 1 fills offsets 0 to 7 and day 15 fills offsets 112 to 119.
                int idx = (dayIndex-1)*8;
                for(int i=4; i<12; i++) this.stepData[idx++] = value[i];
            }
        }
    }

    @Override
    public void run() {
        boolean again = false;
        // a failed step stops silently if the session is already stopped
        boolean b = this.enableNotification(this.gatt,
                this.settingsCharacteristic);
        // The enable methods return false only when the session has stopped or the write was not
        // confirmed, so this test amounts to !b. The error is reported only if nothing else has
        // already stopped the session.
        if (!b && (this.state == 2 || !this.descriptorWritten)) {
            if (this.state != 2) {
                this.state = 2;
                this.connectionCallback.onError("Can't enable notification!");
            }
        } else {
            b = this.enableNotification(this.gatt,
                    this.dataCharacteristic);
            if (!b && (this.state == 2 || !this.descriptorWritten)) {
                if (this.state != 2) {
                    this.state = 2;
                    this.connectionCallback
                            .onError("Can't enable notification!");
                }
            } else {
                b = this.enableNotification(this.gatt,
                        this.indicationCharacteristic);
                if (!b && (this.state == 2 || !this.descriptorWritten)) {
                    if (this.state != 2) {
                        this.state = 2;
                        this.connectionCallback
                                .onError("Can't enable notification!");
                    }
                } else {
                    b = this.enableIndication(this.gatt,
                            this.settingsCharacteristic);
                    if (!b && (this.state == 2 || !this.descriptorWritten)) {
                        if (this.state != 2) {
                            this.state = 2;
                            this.connectionCallback
                                    .onError("Can't enable indication!");
                        }
                    } else {
                        b = this.enableIndication(this.gatt,
                                this.dataCharacteristic);
                        if (!b && (this.state == 2 || !this.descriptorWritten)) {
                            if (this.state != 2) {
                                this.state = 2;
                                this.connectionCallback
                                        .onError("Can't enable indication!");
                            }
                        } else {
                            b = this.enableIndication(this.gatt,
                                    this.indicationCharacteristic);
                            if (!b && (this.state == 2 || !this.descriptorWritten)) {
                                if (this.state != 2) {
                                    this.state = 2;
                                    this.connectionCallback
                                            .onError("Can't enable indication!");
                                }
                            } else {
                                again = true;
                            }
                        }
                    }
                }
            }
        }

        if (again) {
            // A negative alarm level skips the settings write and starts the clock sync directly.
            if (this.userSettings.getAlarmLevel() > -1) {
                // Alarm, target and threshold are scaled by 100 and sent as 16-bit big-endian
                // pairs. For example, a value of 75 becomes 7500, sent as 0x1D 0x4C. Inputs above
                // 655 exceed 16 bits and lose their high bits.
                int alarm = this.userSettings.getAlarmLevel() * 100;
                int target = this.userSettings.getTargetValue() * 100;

                // Counts whole 365-day periods between midnight of the min range and today; for
                // example, 10957 days give 30. Only the low byte is sent.
                int od = (int) (AppHelpers.daysBetween(AppHelpers.midnightOf(this.userSettings.getMinRange()), AppHelpers.today()) / 365);
                int trend = 0;
                if (!this.userSettings.isEnabled()) {
                    trend = 1;
                }

                int weight = this.userSettings.getHighThreshold() * 100;

                byte bytes[] = new byte[17];

                bytes[0] = (byte) 0xBE;
                bytes[1] = 0x01;
                bytes[2] = 0x03;
                bytes[3] = (byte) 0xFE;
                bytes[4] = (byte) ((weight >> 8) & 0xFF);
                bytes[5] = (byte) (weight & 0xFF);
                bytes[6] = (byte) (od & 0xFF);
                bytes[7] = (byte) trend;
                bytes[8] = (byte) ((target >> 8) & 0xFF);
                bytes[9] = (byte) (target & 0xFF);
                bytes[10] = (byte) 0x00;
                bytes[11] = (byte) 0x27;
                bytes[12] = (byte) 0x10;
                bytes[13] = (byte) ((alarm >> 8) & 0xFF);
                bytes[14] = (byte) (alarm & 0xFF);
                bytes[15] = (byte) 0x08;
                bytes[16] = (byte) 0x00;

                // write this settings to the device
                settingsCharacteristic.setValue(bytes);
                // The device answers with the 01 03 acknowledgement, which continues the chain in
                // onCharacteristicChanged.
                gatt.writeCharacteristic(settingsCharacteristic);
            } else
                this.startClockSync();
        }
    }

    @SuppressLint("InlinedApi")
    private boolean enableIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.descriptorWritten = false;
        boolean flag = true;
        BluetoothGattDescriptor d;
        UUID u;
        BluetoothGattDescriptor e = (BluetoothGattDescriptor)
                BleUtils.prepareDescriptor(gatt,
                        characteristic, true, 0);
        u = e.getUuid();
        d = characteristic.getDescriptor(u);

        boolean setVal = d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        boolean writeDesc = gatt.writeDescriptor(d);
        if (setVal && writeDesc) {
            this.awaitDescriptorWrite();
            if (this.state != 2 && this.descriptorWritten)
                this.descriptorWritten = true;
            else
                flag = false;
        } else {
            // A rejected local set or write stops the session and reports the error here, so run
            // does not report it a second time.
            flag = false;
            this.state = 2;
            this.connectionCallback.onError("Can't set descriptor!");
        }
        return flag;
    }

    @SuppressLint("InlinedApi")
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Clearing the flag before writing keeps a confirmation from an earlier write from
        // counting for this one.
        this.descriptorWritten = false;
        boolean flag = true;
        BluetoothGattDescriptor d;
        d = (BluetoothGattDescriptor) BleUtils.prepareDescriptor(gatt,
                characteristic, true, 0);
        this.descriptorWritten = false;
        boolean setVal = d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeDesc = gatt.writeDescriptor(d);
        if (setVal && writeDesc) {
            this.awaitDescriptorWrite();
            if (this.state == 2 || !this.descriptorWritten)
                flag = false;
        } else {
            flag = false;
            this.state = 2;
            this.connectionCallback.onError("Can't set descriptor!");
        }
        return flag;
    }

    /**
     * Polls every 10 ms for up to 6000 rounds, about 60 seconds. It returns early once the flag is
     * set or state leaves 1, and an interrupted sleep just continues the loop.
     */
    private void awaitDescriptorWrite() {
        int i = 0;
        while (!this.descriptorWritten && this.state == 1 && i < 6000) {
            try {
                i++;
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConnected(BluetoothGatt gatt, SyncRequest userSettings, DataListener listener) {
        // The connection, listener and settings are stored before the stopped check, so they are
        // in place even when nothing is started.
        this.gatt = gatt;
        this.connectionCallback = listener;
        this.userSettings = userSettings;
        if (this.state == 2)
            return;
        BluetoothGattService service = gatt.getService(UUID
                .fromString("d0a2ff00-2996-d38b-e214-86515df5a1df"));
        settingsCharacteristic = service.getCharacteristic(UUID
                .fromString("7905ff01-b5ce-4e99-a40f-4b1e122d00d0"));
        dataCharacteristic = service.getCharacteristic(UUID
                .fromString("7905ff02-b5ce-4e99-a40f-4b1e122d00d0"));
        indicationCharacteristic = service.getCharacteristic(UUID
                .fromString("7905ff04-b5ce-4e99-a40f-4b1e122d00d0"));
        this.dayIndex = 0;
        // state must be 1 before the thread starts, or awaitDescriptorWrite would return at once
        // and every enable call would fail.
        this.state = 1;
        (new Thread(this)).start();

    }

    @Override
    public void onDeviceFound(BluetoothGatt gatt, MessageListener listener) {
        // Reads the standard Device Information service's Serial Number String characteristic. The
        // result arrives in onCharacteristicRead.
        this.serialNumberListener = listener;
        this.serialReadState = 2;
        this.state = 1;
        gatt.readCharacteristic(gatt.getService(
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
                        .getCharacteristic(
                                UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte bytes[] = characteristic.getValue();
        // Acts only on the serial-number path. Status 0 is GATT_SUCCESS.
        if (this.serialReadState == 2) {
            if (status == 0) {
                StringBuffer buf = new StringBuffer();
                // Hex-encodes the bytes up to the first zero; for example, 41 42 00 33 gives
                // "4142".
                for (byte b : bytes) {
                    if (b == 0)
                        break;
                    buf.append(String.format("%02X", b & 0xff));
                }
                this.serialNumberListener.onWarning(buf.toString());
            } else {
                this.state = 2;
                this.serialNumberListener
                        .onInfo("Cannot read serial nr characteristic");
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Any failed write stops the session. The error reaches the data listener only outside the
        // serial-number path.
        if (status != 0) {
            this.state = 2;
            if (this.serialReadState != 2) {
                BleUtils.reportError("Cannot write characteristic: ", status,
                            this.connectionCallback);
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // newState 0 is BluetoothProfile.STATE_DISCONNECTED. The break is reported only if the
        // session was not already stopped.
        if (newState == 0 && this.state != 2) {
            this.state = 2;
            BleUtils.reportError("Connection broken: ", status,
                        this.connectionCallback);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A failure during a sync leaves the flag false, so the waiting enable call fails. In
        // every other case, including a failed write on the serial-number path or after the
        // session has stopped, the flag is set and the wait ends.
        if (status != 0) {
            System.out.println("onDescriptorWrite error");
            if (this.serialReadState != 2 && this.state != 2) {
                this.state = 2;
                BleUtils.reportError("Cannot write descriptor: ", status,
                        this.connectionCallback);
                return;
            }
        }
        this.descriptorWritten = true;
    }

}
