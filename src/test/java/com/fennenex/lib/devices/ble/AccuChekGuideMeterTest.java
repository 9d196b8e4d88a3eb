package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** Accu-Chek Guide (GlucoseRecordReader: measurement + context, RACP paging) against a stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class AccuChekGuideMeterTest {
	static final int RW = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE
			| BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;

	/** Glucose measurement with time offset (0) and concentration in kg/l (SFLOAT), type/location byte. */
	static byte[] record(int seq, int d, int h, int mi, int sfloat) {
		// Byte layout: flags 0x03 (time offset and concentration present), low sequence byte, year
		// 0x07E8 = 2024 little-endian, April, day, hour, minute, seconds 0, offset 0, SFLOAT
		// little-endian, then type/location. For 0xB078 the mantissa 0x078 = 120 with exponent -5
		// gives 0.00120 kg/l, shown as 120 mg/dL.
		return new byte[] { 0x03, (byte) seq, 0, (byte) 0xE8, 0x07, 4, (byte) d, (byte) h, (byte) mi, 0, 0, 0,
				(byte) sfloat, (byte) (sfloat >> 8), 0x11 };
	}

	@Test
	public void recordsWithMealContextLandInDiaryAndControlSolutionIsNoReading() {
		Context ctx = GattStandIn.setUpHost();
		final byte[][] records = { record(1, 2, 7, 5, 0xB078), record(2, 3, 12, 40, 0xB064) };  // 120, 100 mg/dL
		final byte[][] contexts = { { 0x02, 1, 0, 2 }, { 0x02, 2, 0, 4 } };  // meal: postprandial, control solution
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[3];
		GattStandIn stand = new GattStandIn("00:11:22:33:44:88", "meter", (d, c, w) -> {
			if (c != ch[1]) return;
			byte[] ok = { 0x06, 0x00, 0x01, 0x01 };
			if (w[0] == 0x04) {
				d.send(ch[1], new byte[] { 0x05, 0x00, (byte) records.length, 0 });
			} else if (w[0] == 0x01 && w[1] == 0x06) {
				d.send(ch[0], records[records.length - 1]);
				d.send(ch[1], ok);
			} else if (w[0] == 0x01 && w[1] == 0x04) {
				for (int i = 0; i < records.length; i++) {
					// Only the low bytes of the range's minimum and maximum sequence (w[3] and
					// w[5]) are compared, which is enough for sequences 1 and 2.
					if (records[i][1] >= w[3] && records[i][1] <= w[5]) {
						d.send(ch[0], records[i]);
						d.send(ch[2], contexts[i]);
					}
				}
				d.send(ch[1], ok);
			}
		});
		syncWith(ctx, stand, ch, "GD4711", 32);
		assertEquals("120", GattStandIn.diary(ctx, 20240402, 705, 1).getValue());
		assertEquals("P2", GattStandIn.diary(ctx, 20240402, 705, 2).getValue());
		// The second record's reading is expected to stay out of the type 1 entry, while its
		// context still lands under type 2.
		assertNull(GattStandIn.diary(ctx, 20240403, 1240, 1));
		assertEquals("MC", GattStandIn.diary(ctx, 20240403, 1240, 2).getValue());
	}

	@Test
	public void recordWithoutTimeOffsetKeepsItsConcentration() {
		Context ctx = GattStandIn.setUpHost();
		// flags 0x02: concentration present, no time offset, so the SFLOAT sits at bytes 10-11
		final byte[] rec = { 0x02, 1, 0, (byte) 0xE8, 0x07, 4, 2, 7, 5, 0, 0x78, (byte) 0xB0, 0x11 };
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[3];
		GattStandIn stand = new GattStandIn("00:11:22:33:44:89", "meter", (d, c, w) -> {
			if (c != ch[1]) return;
			if (w[0] == 0x04) {
				d.send(ch[1], new byte[] { 0x05, 0x00, 1, 0 });
			} else if (w[0] == 0x01) {
				d.send(ch[0], rec);
				d.send(ch[1], new byte[] { 0x06, 0x00, 0x01, 0x01 });
			}
		});
		syncWith(ctx, stand, ch, "GD4711", 32);
		assertEquals("120", GattStandIn.diary(ctx, 20240402, 705, 1).getValue());
	}

	/** Gives the stand-in meter its serial and glucose characteristics, registers it under the device type and syncs it. */
	static void syncWith(Context ctx, GattStandIn stand, BluetoothGattCharacteristic[] ch, String serial, int type) {
		stand.add(GattStandIn.uuid16(0x180A), GattStandIn.uuid16(0x2A25), RW).setValue(serial.getBytes());
		ch[0] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A18), RW);
		ch[1] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A52), RW);
		ch[2] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A34), RW);
		AppSettings2.getInstance(ctx).addBtAddress(type, serial, stand.address);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An array holds the flag so the lambda can set it. The callback passed to connect sets
		// it, and until() waits for that.
		final boolean[] refreshed = { false };
		((BleDevice) DeviceRegistry.findDevice(type)).getConnector(activity)
				.connect(activity, stand.device, () -> refreshed[0] = true, false, false);

		assertTrue(GattStandIn.until(() -> refreshed[0]));
	}
}
