/*
 * Syncs a meter that uses a vendor GATT service through the scanner and checks which readings are
 * stored. Meter answers each write by its command byte with an 8-byte checksummed frame. Its
 * records are newest first, and a write's record index is read little-endian from bytes 2..3. The
 * first test feeds one corrupt count reply and a last-read time that falls between records. It
 * checks which readings reach the diary, how far the last-read time moves, and which requests were
 * written. The second test parses raw record bytes directly.
 */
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
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.measurement.Measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GlucoCheck Gold (vendor service 00001523-...) against a stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class VendorGlucoseMeterTest {
	static final UUID SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
	static final UUID CHAR = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
	static final String ADDR = "00:11:22:33:44:55";
	static final String SERIAL = "0000000112345678";

	/** 8-byte reply [51 cmd d0..d3 A5 cs], cs = sum of bytes 0..6. */
	static byte[] frame(int cmd, int d0, int d1, int d2, int d3) {
		// The checksum byte keeps only the low 8 bits of the sum of bytes 0..6.
		byte[] f = { 0x51, (byte) cmd, (byte) d0, (byte) d1, (byte) d2, (byte) d3, (byte) 0xA5, 0 };
		int sum = 0;
		for (int i = 0; i < 7; i++) sum += f[i] & 0xFF;
		f[7] = (byte) sum;
		return f;
	}

	/** Stored records, newest first: {year, month, day, hour, minute, mg/dL}. */
	static class Meter implements GattStandIn.Answer {
		final List<int[]> records = new ArrayList<int[]>();
		/**
		 * When set, the next count reply gets its checksum raised by one and the flag clears, so
		 * only the first count reply is bad.
		 */
		boolean corruptOnce;

		@Override
		public void onWrite(GattStandIn d, BluetoothGattCharacteristic ch, byte[] w) {
			// Writes without a characteristic are ignored.
			if (ch == null) return;
			int idx = (w[2] & 0xFF) | (w[3] & 0xFF) << 8;
			switch (w[1]) {
			// The serial is built from the 0x28 data read high byte first, then the 0x27 data the
			// same way, which gives 00000001 then 12345678 for SERIAL.
			case 0x27: d.send(ch, frame(0x27, 0x78, 0x56, 0x34, 0x12)); break;
			case 0x28: d.send(ch, frame(0x28, 0x01, 0, 0, 0)); break;
			case 0x2B:
				byte[] count = frame(0x2B, records.size(), 0, 0, 0);
				if (corruptOnce) {
					corruptOnce = false;
					count[7]++;
				}
				d.send(ch, count);
				break;
			case 0x25: {
				int[] r = records.get(idx);
				// Packs the date as (year - 2000) << 9 | month << 5 | day. For example, 2024-3-5
				// gives 0x3065, sent low byte first, then minute, then hour.
				int date = (r[0] - 2000) << 9 | r[1] << 5 | r[2];
				d.send(ch, frame(0x25, date & 0xFF, date >> 8, r[4], r[3]));
				break;
			}
			// The value goes little-endian into the first two data bytes.
			case 0x26: d.send(ch, frame(0x26, records.get(idx)[5] & 0xFF, records.get(idx)[5] >> 8, 0, 0)); break;
			case 0x50: d.send(ch, frame(0x50, 0, 0, 0, 0)); break;
			}
		}
	}

	@Test
	public void syncStoresReadingsNewerThanLastReadAndRefusesBadChecksum() {
		Context ctx = GattStandIn.setUpHost();
		ProfileSettings.getInstance(ctx).setBloodGlucoseUnit(0);
		Meter meter = new Meter();
		meter.records.add(new int[] { 2024, 3, 5, 8, 30, 120 });
		meter.records.add(new int[] { 2024, 3, 4, 21, 15, 250 });
		meter.records.add(new int[] { 2024, 3, 1, 7, 0, 99 });
		meter.corruptOnce = true;
		GattStandIn stand = new GattStandIn(ADDR, "GlucoCheck Gold", meter);
		stand.add(SERVICE, CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		AppSettings2 settings = AppSettings2.getInstance(ctx);
		settings.addBtAddress(22, SERIAL, ADDR);
		// Records from before this time are not imported: of the three records, only the first two
		// are newer.
		settings.setLastReadTimestamp(SERIAL, AppHelpers.epochSeconds(20240302, 0));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] refreshed = { false };
		BleDeviceScanner.connect(activity, () -> refreshed[0] = true, 22, false);

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		assertEquals("120", GattStandIn.diary(ctx, 20240305, 830, 1).getValue());
		assertEquals("250", GattStandIn.diary(ctx, 20240304, 2115, 1).getValue());
		assertNull(GattStandIn.diary(ctx, 20240301, 700, 1));
		// The last-read time moves up to the newest imported reading.
		assertEquals(AppHelpers.epochSeconds(20240305, 830), settings.getLastReadTimestamp(SERIAL));
		// the count frame with the bad checksum was refused and the request repeated; record 2 never asked for
		int countRequests = 0;
		for (byte[] w : stand.writes) {
			if (w[1] == 0x2B) countRequests++;
			// Record 2 is older than the last-read time, so its value (0x26 with index 2) must
			// never be requested.
			assertTrue(!(w[1] == 0x26 && w[2] == 2));
		}
		// Two count requests: the first reply failed its checksum and the request was sent again.
		assertEquals(2, countRequests);
	}

	@Test
	public void mmolUnitRoundsThroughOneDecimalAndMarkersAddHeaders() {
		Context ctx = GattStandIn.setUpHost();
		ProfileSettings.getInstance(ctx).setBloodGlucoseUnit(1);
		// 2024-03-05 08:30, 100 mg/dL, fasting marker (0x80); 2024-03-05 09:00, 650 mg/dL (HI)
		byte[] data = { 0x65, 0x30, 30, 8, 100, 0, 0, (byte) 0x80,
				0x65, 0x30, 0, 9, (byte) 0x8A, 0x02, 0, 0 };
		Vector v = new GlucoCheckGoldDevice().parse(data, new SyncRequest(), ctx);
		Measurement first = (Measurement) v.get(0);
		assertEquals(20240305, first.getDate());
		assertEquals(830, first.getTime());
		assertEquals("99", first.getLight().getValue()); // 5.5 mmol/l back in mg/dL
		// The first record yields two entries, its reading and a P2 mark from flag 0x80, so the
		// second record's entries start at index 2.
		assertEquals("P2", ((Measurement) v.get(1)).getLight().getValue());
		assertEquals("HI", ((Measurement) v.get(3)).getLight().getValue());
	}
}
