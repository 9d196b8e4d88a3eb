/*
 * Reads glucose records from a meter over a byte stream and turns them into readings. Every
 * exchange is an 8-byte frame of 0x51, a command, four argument bytes, 0xA3 and a checksum, and
 * each reply is read until 8 bytes arrive and is checked the same way. transfer collects two
 * identifiers into the request message, then the record count, then two 4-byte halves per record
 * into one flat buffer. parse decodes that buffer 8 bytes at a time, and build hands the list to
 * BleUtils.
 */
package com.fennenex.lib.devices.bt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.R;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.text.Localizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Cignus Profi Line protocol. 
 *
 */
public class CignusProfiLineProtocol extends DeviceHandler {

	public CignusProfiLineProtocol() {
		super(4);
	}
	
	// -- static methods

	private static final byte checksum(byte[] buffer) {
		return (byte) ((buffer[0] & 0xFF) + (buffer[1] & 0xFF) + (buffer[2] & 0xFF) + (buffer[3] & 0xFF) + (buffer[4] & 0xFF) + (buffer[5] & 0xFF) + (buffer[6] & 0xFF) & 0xFF);
	}
	
	/**
	 * Fills an 8-byte frame in place; args needs at least four bytes, and the checksum is computed
	 * last, after bytes 0-6 are set.
	 */
	private static void buildCommand(byte[] command, byte type, byte[] args) {
		command[0] = (byte) 0x51;
		command[1] = type;
		command[2] = args[0];
		command[3] = args[1];
		command[4] = args[2];
		command[5] = args[3];
		command[6] = (byte) 0xA3;
		command[7] = checksum(command);
	}

	@Override
	public byte[] transfer(InputStream in, OutputStream out, SyncRequest request) throws IOException {
		int total = 0;
		byte[] buffer = new byte[8];
		byte[] response = new byte[8];

		buildCommand(buffer, (byte) 0x27, new byte[] {0, 0, 0, 0});
		out.write(buffer);
		// Reads until all 8 response bytes arrive; an early end of stream is an error.
		do {			
			int count = in.read(response, total, buffer.length - total);
			if (count <= 0) {
				throw new IOException("Incomplete response 1!");
			}
			total += count;
            System.out.println("total: " + total);
		} while (total != 8);
		if (checksum(response) != response[7]) {
			throw new IOException("Checksum error 1!");
		}
		// Bytes 2-5 become padded hex with byte 5 first, so 01 02 03 04 yields 04030201.
		String serialNo = UnitFormatter.toPaddedHex(response[2], 2);
		serialNo = UnitFormatter.toPaddedHex(response[3], 2) + serialNo;
		serialNo = UnitFormatter.toPaddedHex(response[4], 2) + serialNo;
		serialNo = UnitFormatter.toPaddedHex(response[5], 2) + serialNo;
		
		total = 0;
		buildCommand(buffer, (byte) 0x28, new byte[] {0, 0, 0, 0});
		out.write(buffer);
		do {			
			int count = in.read(response, total, buffer.length - total);
			if (count <= 0) {
				throw new IOException("Incomplete response 2!");
			}	
			total += count;
            System.out.println("total2: " + total);
		} while (total != 8);
		if (checksum(response) != response[7]) {
			throw new IOException("Checksum error 2!");
		}
		
		String swVersion = UnitFormatter.toPaddedHex(response[2], 2);
		swVersion = UnitFormatter.toPaddedHex(response[3], 2) + swVersion;
		swVersion = UnitFormatter.toPaddedHex(response[4], 2) + swVersion;
		swVersion = UnitFormatter.toPaddedHex(response[5], 2) + swVersion;
		// The message is the 0x28 string followed by the 0x27 string.
		request.setMessage(swVersion + serialNo);
		
		// get number of records
		total = 0;
		buildCommand(buffer, (byte) 0x2b, new byte[] {0, 0, 0, 0});
		out.write(buffer);
		do {			
			int count = in.read(response, total, buffer.length - total);
			if (count <= 0) {
				throw new IOException("Incomplete response 3!");
			}
			total += count;
		} while (total != 8);
		if (checksum(response) != response[7]) {
			throw new IOException("Checksum error 3!");
		}
		// The count is little-endian in bytes 2-3: 2C 01 gives 300, which is cut to 10 when the
		// request is not cancellable.
		int records = ((int) response[3] & 0xFF) << 8 | (int) response[2] & 0xFF;
		if (!request.isCancellable() && records > 10) {
			records = 10;
		}
		
		// get records
		int index = 0;
		// Eight bytes per record: four from the 0x25 reply followed by four from the 0x26 reply.
		byte[] result = new byte[records << 3];
		for (int i = 0; i < records; i++) {
			byte[] args = new byte[4];
			// The record index goes little-endian into the first two argument bytes, so index 300
			// sends 2C 01.
			args[0] = (byte) i;
			args[1] = (byte) (i >> 8);
			args[2] = (byte) 0x00;
			args[3] = (byte) 0x00;
			
			// get low byte record
			buildCommand(buffer, (byte) 0x25, args);
			out.write(buffer);
			total = 0;
			do {			
				int count = in.read(response, total, buffer.length - total);
				if (count <= 0) {
					throw new IOException("Incomplete response 4!");
				}
				total += count;
			} while (total != 8);
			byte cs = checksum(response);
			if (cs != response[7]) {
				throw new IOException("Checksum error 4!" + cs + " - " + response[7]);
			}
			System.arraycopy(response, 2, result, index, 4);
			index += 4;
			
			// get high byte record
			buildCommand(buffer, (byte) 0x26, new byte[] {(byte) i, (byte) (i >> 8), 0, 0});
			out.write(buffer);
			total = 0;
			do {			
				int count = in.read(response, total, buffer.length - total);
				if (count <= 0) {
					throw new IOException("Incomplete response 5!");
				}
				total += count;
			} while (total != 8);
			cs = checksum(response);
			if (cs != response[7]) {
				throw new IOException("Checksum error 5!" + cs + " - " + response[7]);
			}
			
			// test ack
			if (response[0] != buffer[0]) {
				throw new IOException("Ack error 5! " + response[7]);
			}
			System.arraycopy(response, 2, result, index, 4);
			index += 4;
		}
		
		// acknowledge transaction
		total = 0;
		// The closing 0x50 reply is read without checks, and an early end of stream just stops the
		// wait.
		buildCommand(buffer, (byte) 0x50, new byte[] {0, 0, 0, 0});
		out.write(buffer);
		do {			
			int count = in.read(response, total, buffer.length - total);
			if (count <= 0) {
				break;
			}
			total += count;
		} while (total != 8);
			
		// return result
		return result;
	}

