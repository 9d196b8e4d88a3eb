/*
 * Decodes this meter's fixed 8-byte glucose records into Measurement entries tagged "338", and
 * supplies the BLE helper objects the sync code asks for. parse walks the buffer one record at a
 * time. For each record it unpacks bit-packed date fields, a 16-bit value and two flag bits, then
 * emits one reading plus optional HI/LO and P1/P2 markers. The connection, connection callback,
 * connector and device callback are each created on first request and then reused, so one device
 * instance holds at most one of each. build passes the collected vector to BleUtils.buildResult.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.AppHelpers;

import com.fennenex.app.R;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.devices.ble.beurer.BleDeviceHandler;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.BleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

@SuppressLint("InlinedApi")
public class CignusProfiLineDevice extends BleDevice {
	private ConnectionCallback dataSource = null;
	private BleDeviceHandler connector = null;
	private BleConnection parser = null;
	private BleCallbackHandler callbackHandler = null;

	@Override
	@SuppressWarnings("unchecked")
	public Vector parse(byte[] buffer, SyncRequest request, Context ctxt) {
		Vector data = new Vector();

		boolean convertUnit = ProfileSettings.getInstance(ctxt)
				.getBloodGlucoseUnit() == 0 ? false : true;

		boolean isLow = false;
		boolean isHigh = false;
		boolean hasMarker = false;
		boolean isP1 = false;
		boolean isP2 = false;
		int value;
		int month;
		int day;
		int year;
		int hours;
		int minutes;

		// Read the measurements
		for (int i = 0; i < buffer.length >> 3; i++) {
			// Month is split across two bytes: bits 5-7 of byte 0 are its low three bits and bit 0
			// of byte 1 is its top bit. The low five bits of byte 0 are the day, and the upper
			// seven bits of byte 1 are years after 2000. Example: bytes 0x6F, 0x30 give day 15,
			// month 3, year 2024.
			month = buffer[i << 3] & 0xff;
			year = ((buffer[(i << 3) + 1] & 0xff) >> 1) + 2000;
			day = buffer[(i << 3) + 1] & 0x1;
			month = (day << 3) | (month >> 5);
			day = buffer[i << 3] & 0x1f;
			minutes = buffer[(i << 3) + 2] & 0x3f;
			hours = buffer[(i << 3) + 3] & 0x1f;
			// The value is little-endian: byte 5 is the high byte and byte 4 the low byte.
			value = ((buffer[(i << 3) + 5] & 0xff) << 8)
					| (buffer[(i << 3) + 4] & 0xff);

			// The HI/LO limits are tested on the raw value, before any unit rounding below.
			isHigh = value > 600;
			isLow = value < 10;

			// This runs only when the profile's glucose unit setting is nonzero. Example: 100
			// becomes 55 tenths of mmol/l, then 5.5, times 18.0182 is 99.1, stored as 99.
			if (convertUnit) {
				// round to one decimal in mmol/l, then back to mg/dl
				value = Math.round((int) (value / 18.0F * 10.0F) / 10.0F * 18.0182F);
			}

			// The top two bits of byte 7 select exactly one case: 11 is a control marker, 01 is
			// P1, 10 is P2, 00 is none.
			hasMarker = (buffer[(i << 3) + 7] & 0xc0) == 0xc0;
			isP1 = (buffer[(i << 3) + 7] & 0xc0) == 64;
			isP2 = (buffer[(i << 3) + 7] & 0xc0) == 128;

			// From here on, day holds the result of AppHelpers.makeDate and hours holds the time
			// as HHMM, so 14:05 becomes 1405.
			day = AppHelpers.makeDate(year, month, day);
			hours = hours * 100 + minutes;
			Measurement mm;
			LightReading r;
			// Plain readings are type 1 with the numeric value. Control-marked ones first add an
			// MC marker, then a type 7 text entry made of the time and localized text 1816, with
			// %1 replaced by the formatted value.
			if (!hasMarker) {
				r = new LightReading();
				r.setValue(String.valueOf(value));
				r.setFrequency((byte) 1);
				r.setType(1);
			} else {
				r = BleUtils.createReading("MC", (byte) 1, 2);
				mm = new Measurement(r, day, hours, "338");
				data.add(mm);
				r = new LightReading();
				String valueString = String.valueOf(value);
				valueString = UnitFormatter.convertSingleValue(valueString,
						ctxt);
				r.setValue(AppHelpers.timeText(hours, ctxt)
						+ ": "
						+ Localizer.getInstance(ctxt).getText(ctxt, "1816")
								.replaceAll("%1", valueString));
				r.setFrequency((byte) 0);
				r.setType(7);
			}
			// Both branches add their main entry here, so each record yields one reading plus at
			// most one HI/LO and one P1/P2 marker.
			BleUtils.addReading(r, day, hours, "338", data);

			if (isHigh) {
				r = BleUtils.createReading("HI", (byte) 1, 2);
				BleUtils.addReading(r, day, hours, "338", data);
			} else if (isLow) {
				r = BleUtils.createReading("LO", (byte) 1, 2);
				BleUtils.addReading(r, day, hours, "338", data);
			}

			if (isP1) {
				r = BleUtils.createReading("P1", (byte) 1, 2);

				mm = new Measurement(r, day, hours, "338");
				data.add(mm);
			} else if (isP2) {
				r = BleUtils.createReading("P2", (byte) 1, 2);

				mm = new Measurement(r, day, hours, "338");
				data.add(mm);
			}
		}
		return data;
	}

	public CignusProfiLineDevice() {
		super(7);
	}

	@Override
	public String getName() {
		return "Cignus Profi Line BLE";
	}

	@Override
	public Bitmap getIcon(Context ctxt) {
		return BitmapFactory.decodeResource(ctxt.getResources(),
				R.drawable.cignus_profi_line_ble);
	}

	@Override
	public String getLabel() {
		return "TAIDOC TD4279";
	}

	@Override
	public int getCode() {
		return 36;
	}

	@Override
	@SuppressWarnings("unchecked")
	public CountingTracker build(Vector dataRecords, SyncRequest request,
			Context ctxt) {
		return BleUtils.buildResult(dataRecords, request, ctxt);
	}

	@Override
	public byte[] transfer(InputStream in, OutputStream out,
			SyncRequest request) throws IOException {
		throw new IOException("Not implemented!");
	}

	@Override
	public BleConnection getConnection() {
		// The connection is built on first request and the same object is returned afterwards; the
		// callback getters below follow the same pattern.
		if (this.parser == null) {
			this.parser = new BleConnection();
		}
		return this.parser;
	}

	@Override
	public ConnectionCallback getConnectionCallback() {
		if (this.dataSource == null) {
			this.dataSource = new RecordDownloader(this, null);
		}
		return this.dataSource;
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
		if (this.connector == null) {
			this.connector = new BleDeviceHandler(this);
		}
		// The activity is replaced on every call, even when the connector already exists.
		this.connector.setActivity(activity);
		return this.connector;
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		if (this.callbackHandler == null) {
			this.callbackHandler = new BleCallbackHandler(this, null);
		}
		return this.callbackHandler;
	}

}
