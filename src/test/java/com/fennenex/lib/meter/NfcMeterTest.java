/*
 * Tests the NFC meter drivers with tags from FakeNfcTag, whose commands are answered by meter
 * lambdas. areo() and gl50() build the meters from serials, records or a memory image. Two tests
 * run the app's NFC page: they deliver the tag intent, then wait for and answer the dialogs from
 * the background read. Two more call Gl50EvoNfcDriver directly: one reads its ring buffer, the
 * other gives it a tag that answers every command with error status 0x02. Settings are reset
 * before each test because one AppSettings2 instance lives across tests.
 */
package com.fennenex.lib.meter;

import static com.fennenex.app.host.Views.tapRow;
import static com.fennenex.app.host.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.fennenex.app.gui.devices.DevicesActivity;
import com.fennenex.app.gui.devices.ProducerActivity;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NfcMeterTest {

	private Context ctx;
	/**
	 * The dialog nextDialog() handed out last. Skipping it keeps the same dialog from being
	 * returned twice.
	 */
	private Dialog answered;

	@Before
	public void nfcPhone() {
		ctx = RuntimeEnvironment.getApplication();
		ContextHolder.setContext(ctx);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// AppSettings2 is one instance for the whole run: start from no NFC meter known
		AppSettings2 settings = AppSettings2.getInstance(ctx);
		// Types 3 and 6 are the two NFC drivers used below. Both start switched off, with no
		// stored serial.
		settings.setNfcEnabled(3, false);
		settings.setNfcEnabled(6, false);
		settings.removeDeviceSerialNumber(3, "AR123456");
		settings.removeDeviceSerialNumber(6, "GL50SERIAL");
	}

	/**
	 * The low byte of the sum of bytes from index from up to, but not including, index to.
	 */
	static byte sum(byte[] b, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++) {
			s += b[i] & 0xFF;
		}
		return (byte) s;
	}

	/** Glucomen Areo: 0xDD replies, serial reversed at 3..10, four 7-byte records at 3..30, sums at 11 / 31. */
	static FakeNfcTag.Meter areo(final String serial, final byte[][] records) {
		return cmd -> {
			byte[] r = new byte[32];
			r[1] = (byte) 0xDD;
			// Command byte 6 set to 0x0F asks for the serial. It is written with the characters in
			// reverse at 3..10, so AR123456 is stored as 654321RA, with the checksum of bytes
			// 2..10 at 11.
			if (cmd[6] == 0x0F) {
				for (int i = 0; i < 8; i++) {
					r[3 + i] = (byte) serial.charAt(7 - i);
				}
				r[11] = sum(r, 2, 11);
			} else {
				// The requested record number is 1-based and little-endian in bytes 7..8. Slots
				// past the last record are filled with records starting 0xFF.
				int first = ((cmd[7] & 0xFF) | (cmd[8] & 0xFF) << 8) - 1;
				for (int k = 0; k < 4; k++) {
					byte[] rec = first + k < records.length ? records[first + k] : new byte[] { (byte) 0xFF, 0, 0, 0, 0, 0, 0 };
					System.arraycopy(rec, 0, r, 3 + k * 7, 7);
				}
				r[31] = sum(r, 2, 31);
			}
			return r;
		};
	}

	/** An Areo record in mg/dl; p1 sets the P1 mark. */
	static byte[] areoRecord(int y, int m, int d, int h, int mi, int value, boolean p1) {
		// Byte 2 holds the day in its low 5 bits and the low 3 bits of the hour on top. Byte 3
		// holds the rest of the hour and minute << 2. The value is split into tens and units, so
		// 123 becomes 12 and 3.
		return new byte[] { (byte) (0x80 | (y - 2000)), (byte) (m << 4 | (p1 ? 2 : 0)), (byte) (d | (h & 7) << 5),
				(byte) (h >> 3 | mi << 2), (byte) (value / 10), 0, (byte) (value % 10) };
	}

	static byte bcd(int v) {
		// Two decimal digits in one byte: 45 becomes 0x45.
		return (byte) ((v / 10) << 4 | v % 10);
	}

	/** GL50 evo memory: 8-byte BCD records, count at 3874, next index at 3877, serial at 0x0FF4. */
	static byte[] gl50Image(String serial, int count, int next, int[][] slots) {
		byte[] img = new byte[4096];
		img[3874] = (byte) count;
		img[3875] = (byte) (count >> 8);
		img[3877] = (byte) next;
		img[3878] = (byte) (next >> 8);
		// Ten serial bytes sit at 0x0FF4, near the end of the 4096-byte image.
		System.arraycopy(serial.getBytes(), 0, img, 0x0FF4, 10);
		for (int[] s : slots) { // slot, value, year, month, day, hour, minute
			int o = s[0] * 8;
			// Each slot is 8 bytes at slot * 8. The value is split into hundreds and the rest, so
			// 101 becomes 0x01 0x01, followed by the date and time in BCD.
			byte[] rec = { bcd(s[1] / 100), bcd(s[1] % 100), bcd(s[2] - 2000), bcd(s[3]), bcd(s[4]), bcd(s[5]), bcd(s[6]), 0 };
			System.arraycopy(rec, 0, img, o, 8);
		}
		return img;
	}

	/** Answers {0x0A,0x23,lo,hi,0x1F} with status 0 and the 128 bytes from block lo|hi. */
	static FakeNfcTag.Meter gl50(final byte[] image, final Vector<Integer> commands) {
		return cmd -> {
			// Keeps each command's first two bytes, so tests can count the reads and check the
			// opcode.
			commands.add(cmd[0] << 8 | cmd[1]);
			byte[] r = new byte[129];
			// The block number counts 4-byte blocks. Each reply is status 0 followed by 128 bytes,
			// so reading all 4096 bytes takes 32 commands.
			System.arraycopy(image, ((cmd[2] & 0xFF) | (cmd[3] & 0xFF) << 8) * 4, r, 1, 128);
			return r;
		};
	}

	static Intent tagIntent(Tag tag) {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** Setup path: producers -> Menarini -> its NFC meter page (35), with NFC reading switched on. */
	private ActivityController<NavigationBarActivity> openNfcPage() {
		ProducerActivity producers = Robolectric.buildActivity(ProducerActivity.class).setup().get();
		tapRow(producers.getWindow().getDecorView(), DeviceRegistry.getVendorNames().indexOf("Menarini"));
		DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class,
				shadowOf(producers).getNextStartedActivity()).setup().get();
		tapRow(devices.getWindow().getDecorView(), 0);
		Intent page = shadowOf(devices).getNextStartedActivity();
		assertEquals(35, page.getIntExtra("ViewToShow", -1));
		ActivityController<NavigationBarActivity> controller = Robolectric.buildActivity(NavigationBarActivity.class, page).setup();
		// Clicking the check cell switches NFC reading on for the page's meter type.
		find(controller.get().getContentView().getPage(), CheckCell.class).performClick();
		return controller;
	}

	/** Waits for the next alert the app shows (reads run on their own thread), past the busy popup. */
	private AlertDialog nextDialog() throws InterruptedException {
		// Waits up to about 5 seconds, idling the main looper on each pass so that dialogs posted
		// by the read thread can show.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != answered && d.isShowing() && hasButtons((AlertDialog) d)) {
				answered = d;
				return (AlertDialog) d;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	private static boolean hasButtons(AlertDialog d) {
		// -3, -2 and -1 are the neutral, negative and positive buttons. A dialog with none of them
		// visible, such as the busy popup, is skipped.
		for (int b = -3; b < 0; b++) {
			if (d.getButton(b) != null && d.getButton(b).getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	private void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs what the click posted, so the next dialog or write has happened before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagOnTheNfcPageIsConfirmedAndItsReadingsReachTheDiary() throws Exception {
		ActivityController<NavigationBarActivity> page = openNfcPage();
		assertTrue(AppSettings2.getInstance(ctx).isNfcEnabled(3));

		byte[] id = { 1, 2, 3, 4, 5, 6, 7, 8 };
		page.newIntent(tagIntent(FakeNfcTag.nfcV(id, areo("AR123456", new byte[][] {
				areoRecord(2024, 4, 5, 7, 30, 123, false), areoRecord(2024, 4, 6, 21, 15, 95, true) }))));
		press(nextDialog(), DialogInterface.BUTTON_POSITIVE); // 692: store the new meter
		AlertDialog summary = nextDialog();
		press(summary, summary.getButton(DialogInterface.BUTTON_POSITIVE) != null
				? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL);

		assertTrue(AppSettings2.getInstance(ctx).hasSerialNumber(3, "AR123456"));
		// The tag id is now mapped to meter type 3, so the next tap can go straight to that
		// driver.
		assertEquals(3, AppSettings2.getInstance(ctx).getIntForKey(id));
		DiaryStore diary = DiaryStore.createInstance();
		assertEquals(0, diary.setDate(20240405, ctx));
		assertEquals("123", SensorSlots.getSlot1(diary.getDayAt(0)).getValue());
		// 7:30 is stored as code 730.
		assertEquals(730, diary.getDayAt(0).getCode());
		assertEquals(0, diary.setDate(20240406, ctx));
		assertEquals("95", SensorSlots.getSlot1(diary.getDayAt(0)).getValue());
		// The second record was built with p1 set, so its day carries the P1 mark.
		assertEquals("P1", SensorSlots.getSlot2(diary.getDayAt(0)).getValue());
	}

	@Test
	public void withTwoMetersEnabledTheChosenDriverReadsTheTag() throws Exception {
		ActivityController<NavigationBarActivity> page = openNfcPage();
		// With a second NFC driver enabled, the tag raises a chooser listing both drivers.
		AppSettings2.getInstance(ctx).setNfcEnabled(6, true);

		Vector<Integer> commands = new Vector<Integer>();
		page.newIntent(tagIntent(FakeNfcTag.nfcV(new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 },
				gl50(gl50Image("GL50SERIAL", 1, 1, new int[][] { { 0, 101, 2024, 1, 2, 8, 0 } }), commands))));
		AlertDialog choice = nextDialog();
		ListAdapter names = choice.getListView().getAdapter();
		assertEquals(2, names.getCount());
		for (int i = 0; i < names.getCount(); i++) {
			// Picks the second driver by its label in the chooser.
			if ("GL50 Evo NFC".equals(names.getItem(i))) {
				shadowOf(choice).clickOnItem(i);
			}
		}
		press(choice, DialogInterface.BUTTON_POSITIVE);
		press(nextDialog(), DialogInterface.BUTTON_NEGATIVE); // 692 for GL50SERIAL: not stored

		// 32 reads of 128 bytes cover the whole 4096-byte image. The first command's bytes are
		// 0x0A, 0x23.
		assertEquals(32, commands.size());
		assertEquals(0x0A23, (int) commands.firstElement());
		assertTrue(!AppSettings2.getInstance(ctx).hasSerialNumber(6, "GL50SERIAL"));
	}

	@Test
	public void gl50ReadsItsRingBufferFromTheNextSlotAndWrapsAtTheEnd() throws Exception {
		// Three records with next index 479: reading starts at slot 479, the last 8-byte slot
		// below byte 3840, then wraps to slots 0 and 1.
		byte[] image = gl50Image("GL50SERIAL", 3, 479, new int[][] {
				{ 479, 100, 2024, 1, 1, 8, 0 }, { 0, 110, 2024, 1, 2, 9, 15 }, { 1, 120, 2024, 1, 3, 10, 30 } });
		Gl50EvoNfcDriver driver = new Gl50EvoNfcDriver();
		SyncRequest request = new SyncRequest();
		Vector readings = driver.parse(driver.parseIntent(tagIntent(FakeNfcTag.nfcV(new byte[8],
				gl50(image, new Vector<Integer>()))), request), request, ctx);

		// The driver returns the serial read from 0x0FF4 as the request's message.
		assertEquals("GL50SERIAL", request.getMessage());
		assertEquals(3, readings.size());
		int[][] expected = { { 20240101, 800, 100 }, { 20240102, 915, 110 }, { 20240103, 1030, 120 } };
		for (int i = 0; i < 3; i++) {
			Measurement m = (Measurement) readings.elementAt(i);
			assertEquals(expected[i][0], m.getDate());
			assertEquals(expected[i][1], m.getTime());
			assertEquals(String.valueOf(expected[i][2]), m.getLight().getValue());
		}
	}

	@Test
	public void gl50GivesUpOnATagThatKeepsAnsweringAnErrorStatus() {
		try {
			// Every reply is the one-byte status 0x02 with no data, so each read fails.
			new Gl50EvoNfcDriver().parseIntent(tagIntent(FakeNfcTag.nfcV(new byte[8], cmd -> new byte[] { 0x02 })),
					new SyncRequest());
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Cannot read data from device!", e.getMessage());
		}
	}
}
