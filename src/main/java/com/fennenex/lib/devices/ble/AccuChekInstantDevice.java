/*
 * Describes a meter for the BLE device framework. parse walks a byte buffer in 14-byte records and
 * turns each into a LightReading with code "475"; a value above 630 or below 20 also adds a HI or
 * LO Measurement. build hands the collected vector to BleUtils. The getters create their helpers
 * lazily and keep them per device object, and one AccuChekDataHandler serves as both the
 * connection and the device callback.
 */
package com.fennenex.lib.devices.ble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.AppHelpers;

import com.fennenex.app.R;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.devices.ble.beurer.BleDeviceHandler;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.bluetooth.SyncRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import com.fennenex.lib.BleUtils;

public class AccuChekInstantDevice extends BleDevice {

	private BleDeviceHandler connector;
	private AccuChekDataHandler dataHandler;
	private BleConnection settings;

	public AccuChekInstantDevice() {
		super(30);
	}

	@Override
	public String getName() {
		return "Accu-Chek Instant";
	}

	@Override
	public Bitmap getIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.accuchek_instant);
	}

	@Override
	public String getLabel() {
		return "meter";
	}

	@Override
	public int getCode() {
		return 36;
	}

	/**
	 * Needs bvalue to be non-null. Each record is 14 bytes, and the loop runs only while a whole
	 * record remains, so trailing bytes are ignored. For a length of 30 it reads records at 0 and
	 * 14 and stops at 28, because 41 is not below 30.
	 */
	@Override
	public Vector parse(byte[] bvalue, SyncRequest userProfile, Context context) {
		Vector results = new Vector();
		int i = 0;
		int byte1 = 0;
		int byte2 = 0;
		int offset = 0;
		boolean followup = false;
		while (i + 13 < bvalue.length) {
			// Bit 0 of a record's first byte says whether bytes 10-11 hold a time offset that must
			// be applied.
			followup = (bvalue[i] & 0b00000001) == 1;
			byte1 = bvalue[i + 2];
			byte2 = bvalue[i + 1];
			// The year is little-endian in bytes 3-4. For example, 0x34 then 0x12 gives 0x1234.
			int year = ((bvalue[i + 4] & 0xFF) << 8) | (bvalue[i + 3] & 0xFF);
			// Month through second are read without masking. They are correct only while each byte
			// is below 128.
			int month = bvalue[i + 5];
			int day = bvalue[i + 6];
			int hour = bvalue[i + 7];
			int minute = bvalue[i + 8];
			int second = bvalue[i + 9];
			int t = AppHelpers.makeDate(year, month, day);
			// The second field is used only in the log line below. It is not passed here, so a
			// stored time keeps whole minutes only.
			Calendar newCal = AppHelpers.calendarAt(t, hour, minute, 0);
			if (followup) {
				// signed 12-bit time offset in minutes
				offset = ((bvalue[i + 11] & 0xFF) << 8) | (bvalue[i + 10] & 0xFF);
				if (offset > 2047) {
					// Only the low 12 bits count. For example, 0x0FFE is 4094, which is above
					// 2047; the inverted masked value is 1, plus 1 gives 2, so the offset becomes
					// -2 minutes.
					offset = -((~(offset & 0b111111111111) & 0b111111111111) + 1);
				}
				newCal.add(Calendar.MINUTE, offset);
			}

			int date = AppHelpers.dateOf(newCal);

			// The time is packed as HHMM, so 14:05 becomes 1405.
			int time = (newCal.get(Calendar.HOUR_OF_DAY)) * 100 + newCal.get(Calendar.MINUTE);

			// Passes byte 13 before byte 12, scales the decoded value by 100000 and rounds it. The
			// resulting integer is what gets stored and compared with the 630 and 20 limits.
			int glucoseUnit = Math.round(UnitFormatter.decodeSfloat(bvalue[i + 13], bvalue[i + 12]) * 100000f);
			i += 14;

			Log.d("ACCUCHEK_LOG", day + "." + month+"."+year+" "+hour+":"+minute+":"+second+" | Glucose: "+glucoseUnit);

			LightReading lightReading = new LightReading();
			lightReading.setValue(String.valueOf(glucoseUnit));
			lightReading.setFrequency((byte) 1);
			lightReading.setType(1);
			// Every record adds a reading, whatever its value.
			BleUtils.addReading(lightReading, date, time, "475", results);

			Measurement measurement;
			// Values from 20 to 630 inclusive add no flag. A value of 700 adds the reading and
			// then a HI measurement with the same date and time.
			if (glucoseUnit > 630) {
				measurement = new Measurement(BleUtils.buildLabel("HI", (byte) 1, 2), date, time, "475");
				results.add(measurement);
			} else if (glucoseUnit < 20) {
				measurement = new Measurement(BleUtils.buildLabel("LO", (byte) 1, 2), date, time, "475");
				results.add(measurement);
			}

		}

		int counter = 1;
		// Only logs. The cast requires every element of results to be a Measurement.
		for (Iterator it = results.iterator(); it.hasNext(); ) {
			Measurement element = (Measurement) it.next();
			Log.d("ACCUCHEK_LOG", "Instant >> " + element.toString() + " | " + counter);
			counter++;
		}
		return results;
	}

	@Override
	public CountingTracker build(Vector readings, SyncRequest userProfile, Context context) {
		return BleUtils.buildSummary(readings, userProfile, context);
	}

	@Override
	public byte[] transfer(InputStream inputStream, OutputStream outputStream, SyncRequest userProfile) {
		// Returns null; this device has no stream-based transfer.
		return null;
	}

	@Override
	public BleConnection getConnection() {
		// Creates the settings on first use and keeps the same instance afterwards. This is not
		// synchronized.
		if(settings == null){
			settings = new BleConnection();
		}
		return settings;
	}

	@Override
	public ConnectionCallback getConnectionCallback() {
		if(dataHandler == null){
			dataHandler = new AccuChekDataHandler();
		}
		return dataHandler;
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
		if(connector == null){
			// The connector is created once, but each call binds it to the activity passed in most
			// recently.
			connector = new BleDeviceHandler(this);
		}
		connector.setActivity(activity);
		return connector;
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		// Shares the same handler instance with getConnectionCallback().
		if(dataHandler == null){
			dataHandler = new AccuChekDataHandler();
		}
		return dataHandler;
	}

	@Override
	public boolean isSpecialDevice() {
		return true;
	}
}
