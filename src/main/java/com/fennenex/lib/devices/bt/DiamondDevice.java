/*
 * Runs a meter link over a plain byte stream. transfer sends fixed 8-byte command frames and reads
 * 8-byte replies, each checked by a one-byte sum. It first collects a header string, then a count
 * of stored records, then fetches each record as two 4-byte halves into one flat array. parse
 * turns every 8 bytes of that array into a value reading, plus optional HI/LO and marker readings
 * that share its packed date and time. build hands that list on to BleUtils.createTracker.
 */
package com.fennenex.lib.devices.bt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.R;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.obj.CountingTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DiamondDevice extends DeviceHandler {

	public DiamondDevice(int type) {
		super(type);
	}

	/**
	 * Sums bytes 0 to 6 and keeps the low eight bits, so byte 7 is never included and buf needs at
	 * least seven bytes. For the frame 0x51, 0x27, four zero bytes, 0xa3 the sum is 283, so the
	 * checksum is 0x1B (27).
	 */
	private static final byte computeChecksum(byte[] buf) {
		return (byte) ((buf[0] & 0xFF) + (buf[1] & 0xFF) + (buf[2] & 0xFF)
				+ (buf[3] & 0xFF) + (buf[4] & 0xFF) + (buf[5] & 0xFF)
				+ (buf[6] & 0xFF) & 0xFF);
	}

	// Frame layout: start byte, command id, four data bytes, stop byte, checksum
	private static void buildCommand(byte[] command, byte id, byte[] data) {
		command[0] = (byte) 0x51;
		command[1] = id;
		command[2] = data[0];
		command[3] = data[1];
		command[4] = data[2];
		command[5] = data[3];
		command[6] = (byte) 0xa3;
		// Must run after bytes 0 to 6 are set, because the checksum covers them; data must hold at
		// least four bytes.
		command[7] = computeChecksum(command);
	}

	@Override
	public byte[] transfer(InputStream inStream, OutputStream outStream,
			SyncRequest t) throws IOException {

		// Both buffers are reused for every exchange, and each reply overwrites answer.
		byte[] command = new byte[8];
		byte[] answer = new byte[8];

		buildCommand(command, (byte) 0x27, new byte[] { 0x00, 0x00, 0x00, 0x00 });
		outStream.write(command);

		int temp = 0;
		// Keeps reading until a full 8-byte frame arrives. On end of stream an IOException
		// is thrown.
		do {
			int read = inStream.read(answer, temp, 8 - temp);
			if (read <= 0) {
				throw new IOException("Connection closed 1!");
			}
			temp += read;
		} while (temp != 8);

		// The reply's checksum is recomputed from its first seven bytes and compared with its
		// eighth byte.
		byte check = computeChecksum(answer);
		if (check != answer[7]) {
			throw new IOException("Checksum error 1!");
		}

		// Each reply byte's padded text goes in front of the string, so the bytes read left to
		// right as 5, 4, 3, 2.
		String s = UnitFormatter.toPaddedHex(answer[2], 2);
		s = UnitFormatter.toPaddedHex(answer[3], 2) + s;
		s = UnitFormatter.toPaddedHex(answer[4], 2) + s;
		s = UnitFormatter.toPaddedHex(answer[5], 2) + s;

		buildCommand(command, (byte) 0x28, new byte[] { 0x00, 0x00, 0x00, 0x00 });
		outStream.write(command);

		temp = 0;
		do {
			int read = inStream.read(answer, temp, 8 - temp);
			if (read <= 0) {
				throw new IOException("Connection closed 2!");
			}
			temp += read;
		} while (temp != 8);

		check = computeChecksum(answer);
		if (check != answer[7]) {
			throw new IOException("Checksum error 2!");
		}

		// The second reply's four bytes go in front of the first reply's, giving sixteen
		// characters if each byte yields two.
		s = UnitFormatter.toPaddedHex(answer[2], 2) + s;
		s = UnitFormatter.toPaddedHex(answer[3], 2) + s;
		s = UnitFormatter.toPaddedHex(answer[4], 2) + s;
		s = UnitFormatter.toPaddedHex(answer[5], 2) + s;

		t.setMessage(s);

		buildCommand(command, (byte) 0x2B, new byte[] { 0x00, 0x00, 0x00, 0x00 });
		outStream.write(command);

		temp = 0;
		do {
			int read = inStream.read(answer, temp, 8 - temp);
			if (read <= 0) {
				throw new IOException("Connection closed 3!");
			}
			temp += read;
		} while (temp != 8);

		check = computeChecksum(answer);
		if (check != answer[7]) {
			throw new IOException("Checksum error 3!");
		}

		// Bytes 2 and 3 form the record count, low byte first, so 0x2C then 0x01 gives 300.
		int total = ((answer[3] & 0xFF) << 8) | (answer[2] & 0xFF);

		// A request that is not cancellable fetches at most 10 records. A count of 0 skips the
		// loop and returns an empty array.
		if (t.isCancellable() == false) {
			if (total > 10) {
				total = 10;
			}
		}

		// Each record takes 8 bytes, 4 from each of the two replies below, which is the layout
		// parse reads.
		byte[] data = new byte[8 * total];

		int offset = 0;
		for (int i = 0; i < total; i++) {
			// The record index is sent as two bytes, low byte first, so index 258 goes out as
			// 0x02, 0x01.
			byte low = (byte) i;
			byte high = (byte) (i >> 8);

			buildCommand(command, (byte) 0x25, new byte[] { low, high, 0x00,
					0x00 });
			outStream.write(command);

			temp = 0;
			do {
				int read = inStream.read(answer, temp, 8 - temp);
				if (read <= 0) {
					throw new IOException("Connection closed 4!");
				}
				temp += read;
			} while (temp != 8);

			check = computeChecksum(answer);
			if (check != answer[7]) {
				throw new IOException("Checksum error 4!" + check + " - "
						+ answer[7]);
			}

			System.arraycopy(answer, 2, data, offset, 4);
			offset += 4;

			buildCommand(command, (byte) 0x26, new byte[] { low, high, 0x00,
					0x00 });
			outStream.write(command);

			temp = 0;
			do {
				int read = inStream.read(answer, temp, 8 - temp);
				if (read <= 0) {
					throw new IOException("Connection closed 5!");
				}
				temp += read;
			} while (temp != 8);

			check = computeChecksum(answer);
			if (check != answer[7]) {
				throw new IOException("Checksum error 5!" + check + " - "
						+ answer[7]);
			}

			if (answer[0] != command[0]) {
				throw new IOException("Ack error 5! " + answer[7]);
			}

			System.arraycopy(answer, 2, data, offset, 4);
			offset += 4;
		}

		// After the last record a closing command is sent. Its reply is read if it arrives, and a
		// closed stream here only ends the read instead of failing.
		buildCommand(command, (byte) 0x50, new byte[] { 0x00, 0x00, 0x00, 0x00 });
		outStream.write(command);

		temp = 0;
		do {
			int read = inStream.read(answer, temp, 8 - temp);
			if (read <= 0) {
				break;
			}
			temp += read;
		} while (temp != 8);

		return data;
	}

	@Override
	public String getName() {
		// Only types 1 and 2 have a name; any other type gives null, as it also does in getIcon
		// and getLabel.
		switch (getType()) {

		case 1:
			return "Diamond Mini";

		case 2:
			return "GD 40b";
		}
		return null;
	}

	@Override
	public Bitmap getIcon(Context context) {
		Resources resources;
		switch (getType()) {

		case 1:
			resources = context.getResources();
			return BitmapFactory.decodeResource(resources,
					R.drawable.diamond_mini_b);

		case 2:
			resources = context.getResources();
			return BitmapFactory.decodeResource(resources, R.drawable.fora_gd40b);
		}
		return null;
	}

	@Override
	public String getLabel() {
		switch (getType()) {

		case 1:
			return "DIAMOND MOBILE";

		case 2:
			return "GD 40b";
		}
		return null;
	}

	@Override
	public int getCode() {
		return 31;
	}

	@Override
	public Vector parse(byte[] data, SyncRequest t, Context context) {
		// The initial capacity is the record count, but each record can add up to three entries.
		Vector measurements = new Vector(data.length >> 3);

		int type = ProfileSettings.getInstance(context).getBloodGlucoseUnit();
		boolean noModify = false;
		// Unit setting 0 keeps the raw value; any other setting sends it through the conversion
		// below.
		if (type == 0) {
			noModify = true;
		}

		// Each record is 8 bytes: packed date, minute, hour, value, flags
		for (int i = 0; i < data.length >> 3; i++) {
			int offset = i << 3;
			int b0 = data[offset] & 0xFF;
			int b1 = data[offset + 1] & 0xFF;
			// Day is the low five bits of b0. Month joins the top three bits of b0 with the lowest
			// bit of b1 as its fourth bit. Year is 2000 plus b1 shifted right once. For b0 = 0x6F
			// and b1 = 0x31 this gives day 15, month 11 and year offset 24.
			int year = b1 >> 1;
			year = 2000 + year;
			int month = b1 & 0x01;
			month = month << 3;
			month = b0 >> 5 | month;
			int day = b0 & 0x1F;
			int minute = data[offset + 2] & 0x3F;
			int hour = data[offset + 3] & 0x1F;
			int low = data[offset + 4] & 0xFF;
			int high = data[offset + 5] & 0xFF;
			int value = (high << 8) | low;
			boolean hi = false;
			boolean lo = false;
			// HI and LO are judged on the raw value, before any conversion.
			if (value > 600) {
				hi = true;
			} else if (value < 20) {
				lo = true;
			}

			if (noModify == false) {
				// The value is divided by 18, cut to one decimal, then multiplied by 18.0182 and
				// rounded, so 100 becomes 5.5 and then 99.
				value = Math.round((int) (value / 18f * 10f) / 10f * 18.0182f);
			}

			// Byte 7 is sign-extended, but masking with 0x80 or 0x40 still tests a single bit.
			// When both bits are set, only P2 is recorded.
			int bm = data[offset + 7];
			int marker = 0;
			int marker2 = 0;
			if ((bm & 0x00000080) == 0x80) {
				marker2 = 1;
			} else if ((bm & 0x00000040) == 0x40) {
				marker = 1;
			}

			int date = AppHelpers.makeDate(year, month, day);
			// Time is packed as hours times 100 plus minutes, so hour 14 and minute 5 give 1405.
			int time = hour * 100 + minute;

			LightReading lightReading = new LightReading();
			lightReading.setValue(String.valueOf(value));
			lightReading.setFrequency((byte) 1);
			lightReading.setType(1);

			// Each record adds this reading first; any HI/LO and marker entries follow with the
			// same date, time and code.
			BleUtils.addReading(lightReading, date, time, "301", measurements);

			Measurement measurement = null;
			if (hi) {
				lightReading = BleUtils.createReading("HI", (byte) 1, 2);
				measurement = new Measurement(lightReading, date, time, "301");
				measurements.add(measurement);
			} else if (lo) {
				lightReading = BleUtils.createReading("LO", (byte) 1, 2);
				measurement = new Measurement(lightReading, date, time, "301");
				measurements.add(measurement);
			}

			if (marker != 0) {
				lightReading = BleUtils.createReading("P1", (byte) 1, 2);
				measurement = new Measurement(lightReading, date, time, "301");
				measurements.add(measurement);
			} else if (marker2 != 0) {
				lightReading = BleUtils.createReading("P2", (byte) 1, 2);
				measurement = new Measurement(lightReading, date, time, "301");
				measurements.add(measurement);
			}

			AppStorage.getInstance();
		}
		return measurements;
	}

	@Override
	public CountingTracker build(Vector measurements, SyncRequest t,
			Context context) {
		// The list from parse is passed on unchanged.
		return BleUtils.createTracker(measurements, t, context);
	}
}
