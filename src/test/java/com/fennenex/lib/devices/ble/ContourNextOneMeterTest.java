package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.device.DeviceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contour Next One (AccuChekGlucoseReader, 0x1808 with context 0x2A34) against a stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class ContourNextOneMeterTest {
	static final int RW = GlucoseProfileMeterTest.RW;

	@Test
	public void recordsWithNegativeOffsetAndMealContextLandInDiary() {
		Context ctx = GattStandIn.setUpHost();
		// seq 1: 08:30 with offset -90 min, 0.0012 kg/l, context follows (flags 0x13); seq 2: 0.00098 kg/l
		final byte[] first = { 0x13, 1, 0, (byte) 0xE8, 0x07, 3, 5, 8, 30, 0, (byte) 0xA6, (byte) 0xFF,
				0x78, (byte) 0xB0, 0x11 };
		final byte[] meal = { 0x02, 1, 0, 0x02 }; // context of seq 1: postprandial
		final byte[] second = { 0x02, 2, 0, (byte) 0xE8, 0x07, 3, 6, 7, 10, 0, 0x62, (byte) 0xB0, 0x11 };
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[3];
		GattStandIn stand = new GattStandIn("00:11:22:33:44:23", "Contour", (d, c, w) -> {
			if (c != ch[1]) return;
			if (w[0] == 0x04) {
				d.send(ch[1], new byte[] { 0x05, 0x00, 2, 0 });
				return;
			} else if (w[1] == 0x06) {
				d.send(ch[0], second);
			} else if (w[1] == 0x04 && w[3] <= 1 && w[5] >= 2) {
				d.send(ch[0], first);
				d.send(ch[2], meal);
				d.send(ch[0], second);
			}
			d.send(ch[1], new byte[] { 0x06, 0x00, 0x01, 0x01 });
		});
		stand.add(GattStandIn.uuid16(0x180A), GattStandIn.uuid16(0x2A25), RW).setValue("CN7788".getBytes());
		ch[0] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A18), RW);
		ch[1] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A52), RW);
		ch[2] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A34), RW);
		AppSettings2.getInstance(ctx).addBtAddress(23, "CN7788", stand.address);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] refreshed = { false };
		((BleDevice) DeviceRegistry.findDevice(23)).getConnector(activity)
				.connect(activity, stand.device, () -> refreshed[0] = true, false, false);

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		assertEquals("120", GattStandIn.diary(ctx, 20240305, 700, 1).getValue());
		assertEquals("P2", GattStandIn.diary(ctx, 20240305, 700, 2).getValue());
		assertEquals("98", GattStandIn.diary(ctx, 20240306, 710, 1).getValue());
	}

	@Test
	public void contextWithMedicationInKilogramsKeepsNextRecordAligned() {
		Context ctx = GattStandIn.setUpHost();
		final byte[] first = { 0x13, 1, 0, (byte) 0xE8, 0x07, 3, 5, 8, 30, 0, (byte) 0xA6, (byte) 0xFF,
				0x78, (byte) 0xB0, 0x11 };
		// context of seq 1: meal postprandial + medication (id 1, SFLOAT 50), units flag (bit 5) clear
		final byte[] meal = { 0x12, 1, 0, 0x02, 0x01, 0x32, 0x00 };
		final byte[] second = { 0x02, 2, 0, (byte) 0xE8, 0x07, 3, 6, 7, 10, 0, 0x62, (byte) 0xB0, 0x11 };
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[3];
		GattStandIn stand = new GattStandIn("00:11:22:33:44:24", "Contour", (d, c, w) -> {
			if (c != ch[1]) return;
			if (w[0] == 0x04) {
				d.send(ch[1], new byte[] { 0x05, 0x00, 2, 0 });
				return;
			} else if (w[1] == 0x06) {
				d.send(ch[0], second);
			} else if (w[1] == 0x04 && w[3] <= 1 && w[5] >= 2) {
				d.send(ch[0], first);
				d.send(ch[2], meal);
				d.send(ch[0], second);
			}
			d.send(ch[1], new byte[] { 0x06, 0x00, 0x01, 0x01 });
		});
		stand.add(GattStandIn.uuid16(0x180A), GattStandIn.uuid16(0x2A25), RW).setValue("CN7789".getBytes());
		ch[0] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A18), RW);
		ch[1] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A52), RW);
		ch[2] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A34), RW);
		AppSettings2.getInstance(ctx).addBtAddress(23, "CN7789", stand.address);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] refreshed = { false };
		((BleDevice) DeviceRegistry.findDevice(23)).getConnector(activity)
				.connect(activity, stand.device, () -> refreshed[0] = true, false, false);

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		assertEquals("120", GattStandIn.diary(ctx, 20240305, 700, 1).getValue());
		assertEquals("98", GattStandIn.diary(ctx, 20240306, 710, 1).getValue());
	}

}
