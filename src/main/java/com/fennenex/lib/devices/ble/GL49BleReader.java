/*
 * Reads stored records and the serial number from a device over GATT and passes the results to
 * listeners. onDeviceFound reads a serial number characteristic, whose text onCharacteristicRead
 * hands to the MessageListener. onConnected looks up three characteristics of one service and
 * starts run, which enables notification on two, indication on the record-access one, then writes
 * a record request and starts a Watchdog. Notifications then collect records into a buffer until a
 * final response sends the bytes to onData. The fields state (job) and phase (running or failed)
 * link the callbacks and waiting loops.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.Watchdog;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;
import com.fennenex.lib.listeners.Stoppable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

@SuppressLint("InlinedApi")
public class GL49BleReader extends Application implements Runnable, DeviceCallback, ConnectionCallback, Stoppable {


    private DataListener recordCallback;
    private MessageListener serialCallback;

    private BluetoothGatt gatt;
    private BluetoothGatt requestGatt;

    private BluetoothGattCharacteristic recordAccessChar;
    private BluetoothGattCharacteristic measurementChar;
    private BluetoothGattCharacteristic contextChar;

    /**
     * Request template: run writes the tab index into bytes 3 and 4, low byte first, then sends
     * this same array, which requestCommand2 then references.
     */
    private byte[] requestCommand = {
            1, 3, 1, 0, 0,
    };

    /**
     * A notification equal to these four bytes ends a data transfer as complete.
     */
    private byte[] expectedResult = {
            6, 0, 1, 1,
    };

    /**
     * Job codes: 1 means none running, 2 means reading the serial number, and 3 means reading
     * data.
     */
    private int state = 1;

    /**
     * 2 while a job runs and 3 once it has failed or the connection dropped, and the wait loops
     * keep waiting only while it is 2.
     */
    private int phase = 1;

    private boolean descriptorWritten = false;
    private boolean commandWritten = false;

    /**
     * Starts from params.getTabIndex(), is replaced by each record's index and is written back to
     * params when the transfer completes.
     */
    private int nextTabIndex;

    private ByteArrayOutputStream out;

    /**
     * Holds the last byte of the latest plain 4-byte notification. It is written in front of the
     * next record's 9 bytes and once more at the end, and reset to 0 after each record.
     */
    private byte lastByte = 0;

    private byte[] result;

    private SyncRequest params;

    /**
     * Counts resends made by stop, and each notification resets it.
     */
    private int failCount = 0;

    private Watchdog watchdog;

    /**
     * The last request bytes, kept together with requestGatt so stop can send the same request
     * again.
     */
    private byte[] requestCommand2;

    private String lg = "GL49_LOG";

    @Override
    public void onConnected(final BluetoothGatt gatt, final SyncRequest params, final DataListener callback) {
        AppStorage.getInstance().d(this.lg, "readData");

        this.gatt = gatt;
        this.params = params;
        this.recordCallback = callback;
        this.state = 3; // readData
        this.phase = 2;
        // run puts this index into the request.
        this.nextTabIndex = params.getTabIndex();

        // Initial capacity only, since the stream grows as records arrive.
        this.out = new ByteArrayOutputStream(9001);

        UUID readRecordsUuid = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
        BluetoothGattService service = gatt.getService(readRecordsUuid);
        UUID recordAccess = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
        this.recordAccessChar = service.getCharacteristic(recordAccess);

        UUID uuidForMeasurement = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
        BluetoothGattService measurementService = gatt.getService(uuidForMeasurement);
        UUID uuidForMeasurementChar = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
        measurementChar = measurementService.getCharacteristic(uuidForMeasurementChar);

        UUID uuidForContext = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
        BluetoothGattService contextService = gatt.getService(uuidForContext);
        UUID uuidForContextChar = UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
        contextChar = contextService.getCharacteristic(uuidForContextChar);

        // The descriptor writes and their waits run on a separate thread because they block until
        // the GATT callbacks report back.
        Thread backThread = new Thread(this);
        backThread.start();
    }

    /**
     * The reader passes itself to its Watchdog as the Stoppable. The fifth call without a
     * notification in between reports an error and stops the watchdog, while calls one to four
     * resend the stored request.
     */
    @Override
    public void stop() {
        // retry
        if (++this.failCount == 5) {
            this.recordCallback.onError("Error request data - watchdog!");
            this.watchdog.stop();
        } else {
            this.recordAccessChar.setValue(this.requestCommand2);
            this.requestGatt.writeCharacteristic(this.recordAccessChar);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // Set whatever the status, which ends run's wait loop. A failure is reported here and
        // marks phase 3.
        this.commandWritten = true;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.phase = 3; // write characteristic failed
            if (this.watchdog != null) {
                this.watchdog.stop();
            }
            if (this.state == 3) {
                BleUtils.reportError("Cannot write characteristic: ", status, this.recordCallback);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        // Any notification counts as activity: the watchdog is stopped and reset, and the retry
        // count is cleared.
        if (this.watchdog != null) {
            this.watchdog.stop(); // in any case, stop watchdog for checking for no data
            this.watchdog.reset();
        }
        this.failCount = 0;

        byte[] value = characteristic.getValue();
        AppStorage.getInstance().d(this.lg, BleUtils.startBuilder("GL49 >> ").append(UnitFormatter.bytesToHex(value)).toString());

        // if state == 3 --> data
        if (this.state == 3) {
            // A 4-byte frame starting with 6 on the record-access characteristic is a response to
            // the request, and its byte 3 holds the result.
            boolean fromRecordAccess = value.length == 4 && value[0] == 6
                    && characteristic.getUuid().equals(this.recordAccessChar.getUuid());
            // Response code 6 on the record access characteristic: no records found.
            if (Arrays.equals(value, this.expectedResult) || (fromRecordAccess && value[3] == 6)) {
                // Completion: out holds 10 bytes per record, so size / 10 is the record count
                // before the trailing byte is appended.
                AppStorage.getInstance().d(this.lg, BleUtils.startBuilder("GL49 >> ").append(out.size() / 10).append(
                        " Records were read").toString());

                // The last record's index becomes the start of the next request, and the trailing
                // lastByte is appended before the bytes go to onData.
                this.params.setTabIndex(this.nextTabIndex);
                this.out.write(this.lastByte);

                this.result = this.out.toByteArray();
                this.state = 1;
                this.recordCallback.onData(this.result, this.params);
            } else {
                // A 13-byte notification is one record. Bytes 1 and 2 hold its index, low byte
                // first, so 0x2C, 0x01 gives 300. Bytes 3 to 11 are kept after lastByte, which
                // makes 10 bytes per record, and byte 12 is dropped.
                if (value.length == 13) {
                    this.nextTabIndex = (value[2] & 0xff) << 8 | value[1] & 0xff;
                    AppStorage.getInstance().d(this.lg, BleUtils.startBuilder("GL49 >> Index: ").append(this.nextTabIndex).toString());

                    this.out.write(this.lastByte);
                    this.out.write(value, 3, 9);
                    this.lastByte = 0;
                } else if (fromRecordAccess) {
                    this.state = 1;
                    this.phase = 3;
                    BleUtils.reportError("Request failed: ", value[3], this.recordCallback);
                } else if (value.length == 4) {
                    this.lastByte = value[3];
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // Acts only during the serial number job, and new String turns the bytes into text with
        // the platform default charset.
        if (this.state == 2) {
            // readSerialNumber
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String serialNr =  new String(characteristic.getValue());
                this.serialCallback.onWarning(serialNr);
            } else {
                this.phase = 3; // read characteristic failed
                this.serialCallback.onInfo("Cannot read serial nr characteristic");
            }
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // Checking phase != 3 reports a drop only once and not after an earlier failure, and state
        // decides which listener is told.
        if (newState == BluetoothProfile.STATE_DISCONNECTED && this.phase != 3) {
            this.phase = 3; // contect changed; broken connection
            if (this.watchdog != null) {
                this.watchdog.stop();
            }
            if (this.state == 3) {
                // readData
                BleUtils.reportError("Connection broken: ", status, this.recordCallback);
            } else if (this.state == 2) {
                this.serialCallback.onInfo("Connection broken: " + status);
            }
        }
    }

    // descriptor is written; callback here
    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (this.state == 3 && this.phase != 3) {
                this.phase = 3;

                BleUtils.reportError("Cannot write descriptor: ", status, this.recordCallback);
            }
        }
        // Set even on failure so the waiting loop wakes at once, and the callers tell failure
        // apart by phase.
        this.descriptorWritten = true;
    }

    @Override
    public void onDeviceFound(final BluetoothGatt gatt, final MessageListener callback) {
        this.serialCallback = callback;
        this.state = 2; // setDeviceFound
        this.phase = 2;

        UUID deviceInformation = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        BluetoothGattService deviceInformationService = gatt.getService(deviceInformation);
        UUID serialNumberUuid = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic serialNumberChar = deviceInformationService.getCharacteristic(serialNumberUuid);

        gatt.readCharacteristic(serialNumberChar);
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
    }

    /**
     * State: reading process with GL49
     *
     */
    @Override
    public void run() {
        // Each step below returns once phase is 3, leaving the error to the code that set it.
        boolean notify = enableNotification(this.gatt, this.measurementChar);
        if (!notify) {
            if (this.phase != 3 && !this.descriptorWritten) {
                this.phase = 3;
                this.recordCallback.onError("Can't enable notification!");
                return;
            } else if (this.phase == 3) {
                return;
            }
        }

        // MeasurementContext - for failRequest
        notify = enableNotification(this.gatt, this.contextChar);
        if (!notify) {
            if (this.phase != 3 && !this.descriptorWritten) {
                this.phase = 3;
                this.recordCallback.onError("Can't enable notification!");
                return;
            } else if (this.phase == 3) {
                return;
            }
        }

        // indication
        boolean indicate = true;
        BluetoothGatt bluetoothGatt = this.gatt;
        BluetoothGattCharacteristic recordAccess = this.recordAccessChar;

        this.descriptorWritten = false;

        Integer phase = 0;
        BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) BleUtils.findDescriptor(bluetoothGatt, recordAccess, indicate, phase);
        recordAccess.getDescriptor(descriptor.getUuid());

        this.descriptorWritten = false;

        // The descriptor found by findDescriptor is only looked up again, and the one written is
        // the characteristic's first descriptor, set to the indication-enable value.
        UUID uuid = recordAccess.getDescriptors().get(0).getUuid();

        BluetoothGattDescriptor d = recordAccess.getDescriptor(uuid);
        boolean ok1 = d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        boolean ok2 = bluetoothGatt.writeDescriptor(d);

        boolean indication = ok1 && ok2;
        if (indication) {
            waitForDescriptor();
            indication = this.phase != 3 && this.descriptorWritten;
        } else {
            this.phase = 3;
            this.recordCallback.onError("Can't set descriptor!");
        }

        if (!indication) {
            if (this.phase != 3 && !this.descriptorWritten) {
                this.phase = 3;
                this.recordCallback.onError("Can't enable indication!");
                return;
            } else if (this.phase == 3) {
                return;
            }
        }

        int index = 0;
        this.commandWritten = false;
        // Makes up to three attempts, each waiting up to 200 × 10 ms, about 2 seconds, for
        // onCharacteristicWrite.
        while (!this.commandWritten && index < 3) {
            BluetoothGatt sendingGatt = this.gatt;
            Integer recordsGreaterThen = this.nextTabIndex;
            AppStorage.getInstance().d(this.lg, "requestRecordsGreaterThan: " + recordsGreaterThen);
            byte[] requestCommand = this.requestCommand;

            // Example: index 300 puts 44 in byte 3 and 1 in byte 4, so only the low 16 bits of the
            // index are sent.
            requestCommand[3] = recordsGreaterThen.byteValue();
            requestCommand[4] = (byte) (recordsGreaterThen >> 8);

            // Kept so stop can resend the identical bytes over the same GATT.
            this.requestCommand2 = requestCommand;
            this.requestGatt = sendingGatt;

            this.recordAccessChar.setValue(requestCommand);
            sendingGatt.writeCharacteristic(this.recordAccessChar);

            // wait for commandWritten
            int x = 0;
            for (x = 0; x < 200 && !this.commandWritten; x++) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {}
            }
            index++;
        }

        if (!this.commandWritten) {
            if (this.phase != 3) {
                this.phase = 3;
                this.recordCallback.onError("Can't write characteristic!");
            }
            return;
        } else {
            this.failCount = 0;

            // This object is passed as the Stoppable, and failCount starts at 0 for stop's resend
            // count.
            this.watchdog = new Watchdog(800, true, this);
            this.watchdog.start();
        }
    }

    /**
     * Writes the notification-enable value to the characteristic's first descriptor and blocks in
     * waitForDescriptor. Returns true only if onDescriptorWrite answered and phase did not become
     * 3, and an immediate setValue or writeDescriptor failure reports an error itself.
     */
    @SuppressLint("InlinedApi")
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic recordAccess) {

        this.descriptorWritten = false;

        BluetoothGattDescriptor d0 = (BluetoothGattDescriptor) BleUtils.findDescriptor(gatt, recordAccess, true, 0);

        recordAccess.getDescriptor(d0.getUuid());

        this.descriptorWritten = false;

        UUID uuid = recordAccess.getDescriptors().get(0).getUuid();

        BluetoothGattDescriptor d = recordAccess.getDescriptor(uuid);
        boolean ok1 = d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean ok2 = gatt.writeDescriptor(d);

        boolean ok = ok1 && ok2;
        if (ok) {
            waitForDescriptor();
            ok = this.phase != 3 && this.descriptorWritten;
        } else {
            this.phase = 3;
            this.recordCallback.onError("Can't set descriptor!");
        }
        return ok;
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about 10 seconds, and any phase other than 2 ends
     * the wait early.
     */
    private void waitForDescriptor() {

        for (int i = 0; !this.descriptorWritten && this.phase == 2 && i < 1000; i++) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {}
        }
    }

}
