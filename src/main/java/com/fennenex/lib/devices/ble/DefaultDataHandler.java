/*
 * Collects indications from one measurement characteristic into a fixed 2400-byte buffer and
 * delivers them when the device disconnects. onConnected resets the fields, looks up the
 * characteristic and starts a thread whose run() waits 2 s, enables indications and waits up to 10
 * s for onDescriptorWrite. onCharacteristicChanged appends each value, and onConnectionStateChange
 * hands the buffered bytes to the DataListener, or reports an error if none arrived. The state
 * field is 0 before connecting, 1 while active and 2 once a result or error is out; run,
 * onDescriptorWrite and onConnectionStateChange check it before reporting.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;

import java.util.UUID;

@SuppressLint("InlinedApi")
public class DefaultDataHandler extends BluetoothGattCallback implements Runnable, DeviceCallback, ConnectionCallback {

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic measurementCharacteristic;
	private SyncRequest session;
	private DataListener recordListener;
	private volatile int state = 0;
	private volatile boolean descriptorDone = false;
	/**
	 * Filled in arrival order; bufferLength marks the used prefix.
	 */
	private byte[] dataBuffer;
	private int bufferLength;
	/**
	 * Incremented for each notification, cleared by resetPacketCount, and set to 10 at the end of
	 * run().
	 */
	private int packetCount = 0;

	@Override
	public void run() {

		try {
			Thread.sleep(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("enableIndicationForCharacteristic");
		boolean success = false;
		descriptorDone = false;
		// A missing service or characteristic ends the thread here, and the error is reported only
		// if state is not already 2.
		if (measurementCharacteristic == null) {
			if (state != 2) {
				state = 2;
				recordListener.onError("Measurement characteristic not found!");
			}
			return;
		}
		System.out.println("Characteristic properties: " + measurementCharacteristic.getProperties());
		gatt.setCharacteristicNotification(measurementCharacteristic, true);
		BluetoothGattDescriptor descriptor = measurementCharacteristic.getDescriptors().get(0);
		descriptorDone = false;
		boolean firstResult = descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		boolean secondResult = gatt.writeDescriptor(descriptor);
		// If both calls succeed, run() waits for the callback. If exactly one succeeds, that is an
		// error. If both fail, run() carries on as if indications were enabled.
		if (firstResult || secondResult) {
			if (firstResult && secondResult) {
				// wait for the descriptor write callback, max 10 seconds
				int counter = 0;
				// The loop also ends when a callback moves state off 1.
				while (!descriptorDone && state == 1 && counter < 1000) {
					counter++;
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
				success = (state != 2 && descriptorDone);
			} else {
				state = 2;
				recordListener.onError("Can't set descriptor!");
			}
		} else {
			success = true;
		}

		if (!success) {
			if (state == 2) {
				return;
			}

			if (!descriptorDone) {
				state = 2;
				recordListener.onError("Can't enable notification!");
				return;
			}
		}

		// onCharacteristicChanged handles notifications independently of this pause.
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		packetCount = 10;
	}

	@Override
	public void onConnected(BluetoothGatt gatt, SyncRequest request, DataListener listener) {
		this.gatt = gatt;
		session = request;
		recordListener = listener;
		state = 1;
		// A fresh buffer each connection keeps bytes from an earlier session out.
		dataBuffer = new byte[2400];
		bufferLength = 0;
		packetCount = 0;
		measurementCharacteristic = null;

		// Without the service the characteristic stays null, and run() reports that.
		if (gatt.getService(UUID.fromString("00001810-0000-1000-8000-00805f9b34fb")) != null) {
			measurementCharacteristic = gatt.getService(UUID.fromString("00001810-0000-1000-8000-00805f9b34fb"))
					.getCharacteristic(UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb"));
		}
		new Thread(this).start();
	}

	public void resetPacketCount() {
		packetCount = 0;
	}

	@Override
	public void onDeviceFound(BluetoothGatt gatt, MessageListener listener) {
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Synchronized on the handler so that appends to dataBuffer and updates to bufferLength do
		// not interleave.
		synchronized (this) {
			System.out.println("onCharacteristicChanged: " + ++packetCount + " - " + characteristic.getUuid());
			System.out.print("Value: ");
			for (int i = 0; i < characteristic.getValue().length; i++) {
				System.out.print((characteristic.getValue()[i] & 0xff) + " : ");
			}
			System.out.println("\r\n---------------");

			if (characteristic.getUuid().toString().toLowerCase().equals("00002a35-0000-1000-8000-00805f9b34fb")) {
				byte[] data = characteristic.getValue();
				// A value that does not fit the remaining space is dropped whole, not cut. For
				// example, with 2390 bytes used, a 20-byte value is skipped.
				if (data != null && data.length <= dataBuffer.length - bufferLength) {
					System.arraycopy(data, 0, dataBuffer, bufferLength, data.length);
					bufferLength += data.length;
				}
			}
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		System.out.println("onCharacteristicWrite");
		if (status != 0) {
			state = 2;
			recordListener.onError("Cannot write characteristic: " + status);
		} else {
			System.out.println("onCharacteristicWrite success");
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		System.out.println("BP onConnectionStateChange: " + status + " - " + newState);
		if (newState == BluetoothProfile.STATE_DISCONNECTED && state != 2) {
			state = 2;
			// Disconnect ends the transfer: the used prefix is copied into an exact-length array,
			// so 36 bytes buffered give a 36-byte record. An empty buffer is reported as a broken
			// connection.
			if (bufferLength > 0) {
				byte[] rawRecord = new byte[bufferLength];
				System.arraycopy(dataBuffer, 0, rawRecord, 0, bufferLength);
				recordListener.onData(rawRecord, session);
			} else {
				recordListener.onError("Connection broken: " + status);
			}
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		System.out.println("onDescriptorRead: " + descriptor.getCharacteristic().getUuid().toString());
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (status != 0) {
			System.out.println("onDescriptorWrite error");
			if (state != 2) {
				state = 2;
				recordListener.onError("Cannot write descriptor: " + status);
			}
		} else {
			System.out.println("onDescriptorWrite success");
		}
		// Set on failure too, so that the wait in run() ends at once.
		descriptorDone = true;
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	}

}
