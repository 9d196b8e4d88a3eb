/*
 * Presents a Bluetooth LE glucose meter to the device framework and decodes its downloaded bytes
 * into readings and labelled measurements. The framework gets one lazily created connection, one
 * pairing handler and a single GlucoseRecordReader that serves as both connection and device
 * callback, so the download state lives in one object. parse splits its input at
 * GlucoseRecordReader.getRecordBufferSize(), so it must run after that reader's deliverRecords has
 * set the size for the same buffer.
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

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class AccuChekGuideMeter extends BleDevice {

	public AccuChekGuideMeter() {
		super(32);
	}

	@Override
	public String getName() {
		return "Accu-Chek Guide";
	}

	@Override
	public Bitmap getIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.accuchek_guide);
	}

	@Override
	public String getLabel() {
		return "meter";
	}

	@Override
	public int getCode() {
		return 36;
	}

	@Override
	public CountingTracker build(Vector data, SyncRequest syncRequest,
			Context context) {
		CountingTracker tracker = com.fennenex.lib.BleUtils.buildResult(data, syncRequest,
				context);
		return tracker;
	}

	/**
	 * Returns null; for this device the bytes are gathered by GlucoseRecordReader through GATT
	 * callbacks.
	 */
	@Override
	public byte[] transfer(InputStream is, OutputStream os,
			SyncRequest syncRequest) {
		return null;
	}

	private BleConnection session;

	@Override
	public BleConnection getConnection() {
		if (session == null) {
			session = new BleConnection();
		}
		return session;
	}

	/**
	 * getConnectionCallback and getDeviceCallback return this one instance. The reader keeps the
	 * transfer state in its fields, so it must receive both kinds of callback.
	 */
	private GlucoseRecordReader connectionHandler;

	@Override
	public ConnectionCallback getConnectionCallback() {
		if (connectionHandler == null) {
			connectionHandler = new GlucoseRecordReader();
		}
		return connectionHandler;
	}

	@Override
	public ConnectionListener getConnectionListener() {
		return null;
	}

	@Override
	public ServiceCallback getServiceCallback() {
		return null;
	}

	private BleDeviceHandler pairingHandler;

	/**
	 * Reuses one handler but points it at the latest calling activity on every call.
	 */
	@Override
	public BleConnectionListener getConnector(Activity callingActivity) {
		if (pairingHandler == null) {
			pairingHandler = new BleDeviceHandler(this);
		}
		pairingHandler.setActivity(callingActivity);
		return pairingHandler;
	}

	/**
	 * Pairs each 10-byte record with the next 3-byte context entry only when their sequence
	 * numbers match; a record without a match keeps food 0.
	 */
	@Override
	public Vector parse(byte[] data, SyncRequest syncRequest, Context context) {
		Vector result = new Vector();
		// The split point is the static size left by the last deliverRecords, which is the number
		// of record bytes actually received.
		int recordBufferSize = GlucoseRecordReader.getRecordBufferSize();
		byte[] recordBytes = new byte[recordBufferSize];
		System.arraycopy(data, 0, recordBytes, 0, recordBufferSize);
		byte[] contextBytes = new byte[data.length - recordBufferSize];
		System.arraycopy(data, recordBufferSize, contextBytes, 0, data.length
				- recordBufferSize);

		int pos = 0;
		boolean done = false;
		LightReading bw = null;
		int index = 0;
		int flag = 0;
		while (!done) {
			// Pre-increment puts pos at record start + 1, so sequence is bytes 0-1 little-endian,
			// year 2-3, month 4, day 5, hour 6, minute 7.
			int sequence = ((recordBytes[++pos] & 0xFF) << 8)
					| (recordBytes[pos - 1] & 0xFF);
			int year = ((recordBytes[pos + 2] & 0xFF) << 8)
					| (recordBytes[pos + 1] & 0xFF);
			int month = recordBytes[pos + 3] & 0xFF;
			int day = recordBytes[pos + 4] & 0xFF;
			int hours = recordBytes[pos + 5] & 0xFF;
			int minutes = recordBytes[pos + 6] & 0xFF;

			int date = AppHelpers.makeDate(year, month, day);
			int time = hours * 100 + minutes;
			// pos now sits on record byte 7, so the value is bytes 8-9 and pos += 3 reaches the
			// next record, e.g. 0 → 1 → 7 → 10.
			pos = pos + 6;

			// Reads from data, whose first bytes are the record part, so the offsets agree; the
			// decoded value is scaled by 100000 and rounded, e.g. 0.0012 gives 120.
			int glucoseValue = Math.round(UnitFormatter.decodeSfloat(
					data[pos + 2], data[pos + 1]) * 100000);
			pos = pos + 3;

			if (contextBytes.length != index) {
				flag = ((contextBytes[index + 1] & 0xFF) << 8)
						| (contextBytes[index] & 0xFF);
			}

			boolean controlSolution = false;
			int food = 0;
			// A matching entry is the sequence number plus one byte read as food; value 4 marks
			// control solution, which suppresses the normal reading and resets food to 0.
			if (flag == sequence) {
				index = index + 2;
				food = contextBytes[index] & 0xFF;
				if (food == 4) {
					controlSolution = true;
					food = 0;
				}
				index++;

				AppStorage.getInstance().log(day + "." + month + "." + year + " " + hours + ":" + minutes);
				AppStorage.getInstance().log("Index: " + flag + " | food: "
						+ food);
			}

			if (!controlSolution) {
				bw = new LightReading();
				bw.setValue(String.valueOf(glucoseValue));
				bw.setFrequency((byte) 1);
				bw.setType(1);

				com.fennenex.lib.BleUtils.addReading(bw, date, time, "380",
						result);
				Measurement m = null;
				switch (food) {
				case 1:
					// Above 630 or below 20 the label gets a HI or LO variant; food 0 is labelled
					// only in those cases, and other food values get no label.
					if (glucoseValue > 630) {
						m = new Measurement(createLabeledItem(bw, "HI | P1"), date, time,
								"380");
					} else if (glucoseValue < 20) {
						m = new Measurement(createLabeledItem(bw, "LO | P1"), date, time,
								"380");
					} else {
						m = new Measurement(createLabeledItem(bw, "P1"), date, time,
								"380");
					}
					break;
				case 2:
					if (glucoseValue > 630) {
						m = new Measurement(createLabeledItem(bw, "HI | P2"), date, time,
								"380");
					} else if (glucoseValue < 20) {
						m = new Measurement(createLabeledItem(bw, "LO | P2"), date, time,
								"380");
					} else {
						m = new Measurement(createLabeledItem(bw, "P2"), date, time,
								"380");
					}
					break;
				case 0:
					if (glucoseValue > 630) {
						m = new Measurement(createLabeledItem(bw, "HI"), date, time,
								"380");
					} else if (glucoseValue < 20) {
						m = new Measurement(createLabeledItem(bw, "LO"), date, time,
								"380");
					}
					break;
				}
				if (m != null) {
					result.add(m);
				}
			} else {
				// Control solution adds an MC label, then a type-7 text reading made of the time
				// and text 1816 with %1 replaced by the converted value.
				Measurement m = new Measurement(createLabeledItem(bw, "MC"), date, time,
						"380");
				result.add(m);
				bw = new LightReading();
				String value = AppHelpers.timeText(time, context);
				Localizer loc = Localizer.getInstance(context);
				String glucoseValueText = UnitFormatter.convertSingleValue(
						String.valueOf(glucoseValue), context);
				String valueText = loc.getText(context, "1816").replaceAll("%1",
						glucoseValueText);
				value += ": " + valueText;
				bw.setValue(value);
				bw.setFrequency((byte) 0);
				bw.setType(7);
				com.fennenex.lib.BleUtils.addReading(bw, date, time, "380", result);
			}
			// With N records pos ends exactly at 10N, the length of the record part.
			if (pos >= recordBufferSize) {
				done = true;
			}
		}
		int counter = 1;
		String hex;
		for (Object obj : result) {
			Measurement m = (Measurement) obj;
			hex = m.toString();
			AppStorage.getInstance().log("Guide >> " + hex + " | " + counter);
			counter++;
		}
		return result;
	}
	
	public LightReading createLabeledItem(LightReading name, String hint) {
		return com.fennenex.lib.BleUtils.createReading(hint, (byte) 1, 2);
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		if (connectionHandler == null) {
			connectionHandler = new GlucoseRecordReader();
		}
		return connectionHandler;
	}

	@Override
	public boolean isSpecialDevice() {
		return true;
	}
}
