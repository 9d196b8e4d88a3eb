/*
 * Downloads stored glucose records from a Bluetooth LE meter through a record access control point
 * and hands them to a DataListener as one byte array. onConnected caches the three
 * characteristics, clears the shared buffers and starts two threads. One runs this object's run(),
 * which enables notifications and indication and then asks for the record count. The other is a
 * RecordProcessor that consumes the notifications queued by onCharacteristicChanged. The GATT
 * callbacks, run() and the processor share state, connectionState, callbackReceived and
 * writeAcknowledged as plain fields and poll them in 10 ms sleeps. After the first acknowledged
 * write, run() starts a Watchdog with this object as its Stoppable, and stop() resends the last
 * request.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.Watchdog;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.callback.GattContext;
import com.fennenex.lib.listeners.Stoppable;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.bluetooth.SyncRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

/**
 * Glucose device support
 */
@SuppressLint("InlinedApi")
public class GlucoseDeviceSession implements Runnable, DeviceCallback, ConnectionCallback, Stoppable {
	/**
	 * State values: onConnected sets STATE_READ_CONTROL_POINT, and RecordProcessor moves on to
	 * last-record and then all-records reading.
	 */
	final static int STATE_CONNECTING = 1;
	final static int STATE_READ_CONTROL_POINT = 2;
	final static int STATE_READ_LAST_RECORD = 3;
	final static int STATE_READ_ALL_RECORDS = 4;
	int state = 0;
	/**
	 * Stays 0 until onConnected marks it connected; every wait loop that checks it ends once
	 * something marks it disconnected.
	 */
	int connectionState = 0;

	private final static int CONNECTION_STATE_CONNECTED = 1;
	private final static int CONNECTION_STATE_DISCONNECTED = 2;

	/**
	 * Record count reported by the meter, capped at 50 by RecordProcessor; backward reading stops
	 * once glucoseData holds this many entries.
	 */
	int maxRecords;
	/**
	 * Smallest makeDate value seen so far; it starts at 30000000, so the first record with a
	 * smaller value replaces it.
	 */
	int oldestDate;
	/**
	 * Lower date bound derived from the device; backward reading stops once oldestDate falls below
	 * it.
	 */
	int minDate;
	BluetoothGattCharacteristic recordAccessControlPoint;
	private BluetoothGattCharacteristic glucoseMeasurement;
	private BluetoothGattCharacteristic glucoseContext;
	Watchdog watchdog;
	SyncRequest device;
	DataListener callback;
	BluetoothGatt gatt;
	/**
	 * The last control point write and its connection are kept so stop() can resend exactly that
	 * request.
	 */
	private byte[] lastWrittenData;
	private BluetoothGatt lastGatt;
	private RecordProcessor processor;
	/**
	 * Set by onDescriptorWrite whatever its status; waitForCallbacks and run() poll it.
	 */
	boolean callbackReceived = false;
	/**
	 * Set only by a successful onCharacteristicWrite; run() polls it to end its retry loop.
	 */
	private boolean writeAcknowledged = false;
	/**
	 * Lowest sequence number requested so far; each backward step lowers it by 10.
	 */
	int startSeqNr;
	/**
	 * Maps an Integer sequence number to a ByteChunk of measurement bytes; a chunk with null data
	 * is a placeholder added by the gap scan.
	 */
	Hashtable glucoseData = new Hashtable();
	/**
	 * Maps an Integer sequence number to the raw context bytes for that record.
	 */
	Hashtable contextData = new Hashtable();
	Handler handler = new SessionHandler(this, Looper.getMainLooper());
	/**
	 * Consecutive watchdog fires; RecordProcessor resets it to 0 on every notification.
	 */
	int watchdogFires = 0;
	/**
	 * Sequence number of the newest record, taken from the last-record reply; it is the upper end
	 * of the gap scan.
	 */
	int lastSeqNr = 0;
	int oldestSeqNr = 0;

