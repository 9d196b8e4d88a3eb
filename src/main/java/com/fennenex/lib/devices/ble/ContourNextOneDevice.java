/*
 * Decodes variable-length glucose records from this meter into Measurement entries tagged "378",
 * and provides the BLE objects the sync code uses. parse reads a flags byte per record, and those
 * flags decide which optional fields follow. The loop therefore steps by each record's computed
 * length rather than a fixed size. The connector, connection and one AccuChekGlucoseReader are
 * built in the constructor and reused. That same reader instance answers both
 * getConnectionCallback and getDeviceCallback.
 */
package com.fennenex.lib.devices.ble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.AppHelpers;

import com.fennenex.app.R;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BleDeviceHandler;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.BleUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

public class ContourNextOneDevice extends BleDevice {
	private BleDeviceHandler connector;
	private AccuChekGlucoseReader handler;
	private BleConnection parser;

	@Override
	public Vector parse(byte[] buffer, SyncRequest request,
			Context ctxt) {
		// The capacity is only a hint, because records vary in length.
		Vector data = new Vector(buffer.length / 17); // approximate
		
		boolean hasTimeOffset;
		boolean hasGlucose;
		boolean hasMmolConc;
		boolean hasInsulin;
		boolean hasContext;
		boolean isP1;
		boolean isP2;
		
		int pos;
		int year;
		int month;
		int day;
		int hours;
		int minutes;
		int seconds;
		int glucose = 0;
		int insulin;
		boolean isControl;
		boolean isLow;
		boolean isHigh;
		
		int add;
		// add is set to the current record's length at the end of each pass. Every record must lie
		// wholly within buffer, otherwise an index past its end throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < buffer.length; i += add) {
			// Flag bits select the optional fields: bit 0 is a time offset, bit 1 a glucose value,
			// bit 2 the units, bit 3 the 16-bit field read as insulin, and bit 4 a trailing
			// context block.
			hasTimeOffset = (buffer[i] & 0x01) == 0x01;
			hasGlucose = (buffer[i] & 0x02) == 0x02;
			hasMmolConc = (buffer[i] & 0x04) == 0x04; //0 means kg/l, 1 means mol/l
			hasInsulin = (buffer[i] & 0x08) == 0x08;
			hasContext = (buffer[i] & 0x10) == 0x10;
			pos = 1;

			// Multi-byte fields are little-endian; the sequence number is only logged.
			int sequenceNr = ((buffer[i + pos + 1] & 0xff) << 8) 
					| (buffer[i + pos] & 0xff);
			System.out.println("sequenceNr: " + sequenceNr);
			pos += 2;
			
			// The base time is year (2 bytes), month, day, hour, minute and a skipped seconds
			// byte, so the next field starts at pos 10.
			year = ((buffer[i + pos + 1] & 0xff) << 8) 
					| (buffer[i + pos] & 0xff);
			pos += 2;
			month = buffer[i + pos] & 0xff;
			pos++;
			day = buffer[i + pos] & 0xff;
			pos++;
			hours = buffer[i + pos] & 0xff;
			pos++;
			minutes = buffer[i + pos] & 0xff;
			pos++;
			seconds = 0; //ignore seconds
			pos++;
			Calendar c = AppHelpers.calendarAt(
					AppHelpers.makeDate(year, month, day),
					hours, minutes, seconds);
			// The offset is a signed 16-bit count of minutes. Date and time are re-read from the
			// calendar afterwards, so the offset can move a reading to another day: 23:50 plus 15
			// gives the next date and 0005.
			if (hasTimeOffset) {
				int offset = (short) (((buffer[i + pos + 1] & 0xff) << 8) 
						| (buffer[i + pos] & 0xff));
				pos += 2;
				c.add(Calendar.MINUTE, offset);
			}
			day = AppHelpers.dateOf(c);
			hours = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
			
			isControl = false;
			isLow = false;
			isHigh = false;
			// Glucose is a 2-byte SFLOAT followed by a byte whose low nibble 0xa marks a
			// control-solution test.
			if (hasGlucose) {
				//read sfloat
				float sfloat = UnitFormatter.decodeSfloat(buffer[i + pos + 1], buffer[i + pos]);
				isControl = (((buffer[i + pos + 2] & 0xff) & 0xf) == 0xa);
				pos += 3;
				// For mol/l, times 1000 gives mmol/l and times 18.0182 gives mg/dl, rounded by
				// adding 0.5, so 0.0055 becomes 99. For kg/l, times 100000 gives mg/dl directly,
				// so 0.00099 becomes 99.
				if (hasMmolConc) { //sfloat represents mol/l
					glucose = (int) (sfloat * 1000 * 18.0182f + 0.5f); //round
				} else { //sfloat represents kg/l
					glucose = Math.round(sfloat * 100000);
				}
				// The limits apply to the converted mg/dl value.
				isHigh = glucose > 630;
				isLow = glucose < 20;
			}
			insulin = 0;
			if (hasInsulin) {
				insulin = ((buffer[i + pos + 1] & 0xff) << 8)
						| (buffer[i + pos] & 0xff);
				pos += 2;
			}
			isP1 = false;
			isP2 = false;
			// The context block reuses several flag variables with new meanings, read from its own
			// flag byte. Only bits 7, 0, 1, 2, 3, 4 and 6 change the length, each skipping its
			// fields in that order.
			if (hasContext) { //flags
				hasTimeOffset = (buffer[i + pos] & 0x01) == 0x01; //0
				isP2 = (buffer[i + pos] & 0x02) == 0x02; //1
				hasMmolConc = (buffer[i + pos] & 0x04) == 0x04; //2
				hasInsulin = (buffer[i + pos] & 0x08) == 0x08; //3
				boolean hasMedication = (buffer[i + pos] & 0x10) == 0x10; //4
				boolean hasMedicationValue = (buffer[i + pos] & 0x20) == 0x20; //5
				boolean hasInsulin2 = (buffer[i + pos] & 0x40) == 0x40; //6
				boolean hasInsulin3 = (buffer[i + pos] & 0x80) == 0x80; //7
				pos += 3; //flag byte and sequence number
				if (hasInsulin3) {
					pos++; //1 byte
				}
				if (hasTimeOffset) {
					pos += 3; //3 bytes
				}
				// Bit 1 means a meal byte follows: 1 sets P1, 2 sets P2, and any other value sets
				// neither.
				if (isP2) {
					//read uint8
					isP2 = buffer[i + pos] == 0x2;
					isP1 = buffer[i + pos] == 0x1;
					pos++; //1 byte
				}
				if (hasMmolConc) {
					pos++; //1 byte
				}
				if (hasInsulin) {
					pos += 3; //3 bytes
				}
				if (hasMedication) {
					pos += 3; //1 byte and 1 sfloat; bit 5 only selects the units
				}
				if (hasInsulin2) {
					pos += 2; //1 word
				}
			}
			// add now holds this record's full length, which steps the loop to the next record.
			add = pos;
			
			// Records without glucose, or with a nonzero insulin field, add nothing; they are
			// parsed only to find their length.
			if (hasGlucose && insulin == 0) {
				Measurement mm;
				LightReading r;
				if (!isControl) {
					r = new LightReading();
					// Readings below 20 are stored as 20, and a LO marker is added below.
					r.setValue(isLow ? "20" : String.valueOf(glucose));
					r.setFrequency((byte) 1);
					r.setType(1);
					BleUtils.addReading(r, day, hours, "378", data);
				} else {
					r = BleUtils.createReading("MC", (byte) 1, 2);
					mm = new Measurement(r, day, hours, "378");
					data.add(mm);
					r = new LightReading();
					String valueString = String.valueOf(glucose);
					valueString = UnitFormatter.convertSingleValue(valueString, ctxt);
					r.setValue(AppHelpers.timeText(hours, ctxt) + ": " + Localizer.getInstance(ctxt).getText(ctxt, "1816").replaceAll("%1", valueString));
					r.setFrequency((byte) 0);
					r.setType(7);
					BleUtils.addReading(r, day, hours, "378", data);
				}
				
				if (isHigh) {
					r = BleUtils.createReading("HI", (byte) 1, 2);
					mm = new Measurement(r, day, hours, "378");
					data.add(mm);
				} else if (isLow) {
					r = BleUtils.createReading("LO", (byte) 1, 2);
					mm = new Measurement(r, day, hours, "378");
					data.add(mm);
				}
				
				if (isP1) {
					r = BleUtils.createReading("P1", (byte) 1, 2);
					mm = new Measurement(r, day, hours, "378");
					data.add(mm);
				} else if (isP2) {
					r = BleUtils.createReading("P2", (byte) 1, 2);
					mm = new Measurement(r, day, hours, "378");
					data.add(mm);
				}
				
				AppStorage.getInstance();
			}
		}
		return data;
	}

	public ContourNextOneDevice() {
		super(23);
		this.connector = new BleDeviceHandler(this);
		this.handler = new AccuChekGlucoseReader();
		this.parser = new BleConnection();
	}

	@Override
	public String getName() {
		return "Contour Next One";
	}

	@Override
	public Bitmap getIcon(Context ctxt) {
		return BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.contour_next_one);
	}

	@Override
	public String getLabel() {
		return "Contour*";
	}

	@Override
	public int getCode() {
		return 36;
	}

	@Override
	public boolean isSpecialDevice() {
		return true;
	}

	@Override
	public CountingTracker build(Vector dataRecords,
			SyncRequest request, Context ctxt) {
		return BleUtils.buildResult(dataRecords, request, ctxt);
	}

	@Override
	public byte[] transfer(InputStream in, OutputStream out,
			SyncRequest request) {
		// Returns an empty array rather than reading the streams.
		return new byte[0];
	}

	@Override
	public BleConnection getConnection() {
		return this.parser;
	}

	@Override
	public ConnectionCallback getConnectionCallback() {
		return this.handler;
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
		// Only the activity changes between calls; the connector object itself is shared.
		this.connector.setActivity(activity);
		return this.connector;
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		return this.handler;
	}
	

}
