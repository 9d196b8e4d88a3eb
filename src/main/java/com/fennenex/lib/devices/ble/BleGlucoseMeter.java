/*
 * Describes a BLE glucose meter whose model depends on getType (8 or 9) and decodes its raw record
 * bytes into measurement entries. Name, label, icon and record code each choose between two fixed
 * values by type. Any other type gets null, or an empty code string. parse turns 8-byte records
 * into readings plus marker entries, and build passes the resulting Vector to
 * BleUtils.createResult. Connection, callback and connector objects are created on first request,
 * once per instance, and reused afterwards.
 */
package com.fennenex.lib.devices.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
import com.fennenex.lib.BleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

@SuppressLint("InlinedApi")
public class BleGlucoseMeter extends BleDevice {
	
	public BleGlucoseMeter(int id) {
		super(id);
	}

	private BleConnection settings = null;

	private ReadCallbacks readCallbacks;

	private CommandCallbacks commandCallbacks = null;

	private BleDeviceHandler gattConnector;

	@Override
	public String getName() {
		String str = null;

		if (getType() == 8) {
			str = "Diamond Mini BLE";
		} else if (getType() == 9) {
			str = "GD40h";
		}
		return str;

	

	}

	/**
	 * Decodes hrecords as consecutive 8-byte records; bytes after the last full record are
	 * ignored, and an empty array gives an empty Vector. Each record adds a reading, or a
	 * no-reading marker plus a text entry, then an optional HI or LO marker, then an optional meal
	 * marker, all stamped with the same date, time and model code.
	 */
	@Override
	public Vector parse(byte[] hrecords, com.fennenex.lib.bluetooth.SyncRequest sRequest, Context context) {
		Vector v = new Vector();
		// Profile unit 0 keeps values as read; any other unit applies the rounding below.
		boolean useMgdL = ProfileSettings.getInstance(context).getBloodGlucoseUnit() == 0;
		String code = "";
		if (getType() == 8) {
			code = "301";
		} else if (getType() == 9) {
			code = "302";
		}
		// each record takes 8 bytes
		for (int i = 0; i < (hrecords.length)/8; i++) {
			int recStart = i * 8;
			int rec1 = hrecords[recStart] & 0xFF;
			int rec2 = hrecords[recStart + 1] & 0xFF;
			// Byte 0 bits 0-4 hold the day and bits 5-7 the low three month bits; byte 1 bit 0 is
			// the high month bit and bits 1-7 the year offset from 2000. For example, byte 0 =
			// 0x2F gives day 15 and low month bits 1, so with byte 1 bit 0 set the month is
			// (1<<3)|1 = 9.
			int bigRec = (rec1 & 0xFF) | ((rec2 & 0xFF) << 8);

			int year = ((rec2 & 0xFF) >> 1) + 2000;

			int last3bitRec1 = (rec1 & 0xE0) >> 5;
			int first5bitRec2 = rec2 & 0x1;
			int month = (first5bitRec2 << 3) | last3bitRec1;

			int day = bigRec & 0x1F;

			// Minute is the low 6 bits of byte 2 and hour the low 5 bits of byte 3; the upper bits
			// are discarded.
			int minute = (hrecords[recStart + 2] & 0xFF) & 0x3F;

			int hour = (hrecords[recStart + 3] & 0xFF) & 0x1F;

			byte rec3 = hrecords[recStart + 4];
			byte rec4 = hrecords[recStart + 5];
			// Bytes 4 and 5 form a little-endian 16-bit value, so 0x7B, 0x00 gives 123; byte 6 is
			// never read.
			int value = (rec4 & 0xFF) << 8 | rec3 & 0xFF;

			int catHi = 0;
			int catLo = 0;

			// HI and LO are decided on the raw value before unit rounding: above 600 gives HI,
			// below 20 gives LO.
			if (value > 600) {
				catHi = 1;
			} else if (value < 20) {
				catLo = 1;
			} else {
				catLo = 0;
				catHi = 0;
			}


			if (!useMgdL) {
				// cut to one decimal in mmol/L and convert back to mg/dL
				float corr = (int) ((value / 18f) * 10f) / 10f;
				// For example, 100 becomes 100/18 = 5.555, which is truncated to 5.5, then 5.5 *
				// 18.0182 = 99.1, which rounds to 99; the stored value stays on the mg/dL scale.
				value = Math.round(corr * 18.0182f);
			}

			// The top two bits of byte 7 choose the extra entries: 11 means no reading, 10 adds a
			// P2 marker, 01 a P1 marker, and 00 adds nothing.
			int flags = hrecords[recStart + 7] & 0xFF;

			boolean noReading = (flags & 0xC0) == 0xC0;
			boolean beforeEating = (flags & 0xC0) == 0x80;
			boolean afterEating = (flags & 0xC0) == 0x40;

			int dateAsInt = androidx.core.app.AppHelpers.makeDate(year, month, day);
			// Time is packed as hour*100+minute, so 14:05 becomes 1405.
			int timeAsInt = hour * 100 + minute;

			if (!noReading) {
				LightReading bg = new LightReading();
				bg.setValue(String.valueOf(value));
				bg.setFrequency((byte) 1);
				bg.setType(1);
				BleUtils.addReading(bg, dateAsInt, timeAsInt, code, v);
				
			} else {
				// A no-reading record still yields an MC marker and a type-7 text entry. The text
				// is the formatted time followed by localized text 1816, with %1 replaced by the
				// unit-converted value.
				LightReading marker = BleUtils.createReading("MC", (byte) 1, 2);
				Measurement measurement = new Measurement(marker, dateAsInt, timeAsInt, code);
				v.add(measurement);
				LightReading bgWithMarker = new LightReading();
				String tmp1 = androidx.core.app.AppHelpers.timeText(timeAsInt, context);
				Localizer localizer = Localizer.getInstance(context);
				String tmp2 = UnitFormatter.convertSingleValue(String.valueOf(value), context);
				String tmp3 = localizer.getText(context, "1816").replaceAll("%1", tmp2);
				bgWithMarker.setValue(tmp1 + ": " + tmp3);
				bgWithMarker.setFrequency((byte) 0);
				bgWithMarker.setType(7);
				BleUtils.addReading(bgWithMarker, dateAsInt, timeAsInt, code, v);
			}
			if (catHi != 0) {
				LightReading hi = BleUtils.createReading("HI", (byte) 1, 2);
				BleUtils.addReading(hi, dateAsInt, timeAsInt, code, v);
			} else if (catLo != 0) {
				LightReading lo = BleUtils.createReading("LO", (byte) 1, 2);
				BleUtils.addReading(lo, dateAsInt, timeAsInt, code, v);
			}



			if (afterEating) {
				LightReading p1 = BleUtils.createReading("P1", (byte) 1, 2);
				Measurement measurement = new Measurement(p1, dateAsInt, timeAsInt, code);
				v.add(measurement);

			} else if (beforeEating) {
				LightReading p1 = BleUtils.createReading("P2", (byte) 1, 2);
				Measurement measurement = new Measurement(p1, dateAsInt, timeAsInt, code);
				v.add(measurement);
			}

		}


		return v;
	}

