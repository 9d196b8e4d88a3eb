/*
 * Tests the classic Bluetooth meter drivers DiamondDevice and CignusProfiLineProtocol. One test
 * runs a full sync from the device page. The others call transfer() and parse() directly on
 * streams. pairMeter() sets up an enabled adapter with one named bonded meter. meterScript()
 * writes the meter's replies in the order the driver asks for them: serial, count, two frames per
 * record, then the closing frame. The tests check the frame checksums, refusal of a bad reply
 * checksum, errors when the stream ends early, the packed date word and flag marks, and that a
 * bonded device with no name is skipped.
 */
package com.fennenex.lib.devices.bt;

import static com.fennenex.app.host.Views.tapRow;
import static com.fennenex.app.host.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fennenex.app.gui.devices.DevicesActivity;
import com.fennenex.app.gui.devices.ProducerActivity;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.sync.SyncMutex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassicMeterTest {

	private Context ctx;
	private BluetoothDevice meter;

	/**
	 * Runs before each test: turns on the Bluetooth and NFC features, grants the connect and scan
	 * permissions, enables the adapter and leaves only the named meter bonded.
	 */
	@Before
	public void pairMeter() {
		ctx = RuntimeEnvironment.getApplication();
		ContextHolder.setContext(ctx);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		meter = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(meter).setName("DIAMOND MOBILE");
		shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
	}

	/** A reply as the meter sends it: 0x51, command, four data bytes, stop byte, sum of bytes 0..6. */
	static byte[] frame(int cmd, int d0, int d1, int d2, int d3) {
		// Same frame layout as the replies the meter sends: the last byte is the sum of bytes
		// 0..6, cut to 8 bits.
		byte[] f = { 0x51, (byte) cmd, (byte) d0, (byte) d1, (byte) d2, (byte) d3, (byte) 0xA5, 0 };
		int sum = 0;
		for (int i = 0; i < 7; i++) {
			sum += f[i] & 0xFF;
		}
		f[7] = (byte) sum;
		return f;
	}

	static int dateWord(int year, int month, int day) {
		// Seven bits of year offset, four of month, five of day. For example, 2024-3-5 gives 24 <<
		// 9 | 3 << 5 | 5 = 0x3065.
		return (year - 2000) << 9 | month << 5 | day;
	}

	/** The meter's answers to serial (0x27, 0x28), count (0x2B), 0x25/0x26 per record and the final 0x50. */
	static byte[] meterScript(int[][] records) throws IOException {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(frame(0x27, 0x78, 0x56, 0x34, 0x12));
		s.write(frame(0x28, 0xEF, 0xCD, 0xAB, 0x90));
		// Count reply: only the low byte of the record count is sent.
		s.write(frame(0x2B, records.length, 0, 0, 0));
		for (int[] r : records) { // date word, minute, hour, value, flags
			// Each record row is date word, minute, hour, value, flags. The 0x25 reply carries the
			// word low byte first, then minute and hour.
			s.write(frame(0x25, r[0], r[0] >> 8, r[1], r[2]));
			// The 0x26 reply carries the value little-endian and the flags in its last data byte.
			s.write(frame(0x26, r[3], r[3] >> 8, 0, r[4]));
		}
		s.write(frame(0x50, 0, 0, 0, 0));
		return s.toByteArray();
	}

	@Test
	public void syncOnTheDevicePageImportsTheMeterRecordsIntoTheDiary() throws Exception {
		BluetoothSocket socket = meter.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Queues the whole reply sequence on the shadow socket's input before the sync starts, so
		// each command finds its reply already waiting.
		shadowOf(socket).getInputStreamFeeder().write(meterScript(new int[][] {
				{ dateWord(2024, 3, 5), 30, 7, 123, 0 },
				{ dateWord(2024, 3, 6), 15, 21, 95, 0x40 } }));

		ProducerActivity producers = Robolectric.buildActivity(ProducerActivity.class).setup().get();
		tapRow(producers.getWindow().getDecorView(), DeviceRegistry.getVendorNames().indexOf("Fora"));
		Intent vendor = shadowOf(producers).getNextStartedActivity();
		DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, vendor).setup().get();
		// The loop taps the row at the index where DiamondDevice sits in this type-5 list, so it
		// expects the page to list devices in the same order.
		DeviceHandler[] fora = DeviceRegistry.getDevicesOfType(5);
		for (int i = 0; i < fora.length; i++) {
			if (fora[i] instanceof DiamondDevice) {
				tapRow(devices.getWindow().getDecorView(), i);
			}
		}
		Intent device = shadowOf(devices).getNextStartedActivity();
		assertEquals(31, device.getIntExtra("ViewToShow", -1));
		NavigationBarActivity page = Robolectric.buildActivity(NavigationBarActivity.class, device).setup().get();

		find(page.getContentView().getPage(), TextCell.class).performClick();
		// the sync thread ends by posting the task that frees the Bluetooth mutex
		SyncMutex mutex = SyncMutex.getBluetoothMutex();
		// Polls up to 500 times with 10 ms sleeps. Idling the main looper lets the posted release
		// run, and tryAcquire succeeds only once the sync has given up the mutex.
		for (int i = 0; i < 500 && !mutex.tryAcquire(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Gives back the mutex just taken, so later syncs can acquire it.
		mutex.release();

		DiaryStore diary = DiaryStore.createInstance();
		assertEquals(0, diary.setDate(20240305, ctx));
		assertEquals("123", SensorSlots.getSlot1(diary.getDayAt(0)).getValue());
		assertEquals(0, diary.setDate(20240306, ctx));
		assertEquals("95", SensorSlots.getSlot1(diary.getDayAt(0)).getValue());
		// The entry code is the time as hhmm: hour 21 and minute 15 give 2115.
		assertEquals(2115, diary.getDayAt(0).getCode());
		// Flag 0x40 on the second record gives the P1 mark in slot 2.
		assertEquals("P1", SensorSlots.getSlot2(diary.getDayAt(0)).getValue());
	}

	@Test
	public void framesCarryTheLowByteOfTheSumAndABadReplyChecksumIsRefused() throws Exception {
		byte[] script = meterScript(new int[][] { { dateWord(2024, 1, 2), 0, 8, 100, 0 } });
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		SyncRequest request = new SyncRequest();
		request.setCancellable(true);
		byte[] data = new CignusProfiLineProtocol().transfer(new ByteArrayInputStream(script), sent, request);
		assertEquals(8, data.length);
		// Serial: 0x28 data EF CD AB 90 read high byte first, then 0x27 data 78 56 34 12 the same
		// way.
		assertEquals("90ABCDEF12345678", request.getMessage().toUpperCase());
		byte[] out = sent.toByteArray();
		// For one record the driver sends six commands: 0x27, 0x28, 0x2B, 0x25, 0x26 and 0x50.
		assertEquals(6 * 8, out.length);
		// The sum is 0x11B, and only its low byte goes into the frame.
		assertEquals(0x1B, out[7] & 0xFF); // 0x51 + 0x27 + 0xA3
		for (int f = 0; f < out.length; f += 8) {
			int sum = 0;
			for (int i = 0; i < 7; i++) {
				sum += out[f + i] & 0xFF;
			}
			assertEquals(sum & 0xFF, out[f + 7] & 0xFF);
		}

		// Raises the checksum of the first reply (0x27) by one, so the frame no longer matches its
		// sum.
		script[7]++;
		try {
			new DiamondDevice(1).transfer(new ByteArrayInputStream(script), new ByteArrayOutputStream(), request);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Checksum error 1"));
		}
	}

	@Test
	public void aStreamThatEndsBeforeTheReplyIsAnErrorNotAStaleFrame() throws Exception {
		byte[] script = meterScript(new int[][] { { dateWord(2024, 1, 2), 0, 8, 100, 0 } });
		SyncRequest request = new SyncRequest();
		request.setCancellable(true);
		for (DeviceHandler d : new DeviceHandler[] { new DiamondDevice(1), new CignusProfiLineProtocol() }) {
			// A cut at 32 bytes keeps the serial, count and first record replies, so the stream
			// ends while the driver waits for the 0x26 reply.
			for (int cut : new int[] { 0, 4 * 8 }) { // no reply at all; link gone before record part 2
				try {
					d.transfer(new ByteArrayInputStream(java.util.Arrays.copyOf(script, cut)), new ByteArrayOutputStream(), request);
					fail(d.getClass().getSimpleName() + " cut at " + cut);
				} catch (IOException e) {
					// expected: the meter went away
				}
			}
		}
	}

	@Test
	public void pollingToggleSkipsABondedDeviceWithoutAName() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("66:77:88:99:AA:BB")));
		int type = -1;
		for (DeviceHandler d : DeviceRegistry.getDevicesOfType(5)) {
			// type stays -1 if no DiamondDevice is registered under type 5.
			if (d instanceof DiamondDevice) type = d.getType();
		}
		NavigationBarActivity page = Robolectric.buildActivity(NavigationBarActivity.class,
				new Intent(ctx, NavigationBarActivity.class).putExtra("ViewToShow", 31).putExtra("DeviceId", type)).setup().get();
		find(page.getContentView().getPage(), CheckCell.class).performClick(); // threw NullPointerException
		// The only bonded device has no name, so the polling toggle must leave polling off for
		// this type.
		assertFalse(AppSettings2.getInstance(ctx).isPollingDevice(type));
	}

	/** One 8-byte record as transfer() hands it to parse(). */
	static byte[] record(int word, int minute, int hour, int value, int flags) {
		// Same order as the two reply frames: date word low and high, minute, hour, value low and
		// high, a zero, then flags.
		return new byte[] { (byte) word, (byte) (word >> 8), (byte) minute, (byte) hour, (byte) value,
				(byte) (value >> 8), 0, (byte) flags };
	}

	@Test
	public void dateWordHoldsSevenBitYearFourBitMonthFiveBitDay() {
		// 0x2A6C splits into 21 << 9, 3 << 5 and 12, giving 20210312. Hour 21 and minute 15 give
		// 2115.
		byte[] data = record(0x2A6C, 15, 21, 140, 0);
		for (DeviceHandler d : new DeviceHandler[] { new DiamondDevice(1), new CignusProfiLineProtocol() }) {
			Measurement m = (Measurement) d.parse(data, new SyncRequest(), ctx).firstElement();
			assertEquals(20210312, m.getDate());
			assertEquals(2115, m.getTime());
			assertEquals("140", m.getLight().getValue());
		}
		// Year offset 127 is the largest that fits in seven bits. Its word, 0xFF9F, uses the top
		// bit of the high byte.
		Measurement last = (Measurement) new CignusProfiLineProtocol()
				.parse(record(dateWord(2127, 12, 31), 59, 23, 100, 0), new SyncRequest(), ctx).firstElement();
		assertEquals(21271231, last.getDate());
	}

	private static String values(Vector v) {
		StringBuilder s = new StringBuilder();
		for (Object o : v) {
			Measurement m = (Measurement) o;
			// A type-7 entry is written without a value, so the expected strings show only its
			// type.
			s.append(m.getLight().getType()).append(m.getLight().getType() == 7 ? "" : ":" + m.getLight().getValue()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void controlSolutionFlagGivesAControlMarkInsteadOfAReading() {
		CignusProfiLineProtocol cignus = new CignusProfiLineProtocol();
		// Flags 0xC0 on this driver yield a type-2 MC mark and a type-7 entry instead of the
		// reading.
		assertEquals("2:MC 7", values(cignus.parse(record(0x2A6C, 0, 9, 110, 0xC0), new SyncRequest(), ctx)));
		assertEquals("1:110 2:P2", values(cignus.parse(record(0x2A6C, 0, 9, 110, 0x80), new SyncRequest(), ctx)));
		assertEquals("1:110 2:P1", values(cignus.parse(record(0x2A6C, 0, 9, 110, 0x40), new SyncRequest(), ctx)));
		// the Diamond meter has no control flag: bit 7 wins
		assertEquals("1:110 2:P2", values(new DiamondDevice(1).parse(record(0x2A6C, 0, 9, 110, 0xC0), new SyncRequest(), ctx)));
	}
}
