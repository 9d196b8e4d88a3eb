/*
 * Reads a device serial number that arrives in two notification frames over a vendor service, then
 * hands it to a MessageListener. onDeviceFound stores the GATT and listener, clears the result and
 * starts run on a new thread; run enables notifications, waits for the descriptor write and starts
 * a CommandWriteTask. onCharacteristicChanged checks each frame: the first valid frame supplies
 * the right-hand half and triggers SecondCommandWriteTask, and the second puts its half in front
 * and delivers the number. Any other frame sends the current command again. state tracks frame
 * progress, while phase records whether the handler still runs.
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

class DeviceHandler implements DeviceCallback, Runnable {

    // progress of the serial number read
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int DEVICE_FOUND = 2;

    // progress of the whole handler
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_RUNNING = 1;
    private static final int PHASE_STOPPED = 2;

    private MessageListener messageListener;

    /**
     * Starts at DEVICE_FOUND, not DISCONNECTED, so onCharacteristicChanged processes frames even
     * before onDeviceFound sets CONNECTED.
     */
    private int state = DEVICE_FOUND;

    private int phase = PHASE_IDLE;

    private BluetoothGatt gatt;

    private String serialNr = "";

    /**
     * Set by onDescriptorWrite whatever its status and polled by run, which clears it before
     * writing the descriptor.
     */
    private boolean descriptorWritten = false;

    DeviceHandler(GlucoCheckGoldDevice device, BleStub stub) {
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    	
        byte[] value = characteristic.getValue();
        
        String str = characteristic.getUuid().toString();
        // Frames from any other characteristic are ignored.
        if (!str.equalsIgnoreCase("00001524-1212-efde-1523-785feabcd123")) {
            return;
        }
        
        // After the second frame the state is DISCONNECTED, so later frames are dropped until
        // onDeviceFound starts a new read.
        if (this.state != DISCONNECTED) {
            boolean commandExecuted = false;

            // readSerialNumber
            if (value.length == 8) {
                // Both accepted frames are 8 bytes long: a two-byte header, four serial bytes at
                // indexes 2 to 5, 0xA5 at index 6 and a checksum at index 7.
                if (value[0] == 81  &&  // 0x51
                    value[1] == 39  &&  // 0x27
                    (value[6] & 0xFF)  == 165 && // 0xA5
                    checksumOk(value)) {

                    // Bytes are taken from index 5 down to 2, each through toPaddedHex with width
                    // 2. Bytes 2..5 = 01 02 03 04 are therefore joined as the texts of 04, 03, 02,
                    // 01.
                    this.serialNr = UnitFormatter.toPaddedHex(value[5], 2) + 
                                    UnitFormatter.toPaddedHex(value[4], 2) + 
                                    UnitFormatter.toPaddedHex(value[3], 2) + 
                                    UnitFormatter.toPaddedHex(value[2], 2);
                    
                    this.state = DEVICE_FOUND;

                    // The follow-up command is written from a new thread, so this callback returns
                    // without waiting for it.
                    Thread th = new Thread(new SecondCommandWriteTask(this, characteristic, gatt));

                    th.start();

                    commandExecuted = true;
                // readSerialNumber suffix
                } else if (value[0] == 81  &&  // 0x51
                           value[1] == 40  &&  // 0x28
                           (value[6] & 0xFF)  == 165 &&  // 0xA5
                           checksumOk(value)) {

                    // The second frame's text goes in front of the text kept from the first frame,
                    // so the first frame forms the end of the serial number.
                    this.serialNr = UnitFormatter.toPaddedHex(value[5], 2) + 
                                    UnitFormatter.toPaddedHex(value[4], 2) + 
                                    UnitFormatter.toPaddedHex(value[3], 2) + 
                                    UnitFormatter.toPaddedHex(value[2], 2)
                                    + this.serialNr;

                    this.phase = PHASE_STOPPED;

                    this.state = DISCONNECTED;

                    // The finished serial number goes to onWarning, the same method GL49BleReader
                    // uses for its serial number.
                    this.messageListener.onWarning(this.serialNr);

                    commandExecuted = true;
                }
            }

            // An 8-byte frame with a wrong header or checksum, or a frame of any other length,
            // causes a resend. The first command is sent while still CONNECTED (no first frame
            // yet), and the second command otherwise.
            if (!commandExecuted) {
                if (this.state == CONNECTED) {
                    Thread commandWriteTask = new Thread(new CommandWriteTask(this, characteristic, gatt));
                    commandWriteTask.start();
                } else {
                    Thread second = new Thread(new SecondCommandWriteTask(this, characteristic, gatt));
                    second.start();
                }
            }
        }
    }

    
    /**
     * Enable notification on characteristic; Set Phase
     * 
     */
    @SuppressLint("InlinedApi")
	@Override
    public void run() {
    	
        UUID uUUID = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
        BluetoothGattService measurementSvc = this.gatt.getService(uUUID);
        // Without the service the read stops, and only an onInfo message reports it.
        if (measurementSvc == null) {
            this.phase = PHASE_STOPPED;
            this.messageListener.onInfo("Can't find service!");
            return;
        }
        UUID uCharUUID = UUID.fromString("00001524-1212-efde-1523-785feabcd123");        
        BluetoothGattCharacteristic mChars = measurementSvc.getCharacteristic(uCharUUID);
                                
        // setCharacteristicNotification
        boolean setCharacPressed = this.gatt.setCharacteristicNotification(mChars, true);

        this.descriptorWritten = false;
        
        // The descriptor written is the characteristic's first one, set to the notification-enable
        // value.
        UUID uuid = mChars.getDescriptors().get(0).getUuid();        
        BluetoothGattDescriptor d = mChars.getDescriptor(uuid);
        boolean ok1 = d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);        
        boolean ok2 = this.gatt.writeDescriptor(d);                                
        
        boolean descriptorOk = ok1 && ok2 && setCharacPressed;
        // The wait polls every 10 ms for at most 300 rounds, about 3 seconds, and ends early when
        // onDescriptorWrite sets the flag or a callback leaves PHASE_RUNNING.
        if (descriptorOk) { // success
            // wait

            for (int j = 0; !this.descriptorWritten && this.phase == PHASE_RUNNING && j < 300; j++) {
                try {
                    Thread.sleep(10);
                } catch(Exception e) {
                    // ignore
                }
            }

            // A failed descriptor write sets PHASE_STOPPED and the flag in onDescriptorWrite, so
            // it also ends here, and the listener gets both messages.
            if (!this.descriptorWritten  ||  this.phase == PHASE_STOPPED) {
                this.phase = PHASE_STOPPED;
                this.messageListener.onInfo("Can't set descriptor!");
                return;
            }

        } else { // error
            this.phase = PHASE_STOPPED;
            this.messageListener.onInfo("Can't set descriptor!");
            return;
        }

        BluetoothGatt gatt2 = this.gatt;
        Thread commandWriteTask = new Thread(new CommandWriteTask(this, mChars, gatt2));
        commandWriteTask.start();
    }

    /**
     * Adds bytes 0 to 6 and compares the low 8 bits of the sum with byte 7.
     */
    private boolean checksumOk(final byte[] value) {
        // Example: bytes 0..6 = 81, 39, 1, 2, 3, 4, 165 sum to 295, whose low 8 bits are 39, so
        // byte 7 must be 39. The array must hold at least 8 bytes.
        int i = 0;
        for (int j = 0; j < 7; j++) {
            i += (value[j] & 0xFF);
        }

        return (i & 0xFF) == (value[7] & 0xFF);
    }

    @Override
    public void onDeviceFound(final BluetoothGatt device, final MessageListener listener) {
        this.gatt = device;
        this.messageListener = listener;
        this.serialNr = "";
        this.state = CONNECTED;
        this.phase = PHASE_RUNNING;

        Thread runThread = new Thread(this);
        runThread.start();

    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic, final int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.phase = PHASE_STOPPED;
            this.messageListener.onInfo("Can't read characteristic!");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.phase = PHASE_STOPPED;
            this.messageListener.onInfo("Can't write characteristic!");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        System.out.println("onConnectionStateChange");

        if (this.phase == PHASE_RUNNING  &&  newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.phase = PHASE_STOPPED;
            this.messageListener.onInfo("Connection was broken: " + status);
        }

        // Any disconnect stops the handler, even when it was idle or already stopped, while the
        // message above is only sent during a running read.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.phase = PHASE_STOPPED;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.phase = PHASE_STOPPED;
            this.messageListener.onInfo("Can't write descriptor!");
        }

        // Set even after a failure so run stops waiting at once, and run tells failure apart by
        // the phase.
        this.descriptorWritten = true;
    }

    @SuppressLint("InlinedApi")
	@Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    }

}
