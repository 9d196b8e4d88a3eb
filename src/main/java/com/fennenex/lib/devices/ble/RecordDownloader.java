/*
 * Downloads the stored records that are newer than a threshold taken from the SyncRequest.
 * onConnected starts run on a new thread. run enables notifications on a fixed characteristic,
 * waits for onDescriptorWrite, starts a Watchdog with this as its Stoppable and sends the
 * record-count request. onCharacteristicChanged then drives a state machine: for each record it
 * asks for a first half, checks that half's timestamp and asks for the second half. At the end it
 * sends an end request, and the 0x50 answer to that request delivers the collected bytes to
 * onData. Unrecognised frames and stop() both resend the command for the current state, using the
 * gatt and characteristic last stored by the request helpers.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.fennenex.lib.Watchdog;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.Stoppable;
import com.fennenex.lib.bluetooth.SyncRequest;

import com.fennenex.lib.BleUtils;

import java.util.Calendar;
import java.util.UUID;

/**
 * status is 1 while running and 2 once finished or failed. state 1 waits for the count answer
 * (0x2B), 2 for a first record half (0x25), 3 for a second half (0x26) and 4 for the end answer
 * (0x50); state 0 drops all data.
 */
class RecordDownloader implements ConnectionCallback, Runnable, Stoppable {

	private int status;
    private int expectedPackets;
    private int packetIndex;
    private SyncRequest syncInfo;
    private DataListener callback;
    private boolean notificationsEnabled;
    private byte[] buffer;
    private int bufferPos;
    private int state;
    /**
     * Created in run, so it is null until the descriptor write succeeds; several callbacks check
     * for null before stopping it.
     */
    Watchdog watchdog;
    private BluetoothGatt lastGatt;
    /**
     * Counts consecutive stop() calls; every accepted notification resets it to 0.
     */
    private int watchdogCount;
    private BluetoothGattCharacteristic lastCharacteristic;
    final CignusProfiLineDevice owner;
    private boolean descriptorWritten;
    private BluetoothGatt gatt;
    
	/**
	 * Returns the low byte of the unsigned sum of bytes 0 to 6, which is the value a frame carries
	 * in byte 7.
	 */
	byte checksum(byte[] array) {
		int sum = 0;
        for (int i = 0; i < 7; i++) {
        	sum += 0x000000FF & (int) array[i];
        }
		return (byte) sum;
	}
	
    /**
     * aSettings is not kept; gatt, syncInfo and callback are set only by onConnected.
     */
    RecordDownloader(CignusProfiLineDevice aOwner, BleStub aSettings) {
    	owner = aOwner;
        state = 2;
        status = 0;
        expectedPackets = 0;
        packetIndex = 0;
        watchdogCount = 0;
	}

	
	@Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        final String debugOutput1 = System.currentTimeMillis() + " onCharacteristicChanged";
    	
        System.out.println(debugOutput1);
        // A frame that arrives before run sets notificationsEnabled, has another UUID or comes
        // after completion (state 0) is dropped without resetting watchdogCount.
        if (!notificationsEnabled) {
            return;
        }
        if (!characteristic.getUuid().toString().equalsIgnoreCase("00001524-1212-efde-1523-785feabcd123")) {
            return;
        }
        if (state == 0) {
            return; // ignore all data
        }
        // Any accepted frame, even a malformed one, clears the consecutive-timeout count.
        watchdogCount = 0;
        final byte[] data = characteristic.getValue();
        boolean doResend = false;

