/*
 * Decodes the GlucoCheck Gold's 8-byte glucose records into readings, out-of-range flags and meal
 * markers, and supplies the BLE connection objects, each created once and reused. parse converts
 * values when the profile's glucose unit is not 0, and it judges the high and low limits before
 * that conversion.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.R;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.devices.ble.beurer.BleDeviceHandler;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.text.Localizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

@SuppressLint("InlinedApi")
public class GlucoCheckGoldDevice extends BleDevice {

	private DeviceHandler controller = null;

	private ConnectionCallback manager = null;

	private BleDeviceHandler deviceHandler = null;

	private BleConnection store = null;

	@Override
	public Vector parse(byte[] receivedData, SyncRequest request,
			Context context) {
		Vector transferredEntities = new Vector();

		// Do we have to convert the values?
		boolean shouldConvert = false;
		if (ProfileSettings.getInstance(context).getBloodGlucoseUnit() != 0) {
            shouldConvert = true;
		}

		// One record per 8 bytes; bytes left over after the last multiple of 8 are ignored, and an
		// empty array yields an empty Vector.
		for (int j = 0; j < receivedData.length >> 3; j++) {
			int offset = j << 3;

			int date = (receivedData[offset] & 0xFF);
			int year = (receivedData[offset + 1] & 0xFF);

			// Packed date: the day is bits 0-4 of byte 0, the month is bit 0 of byte 1 as its high
			// bit above bits 5-7 of byte 0, and the year is 2000 plus bits 1-7 of byte 1. For
			// example, byte 1 bit 0 set with bits 5-7 of byte 0 equal to 010 gives month 8 | 2 =
			// 10.
			year = 2000 + (year >> 1);
			int month = (receivedData[offset + 1] & 0x1) << 3;
			month |= date >> 5;
			date = date & 0x1F;

			// minutes
			int minute = (receivedData[offset + 2] & 0x3F);
			// hours
			int hour = (receivedData[offset + 3] & 0x1F);

			// Little-endian value from bytes 4 and 5; HI above 600 and LO below 10 are decided on
			// this raw value.
			int result = (receivedData[offset + 4] & 0xFF)
					| ((receivedData[offset + 5] & 0xFF) << 8);

			boolean tooHigh = false;
			boolean tooLow = false;
			if (result > 600) {
				tooHigh = true;
			} else if (result < 10) {
				tooLow = true;
			}

			if (shouldConvert) {
				// Truncates value / 18 to one decimal and scales it back by 18.0182, for example
				// 100 gives 5.55, then 5.5, then 99.1, which rounds to 99.
				result = Math
						.round(((int) ((result / 18f) * 10) / (float) 10) * 18.0182f);
			}

			// Event marker
			int marker = (receivedData[offset + 7] & 0xC0);
			boolean isMarkerFasting = false;
			boolean isMarkerPostPrandial = false;
			boolean isMarkerPreFood = false;

			if (marker == 0xC0) {
                isMarkerPreFood = true;
			} else if (marker == 0x40) {
                isMarkerPostPrandial = true;
			} else if (marker == 0x80) {
                isMarkerFasting = true;
			}

			int uint_date = androidx.core.app.AppHelpers.makeDate(year, month, date);
			int uint_time = hour;
			// Time packed as hour * 100 + minute, for example hour 7 and minute 5 give 705.
			uint_time = (uint_time * 100) + minute;

            LightReading record;
            // A pre-food reading becomes an "MC" header plus a text record of type 7: localized
            // text "1816" with %1 replaced by the unit-formatted value, prefixed by the time.
            // Other readings are numeric records of type 1.
            if (!isMarkerPreFood) {
                record = new LightReading();
                record.setValue(String.valueOf(result));
                record.setFrequency((byte) 1);
                record.setType(1);
            } else {
                LightReading attributes = BleUtils.createRecordHeader("MC",
                        (byte) 1, 2);
                Measurement header = new Measurement(attributes, uint_date,
                        uint_time, "359");
                transferredEntities.add(header);

                record = new LightReading();
                String resultPre = result + "";
                String currentDate = androidx.core.app.AppHelpers.timeText(uint_time, context);
                Localizer loc = Localizer.getInstance(context);
                String rawMessage = loc.getText(context, "1816");
                resultPre = UnitFormatter.convertSingleValue(resultPre, context);
                rawMessage = rawMessage.replaceAll("%1", resultPre);
                currentDate += ": " + rawMessage;
                record.setValue(currentDate);
                record.setFrequency((byte) 0);
                record.setType(7);
            }
            BleUtils.addRecord(record, uint_date, uint_time, "359", transferredEntities);

			// HI or LO, and P1 or P2, headers follow the reading under the same date, time and
			// code "359".
			if (tooHigh) {
				LightReading attributes = BleUtils.createRecordHeader("HI",
						(byte) 1, 2);
				BleUtils.addRecord(attributes, uint_date, uint_time, "359", transferredEntities);
			} else if (tooLow) {
				LightReading attributes = BleUtils.createRecordHeader("LO",
						(byte) 1, 2);
				BleUtils.addRecord(attributes, uint_date, uint_time, "359", transferredEntities);
			}

			if (isMarkerPostPrandial) {
				LightReading attributes = BleUtils.createRecordHeader("P1", (byte) 1,
						2);
				Measurement header = new Measurement(attributes, uint_date, uint_time, "359");
				transferredEntities.add(header);
			} else if (isMarkerFasting) {
				LightReading attributes = BleUtils.createRecordHeader("P2", (byte) 1,
						2);
				Measurement header = new Measurement(attributes, uint_date, uint_time, "359");
				transferredEntities.add(header);
			}

		}
		return transferredEntities;
	}

	public GlucoCheckGoldDevice() {
		super(22);
	}

	@Override
	public String getLabel() {
		return "GlucoCheck Gold";
	}

	@Override
	public Bitmap getIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.glucocheck_gold_ble);
	}

	@Override
	public String getName() {
		return "GlucoCheck Gold";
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
			OutputStream outputStream, SyncRequest request)
			throws IOException {
		// This device has no stream transfer; the call always throws.
		throw new IOException("Not implemented!");
	}

	@Override
	public BleConnection getConnection() {
		if (store == null) {
			store = new BleConnection();
		}
		return store;
	}

	@Override
	public ConnectionCallback getConnectionCallback() {
		if (manager == null) {
			// The connection callback is a BleGattManager bound to this device, created on first
			// request.
			manager = new BleGattManager(this);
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
		if (deviceHandler == null) {
			deviceHandler = new BleDeviceHandler(this);
		}
		deviceHandler.setActivity(activity);
		return deviceHandler;
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		if (controller == null) {
			// Created on first request with a null second argument and reused afterwards.
			controller = new DeviceHandler(this, null);
		}
		return controller;
	}

	@Override
	public boolean isSpecialDevice() {
		return true;
	}

}
