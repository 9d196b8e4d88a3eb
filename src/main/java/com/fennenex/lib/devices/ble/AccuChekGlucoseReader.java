/*
 * Downloads stored glucose readings from a meter over the Bluetooth glucose service and hands them
 * to a DataListener as one concatenated byte array. onDeviceFound reads a serial string for the
 * MessageListener. onConnected looks up the three glucose characteristics and starts run() on a
 * new thread, which enables notifications and the indication and then asks for the record count.
 * From then on onCharacteristicChanged drives the exchange through phases 2 to 4, requesting
 * sequence-number ranges of 50 that step downward until enough records have arrived. A Watchdog
 * calls stop() to resend the last request when replies stall, and the GATT callbacks and the
 * worker thread share state, phase and the two completion flags.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.Watchdog;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;
import com.fennenex.lib.listeners.Stoppable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

@SuppressLint("InlinedApi")
public class AccuChekGlucoseReader
		implements Runnable, DeviceCallback, ConnectionCallback, Stoppable {

	/**
	 * Step of the exchange the callbacks branch on: 1 while the serial is read, 2 while waiting
	 * for the record count, 3 while waiting for the first single record, and 4 while paging
	 * through ranges.
	 */
	private int phase = 0;

	/**
	 * Connection that stop() resends through; it is set together with lastWrittenData each time a
	 * request is written.
	 */
	private BluetoothGatt activeGatt;

	/**
	 * Characteristic 00002a52 that every request is written to; the 4-byte replies to those
	 * requests arrive on it.
	 */
	private BluetoothGattCharacteristic recordCharacteristic;

	/**
	 * Connection captured in onConnected so that run() on the worker thread can use it.
	 */
	private BluetoothGatt gatt;

	private BluetoothGattCharacteristic contextCharacteristic;

	/**
	 * Despite its name, holds 00002a18, whose notifications are handled as glucose records.
	 */
	private BluetoothGattCharacteristic serialCharacteristic;

	/**
	 * 0 before any session, 1 while running, and 2 once finished or failed; it is volatile because
	 * the worker thread polls it while callbacks set it, and once it is 2 further errors and
	 * disconnects are not reported.
	 */
	private volatile int state = 0;

	private DataListener callback;

	/**
	 * Record notifications keyed by the sequence number from getSequenceNumber; a repeated number
	 * overwrites the earlier entry, so overlapping ranges leave no duplicates.
	 */
	private Hashtable recordsByTime = new Hashtable();

	/**
	 * Context notifications keyed the same way, so buildPayload can pair each one with its record.
	 */
	private Hashtable contextByTime = new Hashtable();

	/**
	 * Record total reported by the meter; once recordsByTime reaches it, the download ends.
	 */
	private int expectedCount;

	/**
	 * Smallest makeDate value seen among stored records; it starts at 30000000 and each smaller
	 * record date replaces it.
	 */
	private int earliestTime;

	/**
	 * Date form of timeSource.getIconId() seconds; a record dated before it ends paging.
	 */
	private int baseTime;

	/**
	 * In phase 3 this is the sequence number of the single reported record; afterwards it is the
	 * lower end of the last requested range, which becomes the upper end of the next one.
	 */
	private int pendingOffset;

	private SyncRequest timeSource;

	private Watchdog watchdog;

	/**
	 * Last payload written to the control characteristic, kept so that stop() can write it again.
	 */
	private byte lastWrittenData[];

	/**
	 * Set by onDescriptorWrite and polled by waitForDescriptor on the worker thread.
	 */
	private volatile boolean descriptorDone = false;

	/**
	 * Set by onCharacteristicWrite and polled by run()'s retry loop.
	 */
	private volatile boolean writeDone = false;

	private MessageListener listener;

	/**
	 * Consecutive watchdog firings without any notification; onCharacteristicChanged resets it,
	 * and so does starting the watchdog.
	 */
	private int watchdogCount = 0;

	/**
	 * Concatenates the records in ascending sequence order, each followed by its context entry
	 * when bit 0x10 of its first byte is set. A flagged record without context throws, and
	 * onCharacteristicChanged turns that into onError. The scratch buffer allows 38 bytes per
	 * record and is trimmed to the bytes actually used.
	 */
	private byte[] buildPayload() throws Exception {
		byte[] output = new byte[recordsByTime.size() * 38];
		int offset = 0;

		ArrayList keys = new ArrayList(recordsByTime.keySet());
		// Sorting the Integer keys gives ascending sequence order, since Hashtable iteration order
		// is unspecified.
		java.util.Collections.sort(keys);
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {

			Integer sequenceNumber = (Integer) iterator.next();
			byte[] recordData = (byte[]) recordsByTime.get(sequenceNumber);
			System.arraycopy(recordData, 0, output, offset,
					recordData.length);
			offset += recordData.length;

			boolean contextPresent = 0 != (recordData[0] & 0x10);
			if (contextPresent) {
				byte[] contextData = (byte[]) contextByTime
						.get(sequenceNumber);
				if (contextData == null) {
					throw new Exception("Missing glucose context data!");
				}
				System.arraycopy(contextData, 0, output, offset,
						contextData.length);
				offset += contextData.length;
			}
		}

		byte[] resultData = new byte[offset];
		System.arraycopy(output, 0, resultData, 0, offset);
		return resultData;
	}

	/**
	 * Resets the counters and both tables, sets phase 2, then runs run() on its own thread so that
	 * its blocking waits do not hold up the GATT callbacks that end them.
	 */
	@Override
	public void onConnected(BluetoothGatt bluetoothGatt,
			SyncRequest timeSource, DataListener callback) {

		gatt = bluetoothGatt;
		this.timeSource = timeSource;
		this.callback = callback;

		phase = 2;
		state = 1;
		expectedCount = 0;
		earliestTime = 30000000;

		// getIconId() is treated as seconds, hence the multiplication by 1000 to milliseconds for
		// Calendar.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeSource.getIconId() * 1000l);
		baseTime = androidx.core.app.AppHelpers.dateOf(c);

		// getService returns null when service 00001808 is absent, and the chained call would then
		// throw.
		recordCharacteristic = bluetoothGatt
				.getService(
						UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb"));
		serialCharacteristic = bluetoothGatt
				.getService(
						UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb"));
		contextCharacteristic = bluetoothGatt
				.getService(
						UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb"));
		// Clearing before the thread starts keeps entries from an earlier session out of this
		// payload.
		contextByTime.clear();
		recordsByTime.clear();

		Thread thread = new Thread(this);
		thread.start();

	}

	/**
	 * Sets phase 1 and reads the device-information serial string (0000180a/00002a25); the result
	 * arrives in onCharacteristicRead.
	 */
	@Override
	public void onDeviceFound(BluetoothGatt bluetoothGatt,
			MessageListener messageListener) {

		listener = messageListener;

		phase = 1;
		state = 1;

		BluetoothGattCharacteristic characteristic = bluetoothGatt
				.getService(
						UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"))
				.getCharacteristic(
						UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
		bluetoothGatt.readCharacteristic(characteristic);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		// Reads outside phase 1 are ignored. A success goes to onWarning as text in the platform
		// default charset, and a failure ends the session.
		if (phase == 1) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				listener.onWarning(new String(characteristic.getValue()));
			} else {

				state = 2;
				listener.onInfo("Cannot read serial nr characteristic");

			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		// Only the first disconnect while state is not 2 is reported: phases 2 to 4 report through
		// the DataListener and phase 1 through the MessageListener; in phase 0 the state changes
		// but nothing is reported.
		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			if (state != 2) {
				state = 2;
				if (watchdog != null) {
					watchdog.stop();
				}
				switch (phase) {
					case 4:
					case 2:
					case 3:
						BleUtils.reportError("Connection broken: ", status, callback);
						break;

					case 1:
						listener.onInfo("Connection broken: " + status);
						break;
				}
			}
		}

	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	}

	/**
	 * Runs as the Stoppable handed to the Watchdog in run(). Firings 1 to 4 without a notification
	 * in between rewrite lastWrittenData through activeGatt, and the fifth reports an error and
	 * stops the watchdog.
	 */
	@Override
	public void stop() {
		watchdogCount = watchdogCount + 1;
		String sdf = "" + System.currentTimeMillis() + " watchDogFired";
		AppStorage.getInstance().getClass();
		Log.d("ACCUCHEK_LOG", sdf);

		if (watchdogCount == 5) {
			callback.onError("Error request data - watchdog!");
			watchdog.stop();
		} else {


			System.out.println("" + System.currentTimeMillis() + " watchDogFired");

			System.out.println("lastWrittenData.Size: " + lastWrittenData.length);
			for (int i = 0; i < lastWrittenData.length; i++) {
				int lastWrittenDataIValue = lastWrittenData[i] & 0xFF;
				System.out.print(lastWrittenDataIValue + " ");
			}

			System.out.println();
			// Resend the last request
			recordCharacteristic.setValue(lastWrittenData);
			activeGatt.writeCharacteristic(recordCharacteristic);

			System.out.println("" + System.currentTimeMillis() + " watchDogFired End");
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
			BluetoothGattCharacteristic characteristic) {

		// Any notification counts as progress, so stop() only resends while the meter stays
		// silent.
		if (watchdog != null) {
			watchdog.reset();
		}
		watchdogCount = 0;

		byte[] data = characteristic.getValue();

		String sdf = "Value: " + Arrays.toString(data);
		AppStorage.getInstance().getClass();
		Log.d("ACCUCHEK_LOG", sdf);


		System.out.println("onCharacteristicChanged: " + characteristic.getUuid().toString());
		System.out.println("Size: " + data.length);
		for (int i = 0; i < data.length; i++) {
			int dataIValue = data[i] & 0xFF;
			System.out.print(dataIValue + " ");
		}
		System.out.println();
		System.out.println("---------------------");

		switch (phase) {
			case 2: {
				if (data.length == 4) {
					// A reply starting 0x05 carries the record count little-endian in bytes 2 and
					// 3, for example 0x2C,0x01 gives 300. The code then asks with {0x01,0x06} for
					// a single record, whose sequence number phase 3 keeps as the top of the first
					// range.
					if (data[0] == 0x05) {
						expectedCount = ((data[2] & 0xFF)
								| (data[3] & 0xFF) << 8);
						phase = 3;

						phase = 3;
						byte[] payload = new byte[]{0x01, 0x06};

						// Payload and connection are recorded before the write so that stop() can
						// resend them if no reply comes.
						lastWrittenData = payload;
						activeGatt = bluetoothGatt;

						recordCharacteristic.setValue(payload);
						bluetoothGatt.writeCharacteristic(recordCharacteristic);
					}
				}
				break;
			}
			case 3: {
				if (characteristic
						.getUuid()
						.toString()
						.toLowerCase()
						.equals("00002a18-0000-1000-8000-00805f9b34fb")) { // Records
					// In phase 3 the record only supplies its sequence number and is not stored. A
					// length other than the flag-derived header length ends the session.
					int headerLen = getHeaderLength(data);
					if (data.length == headerLen) {
						pendingOffset = getSequenceNumber(data);
					} else {
						watchdog.stop();
						callback.onError("Invalid data length!");
					}
				} else if (characteristic
						.getUuid()
						.toString()
						.toLowerCase()
						.equals("00002a34-0000-1000-8000-00805f9b34fb")) { // Context

				} else {
					if (data.length == 4) {
						if (data[0] == 0x06) {
							// Response code 1 (success) or 6 (no records found) goes on; any other
							// code ends the session with an error.
							if (data[3] == 1 || data[3] == 6) {
								// First range: a top of 120 gives 120 - 50 = 70, so 70 to 120 is
								// requested and 70 becomes the next top. A top of 0 is first
								// replaced by 0xFFFF, giving a lower end of 65485, and negative
								// results clamp to 0.
								phase = 4;
								int value = pendingOffset;
								if (value == 0) {
									value = 0xFFFF;
								}
								value -= 50;
								if (value < 0) {
									value = 0;
								}
								sendAck(gatt, value, pendingOffset);
								pendingOffset = value;
								break;
							}
							watchdog.stop();
							callback.onError("Could not read data!");
						}
					}
				}
				break;
			}
			case 4:
				if (characteristic
						.getUuid()
						.toString()
						.toLowerCase()
						.equals("00002a18-0000-1000-8000-00805f9b34fb")) { // Records
					// Phase 4 stores each valid record by sequence number; bytes 3-4
					// (little-endian), 5 and 6 are passed to makeDate to update earliestTime.
					int headerLen = getHeaderLength(data);
					if (data.length == headerLen) {
						int sequenceNumber = getSequenceNumber(data);
						recordsByTime.put(sequenceNumber, data);
						int result = androidx.core.app.AppHelpers.makeDate((data[3] & 0xFF)
								| ((data[4] & 0xFF) << 8), data[5] & 0xFF,
								data[6] & 0xFF);
						if (result < earliestTime) {
							earliestTime = result;

						}
					} else {
						watchdog.stop();
						callback.onError("Invalid data length!");
					}
				} else if (characteristic
						.getUuid()
						.toString()
						.toLowerCase()
						.equals("00002a34-0000-1000-8000-00805f9b34fb")) { // Context
					// Context entries are stored without a length check; buildPayload later
					// requires one for each flagged record.
					contextByTime.put(getSequenceNumber(data), data);
				} else {
					if (data.length == 4) {
						if (data[0] == 0x06) {
							if (data[3] == 1 || data[3] == 6) {
								// Both tests use totals over all pages. When the count is 0, the
								// test holds as soon as the first range completes. Otherwise the
								// next range of 50 is requested: a top of 70 gives 20 to 70, then
								// 20 gives 0 to 20 after clamping.
								if (recordsByTime.size() == expectedCount
										|| earliestTime < baseTime) {

									// You're done!
									state = 2;
									try {
										watchdog.stop();

										byte[] payload = buildPayload();
										callback.onData(payload, timeSource);
									} catch (Exception e) {
										callback.onError(e.getMessage());
									}
								} else {
									int value = pendingOffset;
									if (value == 0) {
										value = 0xFFFF;
									}
									value -= 50;
									if (value < 0) {
										value = 0;
									}
									sendAck(gatt, value, pendingOffset);
									pendingOffset = value;
								}
								break;
							}
							watchdog.stop();
							callback.onError("Could not read data!");
						}
					}
				}

			default:
				break;
		}

	}

	/**
	 * writeDone is set on every outcome so that run()'s retry loop stops. A failed status ends the
	 * session, and it is reported to the DataListener only from phase 2 on.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

		System.out.println("onCharacteristicWrite: " + characteristic.getUuid());
		String sdf = "onCharacteristicWrite: " + characteristic.getUuid();
		AppStorage.getInstance().getClass();
		Log.d("ACCUCHEK_LOG", sdf);

		writeDone = true;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			state = 2;
			if (watchdog != null) {
				watchdog.stop();
			}
			if (phase >= 2) {
				BleUtils.reportError("Cannot write characteristic: ", status, callback);
			}
		} else {
			System.out.println("onCharacteristicWrite success");
		}
	}

	/**
	 * descriptorDone is set even on failure so that waitForDescriptor returns. An error is
	 * reported only in phases 2 and 4, and only once per session.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
	                              BluetoothGattDescriptor descriptor, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			String sdf = "onDescriptorWrite error";
			AppStorage.getInstance().getClass();
			Log.d("ACCUCHEK_LOG", sdf);
			System.out.println("onDescriptorWrite error");
			if (phase == 4 || phase == 2) {
				if (state != 2) {
					state = 2;
					BleUtils.reportError("Cannot write descriptor: ", status, callback);
				}
			}
		} else {
			System.out.println("onDescriptorWrite success");
		}
		descriptorDone = true;
	}

	/**
	 * Notifications on 00002a18 and 00002a34 are switched on before the control characteristic's
	 * indication and the count request, since replies on characteristics without them enabled
	 * would not be delivered. Each step stops with a single onError unless the session has already
	 * ended.
	 */
	@Override
	public void run() {

		boolean success = false;

		// Subscribe to Notifications!
		success = enableNotification(gatt, serialCharacteristic);
		if (!success) {
			if (state == 2) {
				return;
			}
			if (!descriptorDone) { // We probably didn't get the callback!
				state = 2;
				callback.onError("Can't enable notification!");
				return;
			}
		}
		success = enableNotification(gatt, contextCharacteristic);
		if (!success) {
			if (state == 2) {
				return;
			}
			if (!descriptorDone) { // We probably didn't get the callback!
				state = 2;
				callback.onError("Can't enable notification!");
				return;
			}
		}

		// Enable indication
		BluetoothGatt currentGatt = gatt;
		BluetoothGattCharacteristic currentCharacteristic = recordCharacteristic;

		descriptorDone = false;
		BluetoothGattDescriptor currentDescriptor = (BluetoothGattDescriptor) BleUtils.findDescriptor(
				currentGatt, currentCharacteristic, true, 0);

		currentDescriptor = currentCharacteristic
				.getDescriptor(currentDescriptor.getUuid());

		success = false;

		descriptorDone = false;

		BluetoothGattDescriptor descriptor = currentCharacteristic
				.getDescriptor(currentCharacteristic.getDescriptors().get(0)
						.getUuid());
		// The control characteristic gets indication rather than notification; the
		// non-short-circuit & still calls writeDescriptor when setValue returned false.
		success = descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		success = success & currentGatt.writeDescriptor(descriptor);
		if (success) {
			waitForDescriptor();
			if (state == 2) {
				return;
			}
			if (!descriptorDone) { // We probably didn't get the callback!
				state = 2;
				callback.onError("Can't enable indication!");
				return;
			}
		} else {
			state = 2;
			callback.onError("Can't set descriptor!");
			return;
		}

		// Write data to characteristic
		BluetoothGatt gatt2 = gatt;
		BluetoothGattCharacteristic characteristic = recordCharacteristic;
		byte[] payload = new byte[]{0x04, 0x01};

		// Send request
		writeDone = false;
		// Up to 3 write attempts, each polled for up to 200 times 10 ms (about 2 s), so about 6 s
		// pass before giving up.
		int counter = 0;
		while (!writeDone && counter < 3) {
			System.out.println("write char");
			String sdf = "requestRecordCount";
			AppStorage.getInstance().getClass();
			Log.d("ACCUCHEK_LOG", sdf);
			lastWrittenData = payload;
			activeGatt = gatt2;
			characteristic.setValue(payload);
			gatt2.writeCharacteristic(characteristic);
			for (int i = 0; i < 200; i++) {

				if (writeDone) {
					break;
				}
				try {
					Thread.sleep(10l);
				} catch (Exception e) {
				}
			}
			counter++;
		}
		// If the session ended in the meantime, no second error is reported and no watchdog
		// starts.
		if (!writeDone) {
			if (state != 2) {
				state = 2;
				callback.onError("Can't write characteristic!");
				return;
			}
		} else if (state != 2) {
			// Wait for result
			watchdogCount = 0;
			// The watchdog is created only here, so callbacks that can run earlier check it for
			// null; this object is passed as the Stoppable whose stop() resends.
			watchdog = new Watchdog(800, true, this);
			watchdog.start();
		}

	}

	/**
	 * Writes ENABLE_NOTIFICATION_VALUE to the characteristic's first descriptor, using
	 * findDescriptor only for a UUID, and blocks in waitForDescriptor. It returns descriptorDone,
	 * or false if the session ended or setValue or writeDescriptor refused, the latter also
	 * reporting onError. A characteristic without descriptors makes get(0) throw.
	 */
	@SuppressLint("InlinedApi")
	private boolean enableNotification(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		BluetoothGattDescriptor currentDescriptor1 = (BluetoothGattDescriptor) BleUtils.findDescriptor(
				gatt, characteristic, true, 0);
		descriptorDone = false;
		currentDescriptor1 = characteristic
				.getDescriptor(currentDescriptor1.getUuid());

		descriptorDone = false;

		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(characteristic.getDescriptors().get(0).getUuid());
		boolean value1 = descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean value2 = gatt.writeDescriptor(descriptor);
		if (value1 && value2) {
			waitForDescriptor();
			if (state == 2) {
				return false;
			}
			return descriptorDone;
		} else {
			state = 2;
			callback.onError("Can't set descriptor!");
			return false;
		}
	}

	/**
	 * Expected record length from the flags byte: 10, plus 2 for bit 0x01, 3 for bit 0x02 and 2
	 * for bit 0x08; for example, flags 0x0B give 17. Bit 0x10, which buildPayload checks, adds
	 * nothing.
	 */
	private int getHeaderLength(byte[] data) {
		int result = 10;

		if ((data[0] & 0x01) == 0x01) { // Time offset
			result += 2;
		}

		if ((data[0] & 0x02) == 0x02) { // Unit
			result += 3;
		}
		if ((data[0] & 0x08) == 0x08) { // Sensor status annunciation
			result += 2;
		}
		return result;
	}

	/**
	 * Little-endian value from bytes 1 and 2, for example 0x2C,0x01 gives 300.
	 */
	private int getSequenceNumber(byte[] data) {
		int result = ((data[2] & 0xFF) << 8) | ((data[1] & 0xFF));
		return result;
	}

	/**
	 * Writes a 7-byte range request with from and to as little-endian 16-bit values after three
	 * fixed bytes; from 70 to 120 ends 0x46,0x00,0x78,0x00, and only the low 16 bits of each value
	 * are kept.
	 */
	private void sendAck(BluetoothGatt gatt, int from, int to) {
		// Inform the device
		BluetoothGatt gatt2 = gatt;
		byte[] payload = new byte[]{0x01, 0x04, 0x01, (byte) from,
				(byte) (from >> 8), (byte) to, (byte) (to >> 8)};
		BluetoothGattCharacteristic characteristic = recordCharacteristic;
		lastWrittenData = payload;
		activeGatt = gatt2;

		characteristic.setValue(payload);
		gatt2.writeCharacteristic(characteristic);
	}

	/**
	 * Polls every 10 ms up to 1000 times (about 10 s) and leaves early once descriptorDone is set
	 * or state leaves 1; callers read descriptorDone afterwards to tell which happened.
	 */
	private void waitForDescriptor() {

		int counter = 0;
		// Wait for onDescriptorWrite
		while (!descriptorDone && state == 1
				&& counter < 1000) {
			counter++;
			try {
				Thread.sleep(10l);
			} catch (Exception e) {
			}
		}
	}

}