        // Bytes 2 and 3 give the record count little-endian. For example, 0x0A then 0x01 is 266
        // records and a 2128-byte buffer, 8 bytes per record.
        if ((data.length == 8) &&
                (data[0] == 0x51) && (data[1] == 0x2B)
                && ((data[6] & 0xFF) == 0xA5) && verifyChecksum(data)) {
            // Info about number of records
            expectedPackets = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
            buffer = new byte[expectedPackets * 8];
            bufferPos = 0;
            // With zero records the download goes straight to the end request.
            if (expectedPackets > 0) {
                state = 2;
                packetIndex = 0;
                // packetIndex is the record number placed in the next 0x25 request.
                requestRecordPart2(packetIndex, gatt, characteristic);
            } else {
                state = 4; // wait for ack of 0x50
                startSendingEnd(gatt, characteristic);
            }
            doResend = true;

        } else if ((data.length == 8) &&
                (data[0] == 0x51) && (data[1] == 0x25)
                && ((data[6] & 0xFF) == 0xA5) && verifyChecksum(data)
                && hasRoomFor(4)) {
        	
        	// A first-half answer is accepted only while hasRoomFor(4) holds. Bytes 2 and 3 hold
        	// the packed date, byte 4 the minute and byte 5 the hour.
        	String msg = "Answer for Request Record Part 1: " + Integer.toHexString(data[2] & 0xFF) + ":"
        	+ Integer.toHexString(data[3] & 0xFF) + ":" + Integer.toHexString(data[4] & 0xFF) + ":"
        	+ Integer.toHexString(data[5] & 0xFF);
     	
          System.out.println(System.currentTimeMillis() + " " + msg);
            // year in bits 9-15, month in bits 5-8, day in bits 0-4.
            int bitStuff = (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
            int stuff = bitStuff >> 5;
            int minute = data[4] & 0xFF;
            int hour = data[5] & 0xFF;

            // Every field down to milliseconds is overwritten, so only the default time zone
            // carries over from the current time.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.YEAR, 2000 + (stuff >> 4 & 0x007F));
            // Calendar months are zero-based, hence the minus one.
            now.set(Calendar.MONTH, (stuff & 0x000F) - 1);
            // The day comes from bitStuff, not from stuff, because the shift removed the day bits.
            now.set(Calendar.DAY_OF_MONTH, bitStuff & 0x001F);
            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            // Seconds since the epoch, narrowed to int.
            int recordTime = (int) ((now.getTimeInMillis()) / 1000);

            // Records are kept only while their time is greater than syncInfo.getIconId(); the
            // first record at or below it ends the download.
            if (recordTime > syncInfo.getIconId()) { // get the rest
                // These four bytes fill the first half of this record's 8-byte slot.
                System.arraycopy(data, 2, buffer, bufferPos, 4);
                bufferPos += 4;
                state = 3;
                requestNextRecord(packetIndex, gatt, characteristic);
            } else { // finish
                // Trim buffer to actually read data
                byte[] cpy = new byte[bufferPos];
                // Only complete 8-byte records remain, since the rejected first half was never
                // copied. For example, with 3 expected records where the second is too old, 8
                // bytes are kept.
                System.arraycopy(buffer, 0, cpy, 0, bufferPos);
                buffer = cpy;
                state = 4; // wait for ack of 0x50
                startSendingEnd(gatt, characteristic);
            }
            doResend = true;

        } else if ((data.length == 8) &&
                (data[0] == 0x51) && (data[1] == 0x26)
                && ((data[6] & 0xFF) == 0xA5) && verifyChecksum(data)
                && hasRoomFor(4)) {
        	
        	String msg = "Answer for Request Record Part 2: " + Integer.toHexString(data[2] & 0xFF) + ":"
        	+ Integer.toHexString(data[3] & 0xFF) + ":" + Integer.toHexString(data[4] & 0xFF) + ":"
        	+ Integer.toHexString(data[5] & 0xFF);

        	System.out.println(System.currentTimeMillis() + " " + msg);
            // The second half completes the record's 8 bytes, and packetIndex then points at the
            // next record.
            System.arraycopy(data, 2, buffer, bufferPos, 4);
            bufferPos += 4;
            packetIndex++;
            // After the last expected record, for example packetIndex 266 of 266, the end request
            // follows.
            if (packetIndex != expectedPackets) {
                state = 2;
                requestRecordPart2(packetIndex, gatt, characteristic);
            } else {
                state = 4; //wait for ack of 0x50
                startSendingEnd(gatt, characteristic);
            }
            doResend = true;

        } else if ((data.length == 8) &&
                (data[0] == 0x51) && (data[1] == 0x50)
                && ((data[6] & 0xFF) == 0xA5) && verifyChecksum(data)) {
        	
            // The end answer stops the watchdog, marks the download finished and hands the buffer
            // with syncInfo to onData; returning here skips the resend logic.
            watchdog.stop();
            status = 2;
            state = 0;
            callback.onData(buffer, syncInfo);
            return;
        }

        // State 4 has no resend here, so only stop() repeats the end request. A 0x25 or 0x26 frame
        // that fails hasRoomFor also ends up here.
        if (!doResend) {
            //wrong format, try to figure out what was meant and recover
            if (state == 1) {
                requestRecordPart1(gatt, characteristic);
            } else if (state == 2) {
                requestRecordPart2(packetIndex, gatt, characteristic);
            } else if (state == 3) {
                requestNextRecord(packetIndex, gatt, characteristic);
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
            status = 2;
            callback.onError("Can't set descriptor!");
            return;
        }
        // Up to 300 passes of a 10 ms sleep, about 3 s. The loop ends early when descriptorWritten
        // is set or status is no longer 1.
        int count = 0;
        while (!descriptorWritten &&
                (status == 1) &&
                (count++ < 30000 / 100)) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

        // onDescriptorWrite sets descriptorWritten even on failure, so status 2 catches a failed
        // write.
        if (!descriptorWritten || (status == 2)) {
            status = 2;
            callback.onError("Can't set descriptor!");
            return;
        }
        watchdogCount = 0;
        // Created only after notifications are confirmed. requestRecordPart1 and
        // requestRecordPart2 pass it to their senders, which reset it.
        watchdog = new Watchdog(800L, true, this);
        watchdog.start();
        requestRecordPart1(gatt, sensorCharacteristic);
        // Notifications are accepted only from this point on, after the first request has been
        // queued.
        notificationsEnabled = true;
    }
	    
	private boolean verifyChecksum(byte[] data) {
        boolean ok = false;
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += data[i] & 0xFF;
        }
        if ((byte) sum == data[7]) {
            ok = true;
        }
        if (!ok) {
        	String cs = System.currentTimeMillis() + " Checksum failed!";
            System.out.print(cs);
        }
        return ok;
    }
	    
