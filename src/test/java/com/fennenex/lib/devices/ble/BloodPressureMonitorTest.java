package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.fennenex.app.R;
import com.fennenex.lib.device.DeviceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Beurer BM85 (Blood Pressure 0x1810) with the user-memory dialog against a stand-in monitor. */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureMonitorTest {

	/** 19-byte record: systolic, diastolic, MAP, time, pulse, user id (byte 16). */
	static byte[] record(int sys, int dia, int d, int h, int mi, int pulse, int user) {
		// Byte layout: systolic, diastolic and MAP 90 as little-endian values, year 0x07E8 = 2024,
		// March, day, hour, minute, seconds 0, pulse, then the user index in byte 16.
		return new byte[] { 0x1E, (byte) sys, 0, (byte) dia, 0, 90, 0, (byte) 0xE8, 0x07, 3, (byte) d, (byte) h,
				(byte) mi, 0, (byte) pulse, 0, (byte) user, 0, 0 };
	}

	@Test
	public void recordsOfTheChosenUserLandInDiary() {
		Context ctx = GattStandIn.setUpHost();
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[1];
		GattStandIn stand = new GattStandIn("00:11:22:33:44:77", "BM85", (d, c, w) -> {
			// A null characteristic marks a descriptor write, since Relay passes null only from
			// onDescriptorWrite.
			if (c != null) return;
			// indications enabled: the monitor sends its memory and ends the link
			d.send(ch[0], record(120, 80, 5, 7, 45, 70, 0));
			d.send(ch[0], record(135, 85, 5, 19, 20, 72, 1));
			d.drop();
		});
		ch[0] = stand.add(GattStandIn.uuid16(0x1810), GattStandIn.uuid16(0x2A35),
				BluetoothGattCharacteristic.PROPERTY_INDICATE);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] refreshed = { false };
		BleDevice bm85 = (BleDevice) DeviceRegistry.findDevice(10);
		DialogInterface.OnClickListener handler = (DialogInterface.OnClickListener) bm85.getConnector(activity);
		bm85.getConnector(activity).connect(activity, stand.device, () -> refreshed[0] = true, false, false);
		// new device: the confirmation's positive button opens the user-memory dialog
		assertTrue(GattStandIn.until(() -> stand.gatt != null && !stand.gatt.getServices().isEmpty()));
		handler.onClick(null, DialogInterface.BUTTON_POSITIVE);
		Dialog memory = ShadowDialog.getLatestDialog();
		((CheckBox) memory.findViewById(R.id.checkUserTwo)).setChecked(true);
		memory.findViewById(R.id.btnOk).performClick();

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		assertEquals("135/85/72", GattStandIn.diary(ctx, 20240305, 1920, 6).getValue());
		assertNull(GattStandIn.diary(ctx, 20240305, 745, 6));
	}
}
