package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contour Next One (AccuChekGlucoseReader, 0x1808 with context 0x2A34) against a stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class ContourNextOneMeterTest {
	/**
	 * Syncs a stand-in Contour meter holding two records: seq 1 at 08:30 with offset -90 min, 0.0012 kg/l, with a
	 * context (flags 0x13), and seq 2, 0.00098 kg/l.
	 */
	static Context syncTwoRecords(String address, String serial, final byte[] context) {
		Context ctx = GattStandIn.setUpHost();
		// Flags 0x13 add a time offset and a following context; 0xFFA6 is -90, so 08:30 is filed
		// at 07:00.
		final byte[] first = { 0x13, 1, 0, (byte) 0xE8, 0x07, 3, 5, 8, 30, 0, (byte) 0xA6, (byte) 0xFF,
				0x78, (byte) 0xB0, 0x11 };
		// Flags 0x02 carry no offset, so the SFLOAT 0xB062 sits at bytes 10-11 and reads 98.
		final byte[] second = { 0x02, 2, 0, (byte) 0xE8, 0x07, 3, 6, 7, 10, 0, 0x62, (byte) 0xB0, 0x11 };
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[3];
		GattStandIn stand = new GattStandIn(address, "Contour", (d, c, w) -> {
			if (c != ch[1]) return;
			if (w[0] == 0x04) {
				d.send(ch[1], new byte[] { 0x05, 0x00, 2, 0 });
				return;
			} else if (w[1] == 0x06) {
				d.send(ch[0], second);
			} else if (w[1] == 0x04 && w[3] <= 1 && w[5] >= 2) {
				d.send(ch[0], first);
				d.send(ch[2], context);
				d.send(ch[0], second);
			}
			// Every request except the count ends with a success response.
			d.send(ch[1], new byte[] { 0x06, 0x00, 0x01, 0x01 });
		});
		AccuChekGuideMeterTest.syncWith(ctx, stand, ch, serial, 23);
		return ctx;
	}

	@Test
	public void recordsWithNegativeOffsetAndMealContextLandInDiary() {
		// context of seq 1: postprandial
		Context ctx = syncTwoRecords("00:11:22:33:44:23", "CN7788", new byte[] { 0x02, 1, 0, 0x02 });
		assertEquals("120", GattStandIn.diary(ctx, 20240305, 700, 1).getValue());
		assertEquals("P2", GattStandIn.diary(ctx, 20240305, 700, 2).getValue());
		assertEquals("98", GattStandIn.diary(ctx, 20240306, 710, 1).getValue());
	}

	@Test
	public void contextWithMedicationInKilogramsKeepsNextRecordAligned() {
		// context of seq 1: meal postprandial + medication (id 1, SFLOAT 50), units flag (bit 5) clear
		Context ctx = syncTwoRecords("00:11:22:33:44:24", "CN7789", new byte[] { 0x12, 1, 0, 0x02, 0x01, 0x32, 0x00 });
		assertEquals("120", GattStandIn.diary(ctx, 20240305, 700, 1).getValue());
		// The second record still reading 98 shows all three medication bytes were skipped.
		assertEquals("98", GattStandIn.diary(ctx, 20240306, 710, 1).getValue());
	}
}