	/**
	 * Blocks for at most about 10 s (1000 sleeps of 10 ms) until a descriptor callback arrives,
	 * and returns at once if not connected, so callers must check callbackReceived and
	 * connectionState afterwards.
	 */
	private void waitForCallbacks() {
		int slept = 0;
		while (!callbackReceived && (connectionState == GlucoseDeviceSession.CONNECTION_STATE_CONNECTED)) {
			if (slept++ == 1000) {
				break;
			}
			try {
				Thread.sleep(10);
			}
			catch (final Exception e) {
			}
		}
		AppStorage.getInstance();
	}

	static void requestLastRecord(final GlucoseDeviceSession glucoseDeviceSession, final BluetoothGatt gatt) {
		// State is set before the write so the reply is parsed as the last record; the bytes are
		// also kept for watchdog resends.
		glucoseDeviceSession.state = GlucoseDeviceSession.STATE_READ_LAST_RECORD;
		final byte[] data = new byte[] { (byte) 0x01, (byte) 0x06 }; // report stored records: last record
		glucoseDeviceSession.lastWrittenData = data;
		glucoseDeviceSession.lastGatt = gatt;
		glucoseDeviceSession.recordAccessControlPoint.setValue(data);
		gatt.writeCharacteristic(glucoseDeviceSession.recordAccessControlPoint);
		AppStorage.getInstance();
	}

	/**
	 * Expected measurement length from the flags byte: 10, plus 2, 3 and 2 for bits 0x01, 0x02 and
	 * 0x08. For example, flags 0x0B give 10+2+3+2 = 17, and flags 0x10 alone give 10, since that
	 * bit only marks a following context.
	 */
	static int measurementLength(final GlucoseDeviceSession glucoseDeviceSession, final byte[] data) {
		int minLength = 10;
		if ((data[0] & 0x01) == 0x01) {
			minLength += 2; // time offset
		}
		if ((data[0] & 0x02) == 0x02) {
			minLength += 3; // concentration, type and sample location
		}

		if ((data[0] & 0x08) == 0x08) {
			minLength += 2; // Sensor status
		}
		return minLength;
	}

