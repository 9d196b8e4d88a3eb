/*
 * Describes a blood-pressure style device whose parse reads 19-byte records. Each record becomes a
 * "systolic/diastolic/pulse" LightReading with code "352". The record type in byte 16 is kept or
 * dropped according to bit flags from the profile's low threshold. Configuration stores that same
 * mask as a decimal string in deviceSettings. The getters create their helpers lazily, and the
 * connector is a BeurerBPDeviceHandler.
 */
package com.fennenex.lib.devices.ble;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.AppHelpers;

import com.fennenex.app.R;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.bluetooth.SyncRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import com.fennenex.lib.BleUtils;

public class Bc57Device extends BleDevice {

	private com.fennenex.lib.devices.ble.beurer.BeurerBPDeviceHandler connector;
	private DefaultDataHandler dataHandler;
	private BleConnection settings;

	public Bc57Device() {
		super(12);
	}

	@Override
	public String getName() {
		return "BC57";
	}

	@Override
	public Bitmap getIcon(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.bc_57);
	}

	@Override
	public String getLabel() {
		return "BC57";
	}

	@Override
	public int getCode() {
		return 36;
	}

	/**
	 * Records start every 19 bytes, but a record is read once 17 bytes are present, so the last
	 * one may be short. For a length of 36, it reads at 0 and 19 (35 < 36), then stops at 38.
	 */
	@Override
	public Vector parse(byte[] bvalue, SyncRequest userProfile, Context context) {
		Vector readings = new Vector();

		for (int i = 0; i + 16 < bvalue.length; ) {

			int type = bvalue[16+i] & 0xFF;
			// Bit 0 of the mask keeps type 1 and bit 1 keeps type 2. A mask of 3 keeps both types,
			// 1 keeps type 1 only, and 0 keeps nothing. The mask comes from the userProfile
			// argument, not from deviceSettings.
			if (type == 1 && (userProfile.getLowThreshold()&1) == 1
					|| type == 2 && (userProfile.getLowThreshold()&2)== 2) {
				// All 16-bit fields are little-endian, low byte first. For example, bytes 0x78 and
				// 0x00 give 120.
				int systolic = (bvalue[1+i] & 0xFF) | ((bvalue[2+i] & 0xFF) << 8);

				int diastolic = (bvalue[3+i] & 0xFF) | ((bvalue[4+i] & 0xFF) << 8);

				int year = (bvalue[7+i] & 0xFF) | ((bvalue[8+i] & 0xFF) << 8);
				int month = bvalue[9+i] & 0xFF;
				int day = bvalue[10+i] & 0xFF;
				int hours = bvalue[11+i] & 0xFF;
				int minutes = bvalue[12+i] & 0xFF;

				// The time is packed as HHMM, so 8:30 becomes 830.
				int time = ((hours) * 100) + minutes;
				int date = AppHelpers.makeDate(year, month, day);

				int pulse = (bvalue[14+i] & 0xFF) | ((bvalue[15+i] & 0xFF) << 8);

				LightReading lightReading = new LightReading();
				// The value string joins the three numbers, for example "120/80/65".
				lightReading.setValue(systolic + "/" + diastolic + "/" + pulse);
				lightReading.setFrequency((byte) 1);
				lightReading.setType(6);

				BleUtils.addReading(lightReading, date, time, "352", readings);
			}

			// Advances a full record even when the type filter skipped it.
			i += 19;
		}

		return readings;
	}

	@Override
	public CountingTracker build(Vector readings, SyncRequest userProfile, Context context) {
		return BleUtils.buildSummary(readings, userProfile, context);
	}

	@Override
	public byte[] transfer(InputStream inputStream, OutputStream outputStream, SyncRequest userProfile) {
		return null;
	}

	@Override
	public BleConnection getConnection() {
		if(settings == null){
			settings = new BleConnection();
		}
		return settings;
	}

	@Override
	public ConnectionCallback getConnectionCallback() {
		if(dataHandler == null){
			dataHandler = new DefaultDataHandler();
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
			connector = new com.fennenex.lib.devices.ble.beurer.BeurerBPDeviceHandler(this);
		}
		connector.setActivity(activity);
		return connector;
	}

	@Override
	public DeviceCallback getDeviceCallback() {
		// Returns null, unlike getConnectionCallback.
		return null;
	}

	@Override
	public String getConfiguration(){
		return String.valueOf(deviceSettings.getLowThreshold());
	}

	@Override
	public void setConfiguration(String id){
		// Expects a decimal integer string such as "3". Integer.parseInt throws
		// NumberFormatException on anything else.
		deviceSettings.setLowThreshold(Integer.parseInt(id));
	}
}
