/*
 * Syncs two scale variants through GattStandIn and checks the weight that lands in today's diary
 * entry. scale() builds one responder for both variants, keyed on the prefix byte p. With 0xF7 it
 * reports two users, ANN in the count reply and BOB on request 0xF1, so the handler opens the user
 * selection page 40. With 0xE7 it reports none, so the handler opens the new-user page 41. Its
 * 0x31 create-user write is then kept in created. syncUntilPage() connects, waits for service
 * discovery, confirms the new scale and builds the page the handler started. Pausing that page is
 * what hands the choice back to the handler.
 */
package com.fennenex.lib.devices.ble;

import static com.fennenex.app.host.Views.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.IconLabelRow;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** BF700 (UserDeviceHandler) and BF710 (ScaleGattCallback) through BeurerBF2DeviceHandler and its pages. */
@RunWith(RobolectricTestRunner.class)
public class ScaleSyncTest {
	static final int ALL = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
			| BluetoothGattCharacteristic.PROPERTY_READ;
	/**
	 * Written by scale() and read by its responder lambda. JUnit builds a fresh test instance per
	 * test method, so no test sees another's characteristic.
	 */
	final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[1];
	/**
	 * Every 0x31 write the scale receives, kept for the byte checks in the creation test.
	 */
	final List<byte[]> created = new ArrayList<byte[]>();

	/** Scale with two users (codes 11.. and 21..): F-frames for the BF700, E-replies for the BF710. */
	GattStandIn scale(String name, final int p) {
		GattStandIn stand = new GattStandIn("00:11:22:33:44:5" + (p & 0x0F), name, (d, c, w) -> {
			if (c != ch[0]) return;
			// Only the 0xF7 variant has stored users. The 0xE7 variant reports zero, which leads
			// the handler to user creation instead of selection.
			int users = p == 0xF7 ? 2 : 0;
			// A write whose first byte is p - 1 (0xF6 or 0xE6) gets a fixed three-byte answer with
			// the same first byte.
			if (w[0] == (byte) (p - 1)) d.send(c, new byte[] { (byte) (p - 1), 0, 0x20 });
			else if (w[1] == 0x33) {
				// Acknowledges 0x33 with a 0xF0 frame holding the user count at byte 4. The first
				// user then follows at once, and each further user is sent on a 0xF1 request, with
				// index w[4] + 1.
				d.send(c, new byte[] { (byte) p, (byte) 0xF0, 0x33, 0, (byte) users, 8 });
				if (users > 0) d.send(c, user(p, 1, 0x11, "ANN"));
			} else if (w[1] == (byte) 0xF1) d.send(c, user(p, w[4] + 1, 0x21, "BOB"));
			else if (w[1] == 0x31) {
				created.add(w);
				d.send(c, new byte[] { (byte) p, (byte) 0xF0, 0x31, 0 });
			} else if (w[1] == 0x4D) d.send(c, new byte[] { (byte) p, (byte) 0xF0, 0x4D, 0 });
			else if (w[1] == 0x40) {
				d.send(c, new byte[] { (byte) p, (byte) 0xF0, 0x40, 0 });
				// w[2] is the first code byte of the measured user, and 0x21 starts BOB's code.
				// Weight is in 0.05 kg steps, so 1700 gives 85 kg and 1400 gives 70 kg.
				int weight = w[2] == 0x21 ? 1700 : 1400; // 85 kg for BOB, 70 kg for the others
				// The weight goes big-endian into bytes 3..4 of a 0x58 frame, after the 0x40
				// acknowledgement.
				d.send(c, new byte[] { (byte) p, 0x58, 0, (byte) (weight >> 8), (byte) weight });
			}
		});
		// Only writes to this FFE1 characteristic are answered. FFE2 exists so the service
		// matches, but the responder ignores writes to it.
		ch[0] = stand.add(GattStandIn.uuid16(0xFFE0), GattStandIn.uuid16(0xFFE1), ALL);
		stand.add(GattStandIn.uuid16(0xFFE0), GattStandIn.uuid16(0xFFE2), ALL);
		return stand;
	}

	static byte[] user(int p, int index, int code, String initials) {
		byte[] f = new byte[16];
		// A 16-byte user frame: prefix, 0x34, 2, the user's index, eight code bytes counting up
		// from code, three initials at 12..14, and a zero at 15.
		f[0] = (byte) p; f[1] = 0x34; f[2] = 2; f[3] = (byte) index;
		for (int i = 0; i < 8; i++) f[4 + i] = (byte) (code + i);
		System.arraycopy(initials.getBytes(), 0, f, 12, 3);
		return f;
	}

