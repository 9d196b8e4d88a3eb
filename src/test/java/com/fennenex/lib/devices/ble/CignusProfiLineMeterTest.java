package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.device.DeviceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cignus Profi Line (vendor protocol via BleCallbackHandler and RecordDownloader) against the vendor stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class CignusProfiLineMeterTest {
	@Test
	public void readingsNewerThanLastReadLandInDiary() {
		Context ctx = GattStandIn.setUpHost();
		// With unit setting 0, the meter's value 142 is expected in the diary unchanged.
		ProfileSettings.getInstance(ctx).setBloodGlucoseUnit(0);
		VendorGlucoseMeterTest.Meter meter = new VendorGlucoseMeterTest.Meter();
		meter.records.add(new int[] { 2024, 11, 20, 18, 5, 142 });
		meter.records.add(new int[] { 2024, 11, 2, 6, 40, 87 });
		GattStandIn stand = new GattStandIn("00:11:22:33:44:07", "TAIDOC TD4279", meter);
		stand.add(VendorGlucoseMeterTest.SERVICE, VendorGlucoseMeterTest.CHAR,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		AppSettings2 settings = AppSettings2.getInstance(ctx);
		settings.addBtAddress(7, VendorGlucoseMeterTest.SERIAL, stand.address);
		settings.setLastReadTimestamp(VendorGlucoseMeterTest.SERIAL, AppHelpers.epochSeconds(20241110, 0));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] refreshed = { false };
		((BleDevice) DeviceRegistry.findDevice(7)).getConnector(activity)
				.connect(activity, stand.device, () -> refreshed[0] = true, false, false);

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		assertEquals("142", GattStandIn.diary(ctx, 20241120, 1805, 1).getValue());
		assertNull(GattStandIn.diary(ctx, 20241102, 640, 1));
		assertEquals(AppHelpers.epochSeconds(20241120, 1805), settings.getLastReadTimestamp(VendorGlucoseMeterTest.SERIAL));
	}
}