	/**
	 * True only if length more bytes fit after bufferPos. With 1 record (8 bytes), bufferPos is 8
	 * after both halves, so hasRoomFor(4) fails.
	 */
	private boolean hasRoomFor(int length) {
        return buffer != null && bufferPos >= 0 && bufferPos + length <= buffer.length;
    }

	/**
	 * Sends the end request through SwitchOffRequest2Request; state 4 then waits for a 0x50
	 * answer.
	 */
	private void startSendingEnd(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        new Thread(new SwitchOffRequest2Request(this, characteristic, gatt)).start();
    }
	    
	/**
	 * Sends the 0x2B record-count command through SendEndTransfer. The stored gatt and
	 * characteristic let stop() resend it.
	 */
	private void requestRecordPart1(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    	lastCharacteristic = characteristic;
    	lastGatt = gatt;
        new Thread(new SendEndTransfer(this.watchdog, characteristic, gatt)).start();
    }
	    
	/**
	 * Sends the 0x25 first-half request for record aIndex through SendRequestRecordPart1.
	 */
	private void requestRecordPart2(int aIndex, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    	lastCharacteristic = characteristic;
    	lastGatt = gatt;
		new Thread(new SendRequestRecordPart1(this.watchdog, aIndex, characteristic, gatt)).start();
    }
	    
	/**
	 * Sends the state 3 request for record aIndex through RecordPartRequest, which receives this
	 * rather than the watchdog.
	 */
	private void requestNextRecord(int aIndex, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        lastCharacteristic = characteristic;
        lastGatt = gatt;
		new Thread(new RecordPartRequest(this, aIndex, characteristic, gatt)).start();
    }
	    
    /**
     * Clears the counters and enters state 1 and status 1. Notifications stay disabled until run
     * completes the descriptor setup.
     */
    @Override
	public void onConnected(BluetoothGatt aGatt, SyncRequest aSettings, DataListener aCallback) {
    	gatt = aGatt;
        syncInfo = aSettings;
        callback = aCallback;
        expectedPackets = 0;
        packetIndex = 0;
        state = 1;
        status = 1;
        notificationsEnabled = false;
		new Thread(this).start();
	}

	/**
	 * This is the Stoppable handed to the Watchdog. Each call with no accepted notification in
	 * between counts up, and the fifth reports an error and stops the watchdog. Earlier calls
	 * resend the request for the current state; state 0 sends nothing.
	 */
	@Override
	public void stop() {
        watchdogCount++;
        if (watchdogCount == 5) {
        	final String msg1 = "Error request data - watchdog!";
            callback.onError(msg1);
            watchdog.stop();
            return;
        }
        final String msg2 = System.currentTimeMillis() + " watchDogFired";
        System.out.println(msg2);
        switch (state) {
            case 1:
                requestRecordPart1(lastGatt, lastCharacteristic);
                break;
            case 2:
                requestRecordPart2(packetIndex, lastGatt, lastCharacteristic);
                break;
            case 3:
                requestNextRecord(packetIndex, lastGatt, lastCharacteristic);
                break;
            case 4:
                startSendingEnd(lastGatt, lastCharacteristic);
                break;
        }
        final String msg3 = System.currentTimeMillis() + " watchDogFired End";
        System.out.println(msg3);
	}

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read ends the download; the watchdog is stopped only if run has already created
        // it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (watchdog!=null) {
            	watchdog.stop();
            }
            this.status = 2;
            final String msg = "Can't read characteristic!";
            callback.onError(msg);
            return;
        }
    }

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		System.out.println(System.currentTimeMillis() + " onCharacteristicWrite");
		if (status != BluetoothGatt.GATT_SUCCESS) {
        	watchdog.stop();
            this.status = 2;
            final String msg = "Can't write characteristic!";
            callback.onError(msg);
        }
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		System.out.println("onConnectionStateChange");
        // Only a disconnect while running is reported, through BleUtils.reportStatusError with the
        // GATT status. Any disconnect sets status 2, which also ends run's wait loop.
        if (this.status == 1) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            	if (watchdog != null) {
            		watchdog.stop();
            	}
                this.status = 2;
            	final String msg = "Connection was broken: ";
                BleUtils.reportStatusError(msg, status, callback);
            }
        }
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            this.status = 2;
        }
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		System.out.println("onDescriptorWrite");
		if (status != BluetoothGatt.GATT_SUCCESS) {
			if (watchdog!=null) {
				watchdog.stop();
			}	
            this.status = 2;
            final String msg = "Can't write descriptor!";
            callback.onError(msg);
        }
        // Set even on failure so run stops waiting at once; status 2 carries the failure.
        descriptorWritten = true;
	}

}
