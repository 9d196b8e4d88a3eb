/*
 * Describes the AS81 device to the app and turns its downloaded buffer into one LightReading per
 * day. The connection, callback and connector objects are each created once and reused, with
 * BeurerAsDeviceHandler as connector and BleGattSession as connection callback. The configuration
 * is kept as two integers joined by ';'.
 */
package com.fennenex.lib.devices.ble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.R;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BeurerAsDeviceHandler;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.obj.CountingTracker;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

public class As81Device extends BleDevice {

	private BleGattSession manager = null;

	private BeurerAsDeviceHandler deviceHandler = null;

	private BleConnection store = null;

	@Override
	public Vector parse(byte[] receivedData, SyncRequest request,
			Context context) {
		// Reads a fixed 31 blocks, so a receivedData shorter than 527 bytes throws
		// ArrayIndexOutOfBoundsException; blocks aged above 30 are skipped.
		Vector transferredEntities = new Vector();

		// 31 blocks of 17 bytes, the first byte is the age of the block in days
		for (int j = 0; j < 31; j++) {
			int dateOffset = j * 17;
			int diffToToday = (receivedData[dateOffset] & 0xFF);
			if (diffToToday <= 30) {
				Calendar calendar = Calendar.getInstance();
				// The extra day shifts every block back by one: age 0 maps to yesterday and age 30
				// to 31 days ago.
				calendar.add(Calendar.DAY_OF_MONTH, -(diffToToday + 1));
				int date = androidx.core.app.AppHelpers.dateOf(calendar);

				// 24-bit little-endian count from bytes 1 to 3, for example 0x10,0x27,0x00 gives
				// 10000; a zero count adds no record.
				int value = (receivedData[dateOffset + 1] & 0xFF)
						| (receivedData[dateOffset + 2] & 0xFF) << 8
						| (receivedData[dateOffset + 3] & 0xFF) << 16;

				if (value > 0.0f) {
					LightReading record = new LightReading();
					record.setValue(String.valueOf(value));
					record.setFrequency((byte) 1);
					record.setType(114);

					// Every day's record gets the same fixed time argument, 20 * 60 = 1200, and
					// code "353".
					BleUtils.addRecord(record, date, 20 * 60, "353",
							transferredEntities);
				}
			}
		}

		return transferredEntities;
	}

	public As81Device() {
		super(13);
	}

	@Override
	public String getLabel() {
		return "AS81";
	}

	@Override
	public Bitmap getIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.as_81);
	}

	@Override
	public String getName() {
		return "AS81";
	}

	@Override
	public int getCode() {
		return 36;
	}

	@Override
	public CountingTracker build(Vector records, SyncRequest request,
			Context context) {
		return BleUtils.buildReport(records, request, context);
	}

	@Override
	public byte[] transfer(InputStream inputStream,
			OutputStream outputStream, SyncRequest request) {
		return null;
	}

	@Override
	public BleConnection getConnection() {
		// Created on first request and returned again for the life of this object.
		if (store == null) {
			store = new BleConnection();
		}
		return store;
	}

	@Override
	public ConnectionCallback getConnectionCallback() {
		if (manager == null) {
			manager = new BleGattSession();
		}
		return manager;
	}

	@Override
	public ConnectionListener getConnectionListener() {
		return null;
	}

	@Override
	public ServiceCallback getServiceCallback() {
		return null;
	}

	@Override
	public BleConnectionListener getConnector(Activity activity) {
		// The handler is created once but receives the current activity on every call.
		if (deviceHandler == null) {
			deviceHandler = new BeurerAsDeviceHandler(this);
		}
		deviceHandler.setActivity(activity);
		return deviceHandler;
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		return null;
	}

	@Override
	public String getConfiguration() {
		// Stored as "meterId;slot"; setConfiguration splits on the same separator in the same order.
		return deviceSettings.getMaxRange() + ";" + deviceSettings.getAlarmLevel();
	}

	@Override
	public void setConfiguration(String state) {
		// Null or empty text leaves the settings unchanged; fewer than two parts throws
		// ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
		if (state != null && state.length() > 0) {
			String[] parts = state.split(";");
			deviceSettings.setMaxRange(Integer.parseInt(parts[0]));
			deviceSettings.setAlarmLevel(Integer.parseInt(parts[1]));
		}
	}

}
