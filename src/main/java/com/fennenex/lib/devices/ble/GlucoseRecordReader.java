/*
 * Downloads stored glucose records over GATT as a state machine driven by Android callbacks.
 * onDeviceFound reads the serial number; onConnected finds the three glucose characteristics and
 * starts run() on a new thread, which enables notifications and indications, sends the count
 * request and arms a watchdog whose stop() resends the last command. onCharacteristicChanged moves
 * state from 3 (count) to 4 (newest record) to 5 (transfer), requesting 50 sequence numbers at a
 * time downward until all counted records arrive or one predates the last sync. deliverRecords
 * then passes records plus context bytes to DataListener.onData and leaves the static record size
 * for AccuChekGuideMeter.parse.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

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
public class GlucoseRecordReader implements Runnable, DeviceCallback, ConnectionCallback, Stoppable {

	/**
	 * The command arrays are written to the access characteristic as they are; requestRecords
	 * overwrites bytes 3-6 of the range command in place, so that array always holds the last
	 * range sent.
	 */
	private byte[] requestRecordCountCommand = new byte[] { 0x04, 0x01 };
	private byte[] requestNewestCommand = new byte[] { 0x01, 0x06 };
	private byte[] requestRecordsCommand = new byte[] { 0x01, 0x04, 0x01,
			0x00, 0x00, 0x00, 0x00 };
	/**
	 * Download step: 2 reading the serial, 3 awaiting the record count, 4 awaiting the newest
	 * record, 5 transferring, 1 after delivery.
	 */
	private int state = 1;
	/**
	 * 1 = idle, 2 = working, 3 = aborted
	 */
	private volatile int status = 1;
	/**
	 * Set by onDescriptorWrite and polled by the worker thread in waitForDescriptorWrite.
	 */
	private volatile boolean descriptorWritten = false;
	/**
	 * Set by onCharacteristicWrite; run() polls it to end its wait for the count request.
	 */
	private boolean writeDone = false;

	private SyncRequest device;

	/**
	 * gatt is the connection the last command went out on and the one stop() resends through;
	 * gattConnection is the connection from onConnected.
	 */
	private BluetoothGatt gatt;
	private BluetoothGatt gattConnection;
	private BluetoothGattCharacteristic recordAccessControl;
	private BluetoothGattCharacteristic glucoseMeasurement;
	private BluetoothGattCharacteristic glucoseContext;

	private Watchdog syncWatchdog;
	private int watchdogCount = 0;
	/**
	 * The command stop() writes again when the watchdog fires.
	 */
	private byte[] lastCommand;
	private int recordCount;
	private ByteArrayOutputStream recordStream;
	private ByteArrayOutputStream contextStream;
	/**
	 * Static so that AccuChekGuideMeter.parse can read the record size through
	 * getRecordBufferSize. Both sizes are first set from the record count, and deliverRecords
	 * later replaces the record size with the bytes actually received.
	 */
	private static int contextBufferSize;
	private static int recordBufferSize;
	/**
	 * earliestTime is the oldest record date seen in this sync and timeLimit the date of the last
	 * sync; the transfer ends early once a record is older than that date.
	 */
	private int earliestTime;
	private int timeLimit;

	private MessageListener serialCallback;
	private DataListener resultCallback;

	/**
	 * Stores the low and high bytes of both sequence numbers in bytes 3-4 and 5-6, e.g. 71 and 120
	 * give 0x47 0x00 0x78 0x00, and remembers the command for watchdog resends.
	 */
	private void requestRecords(BluetoothGatt gatt, int counter, int counterMax) {
		AppStorage.getInstance().log("requestRecords from " + counter + " to " + counterMax);
		requestRecordsCommand[3] = (byte) counter;
		requestRecordsCommand[4] = (byte) (counter >> 8);

		requestRecordsCommand[5] = (byte) counterMax;
		requestRecordsCommand[6] = (byte) (counterMax >> 8);
		lastCommand = requestRecordsCommand;
		this.gatt = gatt;
		recordAccessControl.setValue(requestRecordsCommand);
		gatt.writeCharacteristic(recordAccessControl);
	}

	/**
	 * Highest sequence number not yet requested; after each block it drops to one below that
	 * block's first number.
	 */
	private int maxSequenceNumber;

	/**
	 * Connected: request all sugar readings
	 */
	@Override
	public void onConnected(BluetoothGatt gatt, SyncRequest device,
			DataListener resultCallback) {
		AppStorage.getInstance().log("readData");
		this.gattConnection = gatt;
		this.device = device;
		this.resultCallback = resultCallback;
		state = 3; // requestRecordCount
		status = 2; // working
		recordCount = 0;
		// The reader is reused across syncs; a watchdog from the last sync does not count as armed.
		syncWatchdog = null;

		// Starts at 30000000 so that the first record dated lower replaces it.
		earliestTime = 30000000;

		Calendar lastSync = Calendar.getInstance();
		// getIconId() is treated as seconds since the epoch and turned into the cut-off date.
		lastSync.setTimeInMillis(device.getIconId() * 1000l);

		timeLimit = AppHelpers.dateOf(lastSync);
		// All three come from service 0x1808: 0x2a52 takes the commands and answers by indication,
		// 0x2a18 delivers records and 0x2a34 their context, matching the UUID checks in
		// onCharacteristicChanged.
		recordAccessControl = gatt.getService(
				UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb"));
		glucoseMeasurement = gatt.getService(
				UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb"));
		glucoseContext = gatt.getService(
				UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb"));
		// The descriptor setup waits in polling loops, so it runs on its own thread and
		// onConnected returns at once.
		Thread th = new Thread(this);
		th.start();
	}

	/**
	 * Watchdog callback. Each of the first four firings in a row without a notification resends
	 * the last command, and the fifth reports an error and stops the watchdog;
	 * onCharacteristicChanged resets the count.
	 */
	@Override
	public void stop() {
		watchdogCount++;
		boolean repeat = true;
		if (watchdogCount == 5) {
			repeat = false;
		}
		AppStorage.getInstance().log(
				System.currentTimeMillis() + " watchDogFired");
		if (repeat) {

			recordAccessControl.setValue(lastCommand);
			gatt.writeCharacteristic(recordAccessControl);
		} else {
			resultCallback.onError("Error request data - watchdog!");
			syncWatchdog.stop();
			return;
		}
		AppStorage.getInstance().log(
				System.currentTimeMillis() + " watchDogFired End");
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// The count response can arrive before run() arms the watchdog, so the watchdog may still
		// be null here.
		if (syncWatchdog != null) {

			syncWatchdog.reset();
		}
		watchdogCount = 0;
		byte[] value = characteristic.getValue();
		AppStorage.getInstance().log("Value: " + Arrays.toString(value));
		if (state == 3) { // receive record count
			// A 4-byte answer starting with 0x05 carries the count in bytes 2-3, little-endian;
			// e.g. 0x2C 0x01 gives 300 records, 3000 record bytes and 900 context bytes.
			if (value.length == 4 && value[0] == 0x05) {
				recordCount = ((value[3] & 0xFF) << 8) | (value[2] & 0xFF);
				recordBufferSize = recordCount * 10;
				contextBufferSize = recordCount * 3;
				recordStream = new ByteArrayOutputStream(recordBufferSize);
				contextStream = new ByteArrayOutputStream(contextBufferSize);
				state = 4;
				AppStorage.getInstance().log("requestNewestRecord");
				state = 4; // requestNewestRecord
				lastCommand = requestNewestCommand;

				this.gatt = gatt;

				recordAccessControl.setValue(requestNewestCommand);
				gatt.writeCharacteristic(recordAccessControl);
				AppStorage.getInstance().log("RECORD_COUNT: " + recordCount);

			} else {
				return;
			}
		} else if (state == 4) { // request newest record
			// In state 4 a record notification gives the newest sequence number in bytes 1-2; the
			// request's own response arrives separately on the access characteristic.
			if (characteristic.getUuid().toString().toLowerCase()
					.equals("00002a18-0000-1000-8000-00805f9b34fb")) {
				maxSequenceNumber = ((value[2] & 0xFF) << 8) | (value[1] & 0xFF);
				AppStorage.getInstance().log(
						"maxSequenceNumber from newest record: "
								+ maxSequenceNumber);

			} else {
				if (characteristic.getUuid().toString().toLowerCase()
						.equals("00002a34-0000-1000-8000-00805f9b34fb")) {
					return;
				}
				// Only a 4-byte response to the report request moves on; anything else waits for a
				// watchdog resend.
				if (value.length != 4 || value[0] != 0x06 || value[2] != 0x01) {
					return;
				}
				if (value[3] == 1) {
					AppStorage.getInstance().log(
							"NEWEST_RECORD: Request succeed");
					// we know now the max sequence number!
					state = 5;
					// Asks for the newest block of 50 numbers, e.g. newest 120 requests 71-120 and
					// leaves maxSequenceNumber at 70. A newest number of 0 is replaced by 65535
					// when computing the start.
					int currentCounter = maxSequenceNumber != 0 ? maxSequenceNumber
							: 65535;
					currentCounter -= 49;
					if (currentCounter < 0) {
						currentCounter = 0;
					}
					requestRecords(gattConnection, currentCounter,
							maxSequenceNumber);
					maxSequenceNumber = currentCounter - 1;

				} else {
					syncWatchdog.stop();
					resultCallback.onError("Could not read data!");
				}
			}
		} else if (state == 5) { // data transfer
			if (characteristic.getUuid().toString().toLowerCase()
					.equals("00002a18-0000-1000-8000-00805f9b34fb")) {
				// Keeps 10 bytes per record: bytes 1-8 (sequence, year, month, day, hour, minute)
				// plus the concentration at 12-13, or 10-11 without time offset. parse() relies on
				// this layout.
				recordStream.write(value, 1, 8);
				recordStream.write(value, (value[0] & 0x01) != 0 ? 12 : 10, 2); // 2 bytes
				int year = ((value[4] & 0xFF) << 8) | (value[3] & 0xFF);
				int month = value[5] & 0xFF;
				int day = value[6] & 0xFF;
				int dayDate = AppHelpers.makeDate(year, month, day);
				// Tracks the oldest day received; it is compared with timeLimit when the block's
				// response arrives.
				if (dayDate < earliestTime) {
					earliestTime = dayDate;
				}
			} else if (characteristic.getUuid().toString().toLowerCase()
					.equals("00002a34-0000-1000-8000-00805f9b34fb")) {
				// Keeps bytes 1-3 of each context notification: the sequence number and the byte
				// after it, which parse reads as food.
				contextStream.write(value, 1, 3); // we only read 3 bytes
			} else if (value.length == 4 && value[0] == 0x06 && value[2] == 0x01) {
				if (value[3] == 1) {
					AppStorage.getInstance().log(
							"READ_GLUCOSE: Request success" + " | Size: "
									+ recordStream.size() + " | MaxSize: "
									+ recordCount * 10);
					// Delivers once every counted record is stored or a record older than the last
					// sync arrived. Otherwise it continues with the next lower block, e.g. 21-70
					// after 71-120.
					if ((recordStream.size() >= recordCount * 10)
							|| (earliestTime < timeLimit)) {
						try {
							deliverRecords();
						} catch (Exception e) {
							resultCallback.onError(e.getMessage());
						}
					} else {
						// request next 50 values

						int currentCounter = maxSequenceNumber != 0 ? maxSequenceNumber : 65535;
						currentCounter -= 49;
						if (currentCounter < 0) {
							currentCounter = 0;
						}
						requestRecords(gattConnection, currentCounter,
								maxSequenceNumber);
						maxSequenceNumber = currentCounter - 1;
					}
				} else { // failed reading
					syncWatchdog.stop();
					resultCallback.onError("Could not read data!");
				}
			}

		}
	}

	/**
	 * marks the pending descriptor write as done and reports failures.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		// A failure is reported only in states 3 and 5, and only once because of the status 3
		// guard. descriptorWritten is set even on failure so that waitForDescriptorWrite stops
		// waiting.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			AppStorage.getInstance().log("onDescriptorWrite error");
			System.out.println("onDescriptorWrite error");
			if (state == 5 || state == 3) {
				if (this.status != 3) {
					this.status = 3;
					com.fennenex.lib.BleUtils.reportError("Cannot write descriptor: ",
							status, resultCallback);
				}
			}
		}
		descriptorWritten = true;
	}

	/**
	 * receive the serial number first
	 */
	@Override
	public void onDeviceFound(BluetoothGatt gatt, MessageListener serialCallback) {
		// Reads the serial from characteristic 0x2a25 of service 0x180a; the answer arrives in
		// onCharacteristicRead while state is 2.
		this.serialCallback = serialCallback;
		state = 2;
		status = 2;
		gatt.readCharacteristic(gatt.getService(
				UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")));
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// not needed

	}

	@Override
	@SuppressLint("InlinedApi")
	public void run() {
		// Enables notifications on the record and context characteristics, then indications on the
		// access characteristic, each time waiting for onDescriptorWrite before issuing the next
		// write.
		boolean record = enableNotifications(gattConnection,
				glucoseMeasurement);
		if (!record) {
			// Status 3 means the error was already reported, so the thread just returns; otherwise
			// a write callback that never arrived is reported here.
			if (status == 3) {
				return;
			}
			if (!descriptorWritten) {
				status = 3;
				resultCallback.onError("Can't enable notification!");
				return;
			}
		}
		record = enableNotifications(gattConnection, glucoseContext);

		if (!record) {
			if (status == 3) {
				return;
			}
			if (!descriptorWritten) {
				status = 3;
				resultCallback.onError("Can't enable notification!");
				return;
			}
		}

		BluetoothGatt gatt = gattConnection;
		BluetoothGattCharacteristic characteristic = recordAccessControl;
		descriptorWritten = false;
		BluetoothGattDescriptor recordAccessControlDescriptor = (BluetoothGattDescriptor) com.fennenex.lib.BleUtils
				.findDescriptor(gatt, characteristic, true, 0);
		BluetoothGattDescriptor d = characteristic
				.getDescriptor(recordAccessControlDescriptor.getUuid());
		descriptorWritten = false;
		// The descriptor that is actually written is the characteristic's first one.
		d = characteristic.getDescriptor(characteristic.getDescriptors()
				.get(0).getUuid());
		boolean set = d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		boolean ok = gatt.writeDescriptor(d);
		if (set && ok) {
			waitForDescriptorWrite(); // waits for onDescriptorWrite
			record = !(status == 3 || !descriptorWritten);
		} else {
			status = 3;
			resultCallback.onError("Can't set descriptor!");
			record = false;
		}

		if (!record) {
			if (status == 3) {
				return;
			}
			if (!descriptorWritten) {
				status = 3;
				resultCallback.onError("Can't enable indication!");
				return;
			}
		}

		writeDone = false;
		// Sends the count request up to 3 times, each time waiting up to 200 × 10 ms = 2 s for
		// onCharacteristicWrite.
		for (int i = 0; i < 3; i++) {
			if (!writeDone) {
				gatt = gattConnection;
				AppStorage.getInstance().log("requestRecordCount");
				lastCommand = requestRecordCountCommand;
				this.gatt = gatt;
				recordAccessControl.setValue(requestRecordCountCommand);
				gatt.writeCharacteristic(recordAccessControl);
				for (int i2 = 0; i2 < 200; i2++) { // 200 * 10 ms
					if (!writeDone) {
						try {
							Thread.sleep(10);
						} catch (Exception ex) {
						}
					} else {
						break;
					}
				}
			} else {
				break;
			}
		}
		if (!writeDone) {
			if (this.status != 3) {
				this.status = 3;
				resultCallback.onError("Can't write characteristic!");
			}
		} else {
			// generate watchdog
			watchdogCount = 0;
			// Armed only after the count request is written. Four resends followed by an error on
			// the fifth firing means about 4 s without a notification ends the sync.
			syncWatchdog = new Watchdog(800, true, this); // 5 times 800 ms gatt
															// time
			syncWatchdog.start();
		}
	}

	/**
	 * Returns true only if the descriptor write was issued, its callback arrived and nothing set
	 * status 3. If the write cannot be issued, it reports the error itself.
	 */
	@SuppressLint("InlinedApi")
	private boolean enableNotifications(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		boolean record;
		descriptorWritten = false;
		BluetoothGattDescriptor measurementDescriptor = (BluetoothGattDescriptor) com.fennenex.lib.BleUtils
				.findDescriptor(gatt, characteristic, true, 0);
		BluetoothGattDescriptor d = characteristic
				.getDescriptor(measurementDescriptor.getUuid());
		descriptorWritten = false;
		d = characteristic.getDescriptor(characteristic.getDescriptors().get(0)
				.getUuid());
		boolean set = d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean ok = gatt.writeDescriptor(d);
		if (set && ok) {
			waitForDescriptorWrite(); // waits for onDescriptorWrite
			record = !(status == 3 || !descriptorWritten);
		} else {
			status = 3;
			resultCallback.onError("Can't set descriptor!");
			record = false;
		}
		return record;
	}

	public static int getRecordBufferSize() {
		return recordBufferSize;
	}

	/**
	 * Polls every 10 ms for at most 1000 rounds (about 10 s), and ends early once status leaves 2.
	 */
	private void waitForDescriptorWrite() {
		int counter = 0;
		while (!descriptorWritten && status == 2) {
			try {
				counter++;
				if (counter <= 1000) {
					Thread.sleep(10);
				} else {
					break;
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// Set on failure too, so the retry loop in run() ends. status 3 then marks the abort, and
		// it is reported here once the watchdog is armed.
		writeDone = true;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			this.status = 3;
			if (syncWatchdog != null) {
				syncWatchdog.stop();
			}
			if (state == 5 || state == 4 || (state == 3 && syncWatchdog != null)) {
				com.fennenex.lib.BleUtils.reportError("Cannot write characteristic: ",
						status, resultCallback);
			}
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// Only in state 2 is this the serial read; the text goes out through onWarning.
		if (state == 2) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String buf = new String(characteristic.getValue());
				serialCallback.onWarning(buf);
			} else {
				this.status = 3;
				serialCallback.onInfo("Cannot read serial nr characteristic");
			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		// newState 0 is BluetoothProfile.STATE_DISCONNECTED. The status 3 guard reports the break
		// once, to resultCallback during the download or to serialCallback while the serial is
		// being read.
		if (newState == 0) {
			if (this.status != 3) {
				this.status = 3;
				if (syncWatchdog != null) {
					syncWatchdog.stop();
				}
				if ((state == 5) || (state == 3) || (state == 4)) {
					com.fennenex.lib.BleUtils.reportError("Connection broken: ", status,
							resultCallback);
				} else if (state == 2) {
					serialCallback.onInfo("Connection broken: "
							+ status);
				}
			}
		}
	}

	/**
	 * Stops the watchdog so that no resend follows delivery, then joins records and context in the
	 * order AccuChekGuideMeter.parse splits them. recordBufferSize is reset to the record bytes
	 * actually received, which differs from count × 10 when the time limit ended the transfer.
	 */
	public void deliverRecords() {
		syncWatchdog.stop();
		byte[] recordBytes = recordStream.toByteArray();
		byte[] contextBytes = contextStream.toByteArray();
		byte[] buffer = new byte[recordBytes.length + contextBytes.length];
		System.arraycopy(recordBytes, 0, buffer, 0, recordBytes.length);
		System.arraycopy(contextBytes, 0, buffer, recordBytes.length,
				contextBytes.length);

		state = 1;
		recordBufferSize = recordBytes.length;
		resultCallback.onData(buffer, device);

	}

}
