/*
 * Reads a device identifier over one notify characteristic of a fixed GATT service. onDeviceFound
 * stores the GATT and listener, then starts run on a new thread. run enables notifications, waits
 * for onDescriptorWrite and then sends a status request. onCharacteristicChanged handles each
 * 8-byte answer. A valid status answer stores four ID bytes and triggers an ack command; a valid
 * ack answer prepends four more bytes and hands the result to onWarning; any other frame resends
 * the pending command. The state and phase fields are shared between the GATT callbacks and these
 * worker threads.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;

import java.util.UUID;

/**
 * state 1 waits for the status answer, 2 waits for the ack answer, and 0 drops all further data.
 * phase is 1 while the exchange runs and 2 once it has ended by success, failure or disconnect.
 */
class BleCallbackHandler implements DeviceCallback, Runnable {

    private MessageListener callback;
    private int state;
    private int phase;
    private String hexId;
    private BluetoothGatt gatt;
    private boolean descriptorWritten;

    /**
     * The device and config arguments are not kept. callback and gatt stay null until
     * onDeviceFound, so the callbacks that report through callback expect to run after it.
     */
    BleCallbackHandler(CignusProfiLineDevice device, BleStub config) {
        super();
        state = 2;
        phase = 0;
        hexId = "";
        descriptorWritten = false;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        // Only notifications from this characteristic are handled, and its UUID is compared as a
        // case-insensitive string.
        if (!characteristic.getUuid().toString().equalsIgnoreCase("00001524-1212-efde-1523-785feabcd123")) {
            return;
        }
        if (state == 0) {
            return; // ignore all data
        }
        boolean doResend = false;
        // A frame counts only if it has 8 bytes, 0x51 in byte 0, the answer opcode in byte 1, 0xA5
        // in byte 6 and a matching checksum.
        if ((data.length == 8) &&
                (data[0] == 0x51) && (data[1] == 0x27) &&
                ((data[6] & 0xFF) == 0xA5) && verifyChecksum(data)) {
            //Answer for the Status Request
            hexId = UnitFormatter.toPaddedHex(data[5], 2);
            // Together with the line above, bytes 5 down to 2 are appended highest index first, so
            // the hex text reverses their frame order.
            hexId += UnitFormatter.toPaddedHex(data[4], 2);
            hexId += UnitFormatter.toPaddedHex(data[3], 2);
            hexId += UnitFormatter.toPaddedHex(data[2], 2);
            // In state 2, later unrecognised frames resend the ack command instead of the status
            // request.
            state = 2;
            new Thread(new SendAckCommand(this, characteristic, gatt)).start();
            // doResend true marks a handled frame and suppresses the resend below.
            doResend = true;

        } else if ((data.length == 8) &&
                (data[0] == 0x51) && (data[1] == 0x28) &&
                ((data[6] & 0xFF) == 0xA5) && verifyChecksum(data)) {
            //Answer for the Ack Command
            hexId = UnitFormatter.toPaddedHex(data[5], 2)
                    + UnitFormatter.toPaddedHex(data[4], 2)
                    + UnitFormatter.toPaddedHex(data[3], 2)
                    + UnitFormatter.toPaddedHex(data[2], 2)
                    + hexId;
            // The ack bytes now sit in front of the status bytes, eight ID bytes in all. state 0
            // then drops every later notification, so onWarning fires once per onDeviceFound.
            phase = 2;
            state = 0;
            callback.onWarning(hexId);
            doResend = true;
        }
        // An unrecognised or corrupt frame resends whichever command is pending, on a new thread.
        if (!doResend) {
            if (state == 1) {
                new Thread(new SendStatusRequest(this, characteristic, gatt)).start();
            } else {
                new Thread(new SendAckCommand(this, characteristic, gatt)).start();
            }
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void run() {
        // Runs in the background and waits until the descriptor write is confirmed
        BluetoothGattCharacteristic sensorCharacteristic = gatt.getService(UUID.fromString("00001523-1212-efde-1523-785feabcd123"))
                .getCharacteristic(UUID.fromString("00001524-1212-efde-1523-785feabcd123"));
        boolean success = true;
        // The results of enabling notification, setting the descriptor value and queueing the
        // write are ANDed together; any false aborts before the wait.
        success = gatt.setCharacteristicNotification(sensorCharacteristic, true);

        descriptorWritten = false;
        // the first descriptor is the one indicating notification state
        BluetoothGattDescriptor setNotifyOn = sensorCharacteristic.getDescriptor(sensorCharacteristic.getDescriptors().get(0).getUuid());

        success = setNotifyOn.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && success;
        success = gatt.writeDescriptor(setNotifyOn) && success;
        if (!success) {
            phase = 2;
            callback.onInfo("Can't set descriptor!");
            return;
        }
        // Polls every 10 ms for at most 300 passes (30000 / 100), about 3 s. It leaves early once
        // descriptorWritten is set or phase is no longer 1.
        int count = 0;
        while (!descriptorWritten &&
                (phase == 1) &&
                (count++ < 30000 / 100)) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {}
        }	        
        // onDescriptorWrite sets descriptorWritten even on failure, so phase 2 must also be
        // checked to catch a failed write.
        if (!descriptorWritten ||
                (phase == 2)) {
            phase = 2;
            callback.onInfo("Can't set descriptor!");
            return;
        }	        
        // The status request goes out only after the descriptor write is confirmed, since its
        // answer arrives as a notification.
        new Thread(new SendStatusRequest(this, sensorCharacteristic, gatt)).start();
    }
    
    /**
     * Sums bytes 0 to 6 as unsigned values and compares the low 8 bits with byte 7. For the status
     * request frame, 0x51 + 0x27 + 0xA3 = 283, whose low byte 0x1B is its byte 7.
     */
    private boolean verifyChecksum(byte[] data) {
        boolean ok = false;
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += data[i] & 0xFF;
        }
        if ((byte) sum == data[7]) {
            ok = true;
        }
        return ok;
    }
    
	@Override
	public void onDeviceFound(BluetoothGatt aGatt, MessageListener aCallback) {
    	gatt = aGatt;
        callback = aCallback;
        hexId = "";
        // Resetting to state 1 and phase 1 with an empty hexId restarts the whole exchange for
        // this GATT.
        state = 1;
        phase = 1;
        new Thread(this).start();
	}
	

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read ends the phase and is reported; a successful read changes nothing.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            phase = 2;
            final String msg = "Can't read characteristic!";
            callback.onInfo(msg);
            return;
        }
    }

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
            phase = 2;
            final String msg = "Can't write characteristic!";
            callback.onInfo(msg);
        }
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		System.out.println("onConnectionStateChange");
        // Only a disconnect during the running phase is reported. Any disconnect sets phase 2,
        // which also ends run's descriptor wait.
        if (phase == 1) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                phase = 2;
                final String msg = "Connection was broken: " + status;
                callback.onInfo(msg);
            }
        }
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            phase = 2;
        }
		
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
            phase = 2;
            final String msg = "Can't write descriptor!";
            callback.onInfo(msg);
        }
        // Set regardless of status so run stops waiting at once; a failure is carried by phase 2.
        descriptorWritten = true;
	}

}