	@Override
	public int getCode() {
		return 36;
	}

	@Override
	public CountingTracker build(Vector v, SyncRequest sRequest, Context context) {
		return BleUtils.createResult(v, sRequest, context);
	}

	@Override
	public byte[] transfer(InputStream encodedStream, OutputStream unencodedStream, SyncRequest sRequest) throws IOException {
		throw new IOException("Not implemented!");
	}

	@Override
	public Bitmap getIcon(Context context) {
		Bitmap icon = null;
		if (getType() == 8) {
			icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.diamond_mini_b);
		} else if (getType() == 9) {
			icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fora_gd40b);
		}
		return icon;
	}

	/**
	 * BleDeviceScanner uses this label as the scan search prefix and matches advertised names
	 * against it when choosing the connector.
	 */
	@Override
	public String getLabel() {
		String str = null;
		if (getType() == 8) {
			str = "DIAMOND MOBILE";
		} else if (getType() == 9) {
			str = "FORA GD40";
		}
		return str;
	}

	@Override
	public BleConnection getConnection() {
		if (settings == null) {
			settings = new BleConnection();
		}
		return settings;
	}

	@Override
	public ConnectionCallback getConnectionCallback() {
		if (readCallbacks == null) {
			readCallbacks = new ReadCallbacks(this);
		}
		return readCallbacks;
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		if (commandCallbacks == null) {
			commandCallbacks = new CommandCallbacks(this);
		}
		return commandCallbacks;
	}



	@Override
	public ServiceCallback getServiceCallback() {
		return null;
	}

	@Override
	public ConnectionListener getConnectionListener() {
		return null;
	}

	/**
	 * The same handler is returned on every call, with its activity replaced by the latest
	 * caller's.
	 */
	@Override
	public BleConnectionListener getConnector(Activity activity) {
		if (gattConnector == null) {
			gattConnector = new BleDeviceHandler(this);
		}
		gattConnector.setActivity(activity);
		return gattConnector;
	}
}