	/** Connects, confirms the new scale and opens the page the handler starts. */
	ActivityController<NavigationBarActivity> syncUntilPage(int type, GattStandIn stand, boolean[] refreshed, int page) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BleDevice scale = (BleDevice) DeviceRegistry.findDevice(type);
		scale.getConnector(activity).connect(activity, stand.device, () -> refreshed[0] = true, false, false);
		// The confirmation below can only be answered once the GATT connection exists and its
		// services are discovered.
		assertTrue(GattStandIn.until(() -> stand.gatt != null && !stand.gatt.getServices().isEmpty()));
		((DialogInterface.OnClickListener) scale.getConnector(activity))
				.onClick(new AlertDialog.Builder(activity).create(), DialogInterface.BUTTON_POSITIVE);
		// Answering the connector's confirmation with the positive button makes the handler start
		// a page. The started intent is then polled for, because it arrives asynchronously.
		final Intent[] intent = new Intent[1];
		assertTrue(GattStandIn.until(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null));
		assertEquals(page, intent[0].getIntExtra("ViewToShow", -1));
		// setup() runs the page through resume, so callers can pause it to hand their input to the
		// handler.
		return Robolectric.buildActivity(NavigationBarActivity.class, intent[0]).setup();
	}

	/** The scales date their reading today without a time: it lands in the day's open entry. */
	static String weightToday(Context ctx) {
		DiaryStore store = DiaryStore.createInstance();
		store.setDate(today(), ctx);
		// Slot 9 of the day's pending entry holds the weight. The result is null when there is no
		// pending day or no such entry.
		SensorRecord r = store.getPendingDay() == null ? null : SensorSlots.findEntry(store.getPendingDay(), 9);
		return r == null ? null : r.getValue();
	}

	static int today() {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added before building the yyyymmdd value.
		return AppHelpers.makeDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void bf700ChosenUserIsMeasuredAndWeightLandsInDiary() {
		Context ctx = GattStandIn.setUpHost();
		// Sets the profile to kilograms, so the stored weight is in kg hundredths rather than
		// pounds.
		ProfileSettings.getInstance(ctx).setKg(true);
		GattStandIn stand = scale("BF700", 0xF7);
		boolean[] refreshed = { false };
		ActivityController<NavigationBarActivity> page = syncUntilPage(16, stand, refreshed, 40);
		List<CheckCell> users = findAll(page.get().getContentView().getPage(), CheckCell.class);
		// BOB is the second row because ANN arrives with the count reply and BOB only on the
		// follow-up 0xF1 request.
		assertEquals("BOB", users.get(1).getText());
		users.get(1).performClick();
		page.pause(); // leaving the selection page hands the chosen user to the handler

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		// 1700 steps times 0.05 kg is 85 kg, stored as 8500.
		assertEquals("8500", weightToday(ctx)); // the diary keeps weight in 1/100 kg
	}

	@Test
	public void bf710NewUserIsCreatedFromEntryPageAndWeightLandsInDiary() {
		Context ctx = GattStandIn.setUpHost();
		ProfileSettings.getInstance(ctx).setKg(true);
		GattStandIn stand = scale("BF710", 0xE7);
		boolean[] refreshed = { false };
		// Type 24 with no users on the scale opens the entry page 41 instead of the selection
		// page.
		ActivityController<NavigationBarActivity> page = syncUntilPage(24, stand, refreshed, 41);
		View entry = page.get().getContentView().getPage();
		List<LabelledEditCell> cells = findAll(entry, LabelledEditCell.class);
		cells.get(0).getEditText().setText("EVA");
		cells.get(1).getEditText().setText("168");
		findAll(entry, IconLabelRow.class).get(0).performClick(); // female
		findAll(entry, KeyValueRow.class).get(0).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2 is March. That is why byte 14 of the creation frame
		// is checked against 3.
		picker.updateDate(1985, 2, 14);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click handlers the date dialog posted, so the chosen date reaches the page
		// before it is paused.
		shadowOf(Looper.getMainLooper()).idle();
		page.pause();

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		// Traced layout of the 0x31 frame: initials at 10..12, year minus 1900 (85) at 13, month
		// at 14, day at 15, height at 16 read unsigned, and sex code 0x03 at 17.
		byte[] w = created.get(0);
		assertEquals("EVA", new String(w, 10, 3));
		assertEquals(85, w[13]);
		assertEquals(3, w[14]);
		assertEquals(14, w[15]);
		assertEquals(168, w[16] & 0xFF);
		assertEquals(0x03, w[17]); // female
		// EVA's code does not start with 0x21, so the scale sends 1400 steps: 70 kg, stored as
		// 7000.
		assertEquals("7000", weightToday(ctx));
	}
}