	/**
	 * Reads a little-endian 16-bit number from bytes 1 and 2; for example, 0x2C, 0x01 gives 44 +
	 * 256 = 300. Data must have at least 3 bytes.
	 */
	static int parseSequenceNr(final GlucoseDeviceSession glucoseDeviceSession, final byte[] data) {
		return (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
	}

	/**
	 * Sends from and to as little-endian 16-bit values after three fixed bytes; for example, 290
	 * to 300 becomes 0x22 0x01 0x2C 0x01. Unlike requestLastRecord, it leaves state unchanged.
	 */
	static void requestRecordRange(final GlucoseDeviceSession glucoseDeviceSession, final BluetoothGatt gatt, final int from, final int to) {
		// report stored records within a sequence number range
		final byte[] data = new byte[] { (byte) 0x01, (byte) 0x04, (byte) 0x01, (byte) from, (byte) (from >> 8), (byte) to, (byte) (to >> 8) };
		glucoseDeviceSession.lastWrittenData = data;
		glucoseDeviceSession.lastGatt = gatt;
		glucoseDeviceSession.recordAccessControlPoint.setValue(data);
		gatt.writeCharacteristic(glucoseDeviceSession.recordAccessControlPoint);
		AppStorage.getInstance();
	}

	/**
	 * Concatenates records in ascending sequence order, each followed by its context bytes when
	 * flag 0x10 is set. Placeholders with no data, and flagged records whose context never came,
	 * are left out. The buffer allows 38 bytes per map entry and is then trimmed to the bytes
	 * actually written.
	 */
	static byte[] assembleRecords(final GlucoseDeviceSession session) throws Exception {
		final byte[] all = new byte[session.glucoseData.size() * 38];
		int offset = 0;
		final ArrayList keys = new ArrayList(session.glucoseData.keySet());
		// Integer keys sort numerically, so record order follows sequence numbers rather than
		// arrival order.
		Collections.sort(keys);
		final Iterator i = keys.iterator();
		while (i.hasNext()) {
			final Integer seqNr = (Integer) i.next();
			final ByteChunk record = (ByteChunk) session.glucoseData.get(seqNr);
			if (record == null) {
				continue;
			}
			if (record.data == null) {
				System.out.println("No data for seqNr: " + seqNr);
				continue;
			}

			boolean contextExpected = false;
			if ((record.data != null) && ((record.data[0] & 0x10) != 0)) {
				contextExpected = true;
			}
			if (contextExpected && (session.contextData.get(seqNr) == null)) {
				System.out.println("No context data found for key: " + seqNr);
				continue;
			}
			System.arraycopy(record.data, 0, all, offset, record.data.length);
			offset += record.data.length;

			if (contextExpected) {
				final byte[] context = (byte[]) session.contextData.get(seqNr);
				if (context == null) {
					System.out.println("Missing glucose context data: " + seqNr);
					throw new Exception("Missing glucose context data!");
				}
				System.arraycopy(context, 0, all, offset, context.length);
				offset += context.length;
			}
		}
		final byte[] result = new byte[offset];
		System.arraycopy(all, 0, result, 0, offset);
		return result;
	}

	/**
	 * Must run before run() and the processor touch gatt, callback or the characteristics;
	 * resetting the buffers and counters here makes a reconnect start a fresh download.
	 */
	@Override
	public void onConnected(final BluetoothGatt gatt, final SyncRequest device, final DataListener callback) {
		AppStorage.getInstance();
		this.gatt = gatt;
		this.device = device;
		this.callback = callback;
		state = GlucoseDeviceSession.STATE_READ_CONTROL_POINT;
		connectionState = GlucoseDeviceSession.CONNECTION_STATE_CONNECTED;

		// glucose records
		maxRecords = 0;
		oldestDate = 30000000;
		final Calendar date = Calendar.getInstance();
		// The device's getIconId() value is read as seconds since the epoch and turned into the
		// minDate form by dateOf.
		date.setTimeInMillis(device.getIconId() * 1000L);
		minDate = androidx.core.app.AppHelpers.dateOf(date);

		// The device must expose this service; getService returns null otherwise, and the
		// characteristic lookups below depend on it.
		final BluetoothGattService service = gatt.getService(UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"));
		recordAccessControlPoint = service.getCharacteristic(UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb"));
		glucoseMeasurement = service.getCharacteristic(UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb"));
		glucoseContext = service.getCharacteristic(UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb"));

		contextData.clear();
		glucoseData.clear();
		lastSeqNr = 0;
		oldestSeqNr = 0;

		// An earlier processor is told to stop through its flag before a new one replaces it, so
		// only one thread drains notifications.
		if (processor != null) {
			processor.stopped = true;
		}
		processor = new RecordProcessor(this, null);
		// The processor starts before run(), so notifications that arrive during setup are already
		// queued.
		new Thread(processor).start();
		new Thread(this).start();
	}

	/**
	 * Each watchdog fire resends lastWrittenData through lastGatt. The fifth fire in a row without
	 * an intervening notification reports an error and stops the watchdog instead: fires 1 to 4
	 * resend, fire 5 calls onError.
	 */
	@Override
	public void stop() {
		watchdogFires++;
		if (watchdogFires == 5) {
			AppStorage.getInstance();
			callback.onError("Error request data - watchdog!");
			watchdog.stop();
			return;
		}
		AppStorage.getInstance();
		System.out.println(System.currentTimeMillis() + " watchDogFired");
		System.out.println("lastWrittenData.Size: " + lastWrittenData.length);
		for (int i = 0; i < lastWrittenData.length; i++) {
			System.out.print((lastWrittenData[i] & 0xFF) + " ");
		}
		System.out.println();
		recordAccessControlPoint.setValue(lastWrittenData);
		lastGatt.writeCharacteristic(recordAccessControlPoint);
		System.out.println(System.currentTimeMillis() + " watchDogFired End");
	}

	@Override
	public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
		System.out.println("onCharacteristicWrite: " + characteristic.getUuid());
		AppStorage.getInstance();
		// Positive statuses return here, so the branch below is reached only by negative ones.
		if (status > 0) {
			return;
		}
		if (status != BluetoothGatt.GATT_SUCCESS) {
			connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
			if (watchdog != null) {
				System.out.println("Stopping watchdog....");
				watchdog.stop();
			}
			if (((state == GlucoseDeviceSession.STATE_READ_ALL_RECORDS) || (state == GlucoseDeviceSession.STATE_READ_LAST_RECORD) || (state == GlucoseDeviceSession.STATE_READ_CONTROL_POINT))) {
				callback.onError("Cannot write characteristic: " + status);
			}
		}
		else {
			System.out.println("onCharacteristicWrite success");
			writeAcknowledged = true;
		}
	}

	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
		AppStorage.getInstance();
		// Acts only on the first disconnect; a later one finds connectionState already
		// disconnected, so onError is raised once.
		if ((newState == BluetoothProfile.STATE_DISCONNECTED) && (connectionState != GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED)) {
			connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
			if (watchdog != null) {
				watchdog.stop();
			}
			if ((state == GlucoseDeviceSession.STATE_READ_ALL_RECORDS) || (state == GlucoseDeviceSession.STATE_READ_CONTROL_POINT) || (state == GlucoseDeviceSession.STATE_READ_LAST_RECORD)) {
				callback.onError("Connection broken: " + status);
			}
			else if (state == GlucoseDeviceSession.STATE_CONNECTING) {
				throw new NullPointerException("Connection broken: " + status);
			}
		}
	}

	@Override
	public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
		AppStorage.getInstance();
		if (status != BluetoothGatt.GATT_SUCCESS) {
			System.out.println("onDescriptorWrite error");
			// An error is reported once, and only while reading, because the state flips to
			// disconnected here.
			if (((state == GlucoseDeviceSession.STATE_READ_ALL_RECORDS) || (state == GlucoseDeviceSession.STATE_READ_CONTROL_POINT))
					&& (connectionState != GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED)) {
				connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
				callback.onError("Cannot write descriptor: " + status);
			}
		}
		else {
			System.out.println("onDescriptorWrite success");
		}
		// Set even on failure so waiting threads wake up; they then test connectionState to tell
		// failure from success.
		callbackReceived = true;
	}

	@Override
	public void run() {
		// Returns quietly if the session is already disconnected, since the error was reported
		// where that happened. Otherwise it fails only when no descriptor callback came, and
		// carries on when one did.
		if (!enableNotifications(gatt, glucoseMeasurement)) {
			AppStorage.getInstance();
			if (connectionState == GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED) {
				return;
			}
			if (!callbackReceived) {
				connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
				callback.onError("Can't enable notification!");
				return;
			}
		}
		if (!enableNotifications(gatt, glucoseContext)) {
			AppStorage.getInstance();
			if (connectionState == GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED) {
				return;
			}
			if (!callbackReceived) {
				connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
				callback.onError("Can't enable notification!");
				return;
			}
		}

		// Enable indicate
		final BluetoothGatt finalGatt = gatt;
		final BluetoothGattCharacteristic characteristic = recordAccessControlPoint;
		// Cleared so the wait below reacts only to the callback for the indication descriptor.
		callbackReceived = false;
		finalGatt.setCharacteristicNotification(characteristic, true);
		// The control point's first descriptor is the one written; the characteristic must have at
		// least one.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
		descriptor = characteristic.getDescriptor(descriptor.getUuid());
		callbackReceived = false;
		descriptor = characteristic.getDescriptor(characteristic.getDescriptors().get(0).getUuid());
		boolean firstSuccess = true;
		// If either setValue or writeDescriptor fails, the error is reported at once without
		// waiting for a callback.
		if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
			firstSuccess = false;
		}
		if (!finalGatt.writeDescriptor(descriptor)) {
			firstSuccess = false;
		}

		boolean success = false;
		if (firstSuccess) {
			waitForCallbacks();
			if ((connectionState != GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED) && callbackReceived) {
				success = true;
			}
		}
		else {
			connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
			if (callback != null) {
				callback.onError("Can't set descriptor!");
			}
		}
		if (!success) {
			AppStorage.getInstance();
			if (connectionState == GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED) {
				return;
			}
			if (!callbackReceived) {
				connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
				callback.onError("Can't enable indication!");
				return;
			}
		}
		// The record-count request is tried up to 3 times. Each try posts the write to the main
		// looper 600 ms later and waits about 10 s (1000 × 10 ms) for an acknowledgement, so a
		// meter that never acknowledges costs about 30 s before onError.
		writeAcknowledged = false;
		int tryCount = 0;
		while (!writeAcknowledged && (connectionState != GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED)) {
			System.out.println("write char");
			AppStorage.getInstance();

			// report number of stored records: all records, sent after 0.6 seconds
			final byte[] data = new byte[] { (byte) 0x04, (byte) 0x01 };
			lastWrittenData = data;
			lastGatt = gatt;
			recordAccessControlPoint.setValue(data);
			handler.postDelayed(new WriteCharacteristicTask(this, finalGatt), 600);

			int slept = 0;
			while ((slept < 1000) && !writeAcknowledged) {
				try {
					Thread.sleep(10);
				}
				catch (final Exception e) {
				}
				slept++;
			}

			if (++tryCount == 3) {
				break;
			}
		}
		if (!writeAcknowledged) {
			connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
			callback.onError("Can't write characteristic!");
		}
		else {
			// watchdog for writing
			AppStorage.getInstance();
			watchdogFires = 0;
			// Started only after an acknowledged write, so lastWrittenData and lastGatt are
			// already set when stop() resends them.
			watchdog = new Watchdog(3000L, true, this);
			watchdog.start();
		}
	}

	/**
	 * Waits twice: first, with no timeout, until notificationDone is set; then, through
	 * waitForCallbacks, for the descriptor callback. Returns true only if notificationOk, a
	 * callback came and the connection is still up.
	 */
	@SuppressLint("InlinedApi")
	private boolean enableNotifications(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		notificationOk = false;
		notificationDone = false;
		new Thread(new EnableNotificationTask(this, characteristic, gatt)).start();
		while (!notificationDone) {
			try {
				Thread.sleep(10);
			}
			catch (final Exception e) {
			}
		}
		if (!notificationOk) {
			return false;
		}

		// step 2: wait for the descriptor write callback
		waitForCallbacks();
		if ((connectionState == GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED) || !callbackReceived) {
			return false;
		}
		return true;
	}

	/**
	 * Cleared by enableNotifications and then polled by it: notificationDone ends the first wait,
	 * and notificationOk decides whether to go on.
	 */
	boolean notificationOk = false;
	boolean notificationDone = false;

	@Override
	public void prepare(final BluetoothGatt gatt, final GattContext context) {
	}

	@Override
	public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		final byte[] data = characteristic.getValue();
		// Copied so the queued bytes stay fixed if a later notification replaces the
		// characteristic's value.
		final byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, copy.length);
		// Each entry carries the UUID, which the processor uses to tell measurement, context and
		// control point data apart.
		processor.enqueue(new NotificationData(this, characteristic.getUuid().toString(), copy));
	}

	@Override
	public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
		if (state == GlucoseDeviceSession.STATE_CONNECTING) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				new String(characteristic.getValue());
				throw new NullPointerException();
			}
			connectionState = GlucoseDeviceSession.CONNECTION_STATE_DISCONNECTED;
			throw new NullPointerException();
		}
	}

	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
	}
}
