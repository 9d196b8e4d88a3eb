/*
 * Runs a meter that uses the standard Glucose service against a GattStandIn. Its responder reacts
 * only to writes on the Record Access Control Point ch[1]. A count request gets a count reply. A
 * last-record or sequence-range request gets measurement notifications on ch[0], followed by a
 * success response. The ch slots are filled after the lambda is built and before connect(), so the
 * responder reads them only once writes arrive.
 */
package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.device.DeviceRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Accu-Chek Instant (Glucose profile 0x1808, RACP) against a stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class GlucoseProfileMeterTest {
	static final int RW = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE
			| BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;

	/** 14-byte glucose measurement: flags (bit 0 time offset), sequence, time, offset, SFLOAT kg/l. */
	static byte[] record(int seq, int y, int mo, int d, int h, int mi, int offset, int sfloat) {
		// Flags 0x03 is 0x02 plus bit 0, which marks the time offset as present. Multi-byte fields
		// are little-endian, and byte 9, the seconds of the base time, is always zero.
		return new byte[] { (byte) (offset != 0 ? 0x03 : 0x02), (byte) seq, (byte) (seq >> 8), (byte) y, (byte) (y >> 8),
				(byte) mo, (byte) d, (byte) h, (byte) mi, 0, (byte) offset, (byte) (offset >> 8),
				(byte) sfloat, (byte) (sfloat >> 8) };
	}

	@Test
	public void racpCountAndRecordsLandInDiaryWithOffsetAndSfloat() {
		Context ctx = GattStandIn.setUpHost();
		final List<byte[]> records = new ArrayList<byte[]>();
		// SFLOAT 0xC00C has exponent nibble 0xC (-4) and mantissa 12, which gives 12e-4 kg/l. The
		// +60 minute offset moves 08:30 to the 09:30 entry checked below.
		records.add(record(1, 2024, 3, 5, 8, 30, 60, 0xC00C));   // 0.0012 kg/l = 120 mg/dL, +60 min
		records.add(record(2, 2024, 3, 6, 7, 10, 0, 0xB062));    // 0.00098 kg/l = 98 mg/dL
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[2];
		GattStandIn stand = new GattStandIn("00:11:22:33:44:66", "meter", (d, c, w) -> {
			if (c != ch[1]) return;
			// Response code 0x06 for request opcode 0x01 with result 0x01 (success), sent after
			// the records are notified.
			byte[] ok = { 0x06, 0x00, 0x01, 0x01 };
			// Opcode 0x04 asks for the number of stored records. Reply 0x05 carries the count
			// little-endian in bytes 2..3.
			if (w[0] == 0x04) {
				d.send(ch[1], new byte[] { 0x05, 0x00, (byte) records.size(), 0 });
			} else if (w[0] == 0x01 && w[1] == 0x06) {
				d.send(ch[0], records.get(records.size() - 1));
				d.send(ch[1], ok);
			} else if (w[0] == 0x01 && w[1] == 0x04) {
				for (byte[] r : records) {
					int seq = (r[1] & 0xFF) | (r[2] & 0xFF) << 8;
					// Operand bytes 3..4 and 5..6 are the low and high sequence bounds. A record
					// is notified only if its sequence lies between them, both ends included.
					if (seq >= ((w[3] & 0xFF) | (w[4] & 0xFF) << 8) && seq <= ((w[5] & 0xFF) | (w[6] & 0xFF) << 8)) d.send(ch[0], r);
				}
				d.send(ch[1], ok);
			}
		});
		stand.add(GattStandIn.uuid16(0x180A), GattStandIn.uuid16(0x2A25), RW).setValue("SN12345".getBytes());
		ch[0] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A18), RW);
		ch[1] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A52), RW);
		AppSettings2.getInstance(ctx).addBtAddress(30, "SN12345", stand.address);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] refreshed = { false };
		((BleDevice) DeviceRegistry.findDevice(30)).getConnector(activity)
				.connect(activity, stand.device, () -> refreshed[0] = true, false, false);

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		assertEquals("120", GattStandIn.diary(ctx, 20240305, 930, 1).getValue());
		assertEquals("98", GattStandIn.diary(ctx, 20240306, 710, 1).getValue());
	}
}