	@Override
    public Vector parse(byte[] buffer, SyncRequest request, Context context) {
		Vector result = new Vector(buffer.length >> 3);
		boolean mgdl = ProfileSettings.getInstance(context).getBloodGlucoseUnit() == 0;
		for (int i = 0; i < buffer.length >> 3; i++) {
			int index = i << 3;

			// parse timestamp
			int mask = 0xFF;
			int value = 0x00;
			// Bytes 0-1 form a little-endian word: bits 9-15 plus 2000 give the year, bits 5-8 the
			// month and bits 0-4 the day; minute and hour come from the low 6 and low 5 bits of
			// bytes 2 and 3.
			value |= buffer[index] & mask;
			value |= (buffer[index + 1] & mask) << 8;
			int year = 2000 + ((value >> 9) & 0x7F);
			int month = (value >> 5) & 0x0F;
			int day = value & 0x1F;
			int minute = buffer[index + 2] & 0x3F;
			int hour = buffer[index + 3] & 0x1F;

			// parse bg
			int bg = buffer[index + 4] & mask;
			bg |= (buffer[index + 5] & mask) << 8;
			boolean high = false;
			boolean low = false;
			if (bg < 10) {
				low = true;
			}
			else if (bg > 600) {
				high = true;
			}
			if (!mgdl) {
				// For the other unit, bg/18 is cut to one decimal and scaled back by 18.0182: 100
				// gives 5.5 and then 99.
				bg = Math.round(((int) ((bg / 18f) * 10f)) / 10f * 18.0182f);
			}

			// read flag
			index += 7;
			boolean m = false;
			boolean p1 = false;
			boolean p2 = false;
			if ((buffer[index] & 0xC0) == 0xC0) {
				m = true;
			}
			else if ((buffer[index] & 0x80) == 0x80) {
				p2 = true;
			}
			else if ((buffer[index] & 0x40) == 0x40) {
				p1 = true;
			}

			// build results
			int date = AppHelpers.makeDate(year, month, day);
			// Time is packed as hour*100+minute, so 14:05 becomes 1405.
			int time = hour * 100 + minute;
			// Non-control records add the numeric reading, and HI or LO is added as an extra
			// reading alongside it.
			if (!m) {
				LightReading bgReading = new LightReading();
				bgReading.setValue(String.valueOf(bg));
				bgReading.setFrequency((byte) 1);
				bgReading.setType(1);
				BleUtils.addReading(bgReading, date, time, "338", result);
			}
			if (high) {
				LightReading bgReading = BleUtils.createReading("HI", (byte) 1, 2);
				BleUtils.addReading(bgReading, date, time, "338", result);
			}
			else if (low) {
				LightReading bgReading = BleUtils.createReading("LO", (byte) 1, 2);
				BleUtils.addReading(bgReading, date, time, "338", result);
			}
			Measurement tag = null;
			if (p1) {
				LightReading p1Reading = BleUtils.createReading("P1", (byte) 1, 2);
				tag = new Measurement(p1Reading, date, time, "338");
			}
			else if (p2) {
				LightReading p2Reading = BleUtils.createReading("P2", (byte) 1, 2);
				tag = new Measurement(p2Reading, date, time, "338");
			}
			if (tag != null) {
				result.add(tag);
			}
			// A control record adds an MC marker and a type 7 text reading instead of the numeric
			// reading; the text is the time followed by text 1816 with %1 replaced by the
			// converted value.
			if (m) {
				LightReading mcReading = BleUtils.createReading("MC", (byte) 1, 2);
				Measurement control = new Measurement(mcReading, date, time, "338");
				result.add(control);
				LightReading bgReading = new LightReading();
				String timeString = AppHelpers.timeText(time, context);
				Localizer localizer = Localizer.getInstance(context);
				String value1 = UnitFormatter.convertSingleValue(String.valueOf(bg), context);
				bgReading.setValue(timeString + ": " + localizer.getText(context, "1816").replaceAll("%1", value1));
				bgReading.setFrequency((byte) 0);
				bgReading.setType(7);
				BleUtils.addReading(bgReading, date, time, "338", result);
			}
		}
	    return result;
    }

	@Override
    public CountingTracker build(Vector data, SyncRequest request, Context context) {
	    // Counting the result is left to BleUtils.buildResult.
	    return BleUtils.buildResult(data, request, context);
    }
	
	@Override
    public Bitmap getIcon(Context context) {
	    return BitmapFactory.decodeResource(context.getResources(), R.drawable.cignus_profi_line);
    }

	@Override
    public String getName() {
	    return "Cignus Profi Line";
    }

	@Override
    public String getLabel() {
	    return "TaiDoc-Device";
    }

	@Override
    public int getCode() {
	    return 31;
    }
}
