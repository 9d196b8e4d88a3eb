/*
 * Reads stored glucose records from a BLE meter in timed batches and hands the raw bytes to a
 * DataListener. onDeviceFound only reads the serial-number characteristic, while onConnected looks
 * up the measurement and control-point characteristics and starts a thread whose run() enables
 * notifications and indications and then asks for the record count. After that the GATT callbacks
 * drive the field state: 3 waits for the count, 4 for the newest record's sequence number, and 5
 * for batches of up to 50 records fetched newest first. The volatile status marks connected or
 * failed, ends the waits and guards several error reports, while a Watchdog resends lastCommand
 * when replies stall.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import androidx.core.app.AppHelpers;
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
import java.util.Calendar;
import java.util.UUID;

@SuppressLint("InlinedApi")
public class AccuChekDataHandler implements Runnable, DeviceCallback,
		ConnectionCallback, Stoppable {

	private BluetoothGatt gatt, activeGatt;
	private BluetoothGattCharacteristic measurementCharacteristic;
	private BluetoothGattCharacteristic controlPoint;
	private byte[] requestCountCommand = new byte[] { 0x04, 0x01 };
	private byte[] requestNewestCommand = new byte[] { 0x01, 0x06 };
	/**
	 * These arrays are written to the control point as they are; requestRecordCommand is also
	 * edited in place by requestRecords, with bytes 3-6 holding the start and stop sequence
	 * numbers.
	 */
	private byte[] requestRecordCommand = new byte[] { 0x01, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00 };
	private SyncRequest session;
	/**
	 * Last array written to the control point; stop() rewrites it so a stalled step is retried
	 * with the same bytes, and for record requests it is the very array requestRecords edits.
	 */
	private byte[] lastCommand;
	private MessageListener serialListener;
	private DataListener recordListener;
	/**
	 * Protocol step: 1 idle or finished, 2 serial read, 3 waiting for the record count, 4 waiting
	 * for the newest record, 5 reading record batches.
	 */
	private int state = 1;
	private volatile int status = 1; // 1 = no connection, 2 = connected, 3 = error
	/**
	 * Set by onDescriptorWrite and onCharacteristicWrite and polled by the run() thread, hence
	 * volatile.
	 */
	private volatile boolean descriptorDone = false, writeDone = false;
	private int recordCount, maxSequence;
	/**
	 * Oldest record date seen this session; onConnected resets it to a fixed value, and any
	 * smaller record date replaces it.
	 */
	private int minTimestamp;
	/**
	 * Date built from the session's icon id read as seconds; batching stops once a record older
	 * than this date has arrived.
	 */
	private int startTimestamp;
	private ByteArrayOutputStream recordBuffer;
	private Watchdog watchdog;
	/**
	 * Counts stop() calls since the last notification; each notification resets it to 0.
	 */
	private int watchdogCount = 0;

	/**
	 * Static, so every handler instance shares it; it is set to count x 14 when the count arrives
	 * and to the real byte total on completion.
	 */
	private static int expectedBytes;

	/**
	 * Encodes start and stop as 16-bit little-endian values, so start 71 gives bytes 3-4 = 0x47,
	 * 0x00 and only the low 16 bits survive. The write result comes back through
	 * onCharacteristicWrite, and the reply and records come back as notifications.
	 */
	private void requestRecords(BluetoothGatt gatt, int start, int stop) {
		AppStorage.getInstance().log("ACCUCHEK_LOG", "requestRecords from " + start + " to " + stop);
		requestRecordCommand[3] = (byte) start;
		requestRecordCommand[4] = (byte) (start >> 8);
		requestRecordCommand[5] = (byte) stop;
		requestRecordCommand[6] = (byte) (stop >> 8);
		lastCommand = requestRecordCommand;
		activeGatt = gatt;
		controlPoint.setValue(requestRecordCommand);
		gatt.writeCharacteristic(controlPoint);
	}

	@Override
	public void onDeviceFound(BluetoothGatt gatt, MessageListener listener) {
		serialListener = listener;
		// State 2 routes the result in onCharacteristicRead to the serial listener.
		state = 2;
		status = 2;
		// read the serial number characteristic of the device information service
		gatt.readCharacteristic(gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")));
	}

	@Override
	public void onConnected(BluetoothGatt gatt, SyncRequest request,
			DataListener listener) {

		AppStorage.getInstance().log("ACCUCHEK_LOG", "readData");

		this.gatt = gatt;
		session = request;
		recordListener = listener;

		state = 3;
		status = 2;

		recordCount = 0;
		minTimestamp = 30000000;

		Calendar c = Calendar.getInstance();
		// getIconId() is treated as seconds, so it is multiplied by 1000 to give Calendar
		// milliseconds.
		c.setTimeInMillis(session.getIconId() * (long) 1000);
		startTimestamp = AppHelpers.dateOf(c);

		controlPoint = gatt.getService(
				UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb"));
		measurementCharacteristic = gatt.getService(
				UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb"));
		// The descriptor waits in run() block, so they run on their own thread and do not hold up
		// the caller.
		new Thread(this).start();
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		if (state == 2) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A successful read passes the serial text to onWarning, decoded with the platform
				// default charset.
				serialListener.onWarning(new String(characteristic
						.getValue()));
			} else {
				this.status = 3;
				serialListener.onInfo("Cannot read serial nr characteristic");
			}
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		// descriptorDone is set even on failure so that the wait in run() ends at once. The error
		// is reported only while status is not already 3.
		if (status != 0) {
			AppStorage.getInstance().log("ACCUCHEK_LOG", "onDescriptorWrite error");
			if ((state == 5 || state == 3) && this.status != 3) {
				this.status = 3;
				recordListener.onError("Cannot write descriptor: " + status);
			}
		}
		descriptorDone = true;
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {

		// Any notification shows that the device is answering, so the watchdog timer and the retry
		// count restart.
		if (watchdog != null) watchdog.reset();
		watchdogCount = 0;

		byte[] value = characteristic.getValue();
		AppStorage.getInstance().log("ACCUCHEK_LOG", "Value: " + Arrays.toString(value));
		if (state == 3) { // waiting for record count
			AppStorage.getInstance().log("ACCUCHEK_LOG", "ACTION_READ_RECORD_COUNT");
			// A count reply is 4 bytes starting with 0x05, with the count little-endian in bytes
			// 2-3. For example {5,0,0x2C,0x01} gives 300 records and a 4200-byte buffer at 14
			// bytes each. Any other value is ignored in this state.
			if (value.length == 4 && value[0] == 0x05) {
				recordCount = ((value[3] & 0xff) << 8)
						| (value[2] & 0xff);
				expectedBytes = recordCount * 14;
				recordBuffer = new ByteArrayOutputStream(recordCount * 14);
				state = 4;
				AppStorage.getInstance().log("ACCUCHEK_LOG", "requestNewestRecord");
				state = 4;
				activeGatt = gatt;
				// lastCommand is set before the write so that a watchdog resend repeats this
				// request.
				lastCommand = requestNewestCommand;
				controlPoint.setValue(requestNewestCommand);
				gatt.writeCharacteristic(controlPoint);
			}
		} else if (state == 4) {  // waiting for newest records
			if (characteristic.getUuid().toString().toLowerCase()
					.equals("00002a18-0000-1000-8000-00805f9b34fb")) {
				// Bytes 1-2 of the newest record hold its sequence number little-endian; it
				// becomes the upper end of the first batch.
				if (value.length >= 3) {
					maxSequence = ((value[2] & 0xff) << 8)
							| (value[1] & 0xff);
					AppStorage.getInstance().log("ACCUCHEK_LOG", "maxSequenceNumber from newest record: " + maxSequence);
				}
			} else if (value.length == 4 && value[0] == 0x06 && value[2] == 0x01) {
				if (value[3] == 0x01) {
					AppStorage.getInstance().log("ACCUCHEK_LOG", "NEWEST_RECORD: Request succeed");
					state = 5;
					// Each batch spans 50 sequence numbers ending at maxSequence. With maxSequence
					// 120 the request is 71..120 and maxSequence becomes 70. A zero maxSequence
					// starts from 65535 - 49 instead.
					int start = (maxSequence != 0 ? maxSequence : 65535) - 49;
					if (start < 0)
						start = 0;
					requestRecords(this.gatt, start, maxSequence);
					// last record which we've read
					maxSequence = start - 1;
				} else {
					// error
					watchdog.stop();
					recordListener.onError("Could not read data!");
				}
			}
		} else if (state == 5) { // waiting for glucose records
			if (characteristic.getUuid().toString().toLowerCase()
					.equals("00002a18-0000-1000-8000-00805f9b34fb")) {
				if (value.length >= 14) {
					// Only the first 14 bytes of each record are stored, and shorter notifications
					// are dropped. The date built from bytes 3-4 (little-endian), 5 and 6 feeds
					// the oldest-date check.
					recordBuffer.write(value, 0, 14);
					int measureTS = AppHelpers
							.makeDate(((value[4] & 0xff) << 8)
									| (value[3] & 0xff), value[5] & 0xff,
									value[6] & 0xff);
					if (measureTS < minTimestamp) {
						minTimestamp = measureTS;
					}
				}
			} else if (value.length == 4 && value[0] == 0x06 && value[2] == 0x01) {
				if (value[3] == 0x01) {
					AppStorage.getInstance().log("ACCUCHEK_LOG", "READ_GLUCOSE: Request success | Size: " + recordBuffer.size() 
							+ "MaxSize: " + recordCount * 14);
					// Another batch is fetched only while fewer than recordCount records are
					// buffered and no record older than the start date has appeared. For example,
					// after 71..120 and 21..70, start clamps from -29 to 0 and the next request is
					// 0..20.
					if (recordBuffer.size() < recordCount * 14 && minTimestamp >= startTimestamp) {
						int start = (maxSequence != 0 ? maxSequence : 65535) - 49;
						if (start < 0)
							start = 0;
						requestRecords(this.gatt, start, maxSequence);
						// last record which we've read
						maxSequence = start - 1;
					} else {
						try {
							watchdog.stop();
							state = 1;
							// With state 1, any later notification matches none of the branches.
							expectedBytes = recordBuffer
									.toByteArray().length;

							recordListener.onData(recordBuffer.toByteArray(),
									session);
						} catch (Exception e) {
							recordListener.onError(e.getMessage());
						}
					}
				} else {
					// error
					watchdog.stop();
					recordListener.onError("Could not read data!");
				}
			}
		}
	}

	/**
	 * Enables notifications on the measurement characteristic and then indications on the control
	 * point, waiting for onDescriptorWrite after each one. Only after both does it request the
	 * record count, because every reply arrives as a notification.
	 */
	@Override
	public void run() {
		// stop when the BluetoothGatt has responded
		descriptorDone = false;

		// enable notification for measurement
		gatt.setCharacteristicNotification(measurementCharacteristic, true);
		BluetoothGattDescriptor descriptor = measurementCharacteristic
				.getDescriptor(measurementCharacteristic.getDescriptors()
						.get(0).getUuid());
		descriptorDone = false;
		descriptor = measurementCharacteristic
				.getDescriptor(measurementCharacteristic.getDescriptors()
						.get(0).getUuid());
		boolean firstResult = descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean secondResult = gatt.writeDescriptor(descriptor);
		boolean successFlag = false;
		if (firstResult && secondResult) {
			// wait for the descriptor write callback
			waitForCallback();
			// Success needs the callback to have arrived and no error status; a timeout leaves
			// descriptorDone false.
			successFlag = (status != 3 && descriptorDone);
		} else {
			// set error
			successFlag = false;
			status = 3;
			recordListener.onError("Can't set descriptor!");
		}

		if (!successFlag) {
			// Status 3 returns without a new report, because the failure was already reported by a
			// callback or by the branch above.
			if (status == 3) {
				return;
			}

			if (!descriptorDone) {
				status = 3;
				recordListener.onError("Can't enable notification!");
				return;
			}
		}

		// enable indication for control
		descriptorDone = false;
		gatt.setCharacteristicNotification(controlPoint, true);
		descriptor = controlPoint.getDescriptor(controlPoint.getDescriptors()
				.get(0).getUuid());
		descriptorDone = false;
		descriptor = controlPoint.getDescriptor(controlPoint.getDescriptors()
				.get(0).getUuid());
		firstResult = descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		secondResult = gatt.writeDescriptor(descriptor);

		successFlag = false;
		if (firstResult && secondResult) {
			// wait for the descriptor write callback
			waitForCallback();
			successFlag = (status != 3 && descriptorDone);
		} else {
			// set error
			successFlag = false;
			status = 3;
			recordListener.onError("Can't set descriptor!");
		}

		if (!successFlag) {
			if (status == 3) {
				// stop measurement
				return;
			}

			if (!descriptorDone) {
				status = 3;
				recordListener.onError("Can't enable indication!");
				return;
			}
		}

		// indication was enabled , execute command here
		int tries = 0;
		writeDone = false;
		// The count command is written up to 3 times, and each write waits up to 200 x 10 ms = 2
		// s. onCharacteristicWrite sets writeDone whatever its status.
		while (!writeDone) {
			activeGatt = gatt;
			AppStorage.getInstance().log("ACCUCHEK_LOG", "requestRecordCount");
			lastCommand = requestCountCommand;
			controlPoint.setValue(requestCountCommand);
			gatt.writeCharacteristic(controlPoint);

			for (int i = 0; i < 200; i++) {
				if (!writeDone)
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				else
					break;
			}
			tries++;
			if (tries == 3)
				break;
		}
		if (!writeDone) {
			if (status != 3) {
				status = 3;
				recordListener.onError("Can't write characteristic!");
			}
		} else {
			// wait for data
			watchdogCount = 0;
			// The Watchdog gets this handler as its Stoppable, so stop() below is the method it
			// can call.
			watchdog = new Watchdog(800, true, this);
			watchdog.start();
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		// Setting writeDone ends the retry loop in run().
		writeDone = true;

		if (status != 0) {
			this.status = 3;
			if (watchdog != null) watchdog.stop();
			// Write errors are reported to the listener only in states 4 and 5.
			if (state == 5 || state == 4) {
				recordListener.onError("Cannot write characteristic: " + status);
			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		// A disconnect is reported once: to the record listener while data is being read, or to
		// the serial listener during the serial read.
		if (newState == BluetoothProfile.STATE_DISCONNECTED && this.status != 3) {
			this.status = 3;
			if (watchdog != null) watchdog.stop();
			if (state == 5 || state == 3 || state == 4) {
				recordListener.onError("Connection broken: " + status);
			} else if (state == 2) {
				serialListener.onInfo("Connection broken: " + status);
			}
		}
	}

	@Override
	public void stop() {
		// The fifth call without a notification in between reports an error and stops the
		// watchdog. Earlier calls resend lastCommand through activeGatt.
		watchdogCount++;
		AppStorage.getInstance().log("ACCUCHEK_LOG", System.currentTimeMillis() + " watchDogFired");

		if (watchdogCount == 5) {
			recordListener.onError("Error request data - watchdog!");
			watchdog.stop();
		} else {
			controlPoint.setValue(lastCommand);
			activeGatt.writeCharacteristic(controlPoint);
			AppStorage.getInstance().log("ACCUCHEK_LOG", System.currentTimeMillis() + "  watchDogFired End");
		}
	}

	private void waitForCallback() {
		// waiting max 10 seconds
		int counter = 0;
		// Waits up to 1000 x 10 ms, about 10 s, and leaves early once a callback sets
		// descriptorDone or moves status off 2.
		while (!descriptorDone && status == 2 && counter++ < 1000) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
	}
}
