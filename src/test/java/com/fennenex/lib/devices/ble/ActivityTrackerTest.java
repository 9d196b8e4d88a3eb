package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.view.ViewGroup;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.devices.PersonalDataPage;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.device.DeviceRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** AS87 (wearable/BleSession) through BeurerAsDeviceHandler and the personal-data page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
	static final UUID SERVICE = UUID.fromString("d0a2ff00-2996-d38b-e214-86515df5a1df");
	static final int ALL = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
			| BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_READ;

	@Test
	public void personalDataGoesToTrackerAndDailyStepsLandInDiary() {
		Context ctx = GattStandIn.setUpHost();
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[2];
		final List<byte[]> dayRequests = new ArrayList<byte[]>();
		final byte[][] settings = new byte[1][];
		GattStandIn stand = new GattStandIn("00:11:22:33:44:88", "AS87", (d, c, w) -> {
			// Writes to other characteristics, or shorter than four bytes, are ignored. Byte 1
			// selects a settings command (0x01) or a day request (0x02), and byte 2 is echoed in
			// the acknowledgement.
			if (c != ch[0] || w.length < 4) return;
			if (w[1] == 0x01) {
				if (w[2] == 0x03) settings[0] = w;
				d.send(ch[0], new byte[] { (byte) 0xDE, 0x01, w[2], (byte) 0xED });
			} else if (w[1] == 0x02) {
				dayRequests.add(w);
				// The first request gets 8000 steps and the third 5500; the second and any later
				// request get the no-data reply, so the diary checks below can tell both cases
				// apart.
				int steps = dayRequests.size() == 1 ? 8000 : dayRequests.size() == 3 ? 5500 : 0;
				if (steps == 0) {
					d.send(ch[0], new byte[] { (byte) 0xDE, 0x02, 0x01, 0x06 }); // no data for this day
					return;
				}
				byte[] day = new byte[20];
				day[0] = (byte) 0xDE; day[1] = 0x02; day[2] = 0x01; day[3] = (byte) 0xFE;
				// Request bytes 4-7 hold the day's date, which date() below decodes, and are
				// echoed into the record. Steps go big-endian into bytes 10-11, e.g. 8000 =
				// 0x1F40.
				System.arraycopy(w, 4, day, 4, 4);
				day[10] = (byte) (steps >> 8); day[11] = (byte) steps;
				d.send(ch[1], day);
				d.send(ch[0], new byte[] { (byte) 0xDE, 0x02, 0x01, (byte) 0xED });
			}
		});
		stand.add(GattStandIn.uuid16(0x180A), GattStandIn.uuid16(0x2A25), ALL).setValue(new byte[] { 0x12, 0x34, 0 });
		ch[0] = stand.add(SERVICE, UUID.fromString("7905ff01-b5ce-4e99-a40f-4b1e122d00d0"), ALL);
		ch[1] = stand.add(SERVICE, UUID.fromString("7905ff02-b5ce-4e99-a40f-4b1e122d00d0"), ALL);
		stand.add(SERVICE, UUID.fromString("7905ff04-b5ce-4e99-a40f-4b1e122d00d0"), ALL);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] refreshed = { false };
		BleDevice as87 = (BleDevice) DeviceRegistry.findDevice(15);
		as87.getConnector(activity).connect(activity, stand.device, () -> refreshed[0] = true, false, false);
		// The serial characteristic holds the bytes 0x12 0x34 0, which the driver is expected to
		// present as "1234".
		assertTrue(GattStandIn.until(() -> "1234".equals(as87.getSettings().getMessage())));

		// new tracker: the confirmation's positive button opens the personal-data page (38)
		((DialogInterface.OnClickListener) as87.getConnector(activity))
				.onClick(new AlertDialog.Builder(activity).create(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(38, intent.getIntExtra("ViewToShow", -1));
		ActivityController<NavigationBarActivity> page = Robolectric.buildActivity(NavigationBarActivity.class, intent).setup();
		PersonalDataPage data = (PersonalDataPage) page.get().getContentView().getPage();
		List<LabelledEditCell> cells = new ArrayList<LabelledEditCell>();
		KeyValueRow birthday = null;
		for (int i = 0; i < data.getChildCount(); i++) {
			View v = data.getChildAt(i);
			if (v instanceof LabelledEditCell) cells.add((LabelledEditCell) v);
			if (v instanceof KeyValueRow) birthday = (KeyValueRow) v;
		}
		cells.get(0).getEditText().setText("180"); // height
		cells.get(1).getEditText().setText("75");  // weight
		cells.get(2).getEditText().setText("70");  // field "5602"
		birthday.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// January 1st of forty years back is always on or before today's date in that year, so the
		// age sent is 40 whatever today's date.
		picker.updateDate(now.get(Calendar.YEAR) - 40, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		page.pause(); // leaving the page hands the data to the tracker

		assertTrue(GattStandIn.until(() -> refreshed[0]));
		assertEquals(40, settings[0][6]);                                  // age from the birth date
		// The entered height 180 is expected as 18000 in bytes 4-5, and the weight 75 as 7500 in
		// bytes 8-9, both big-endian.
		assertEquals(18000, (settings[0][4] & 0xFF) << 8 | settings[0][5] & 0xFF);
		assertEquals(7500, (settings[0][8] & 0xFF) << 8 | settings[0][9] & 0xFF);
		assertEquals("8000", GattStandIn.diary(ctx, date(dayRequests.get(0)), 1200, 114).getValue());
		assertNull(GattStandIn.diary(ctx, date(dayRequests.get(1)), 1200, 114)); // no-data day
		assertEquals("5500", GattStandIn.diary(ctx, date(dayRequests.get(2)), 1200, 114).getValue());
	}

	static int date(byte[] request) {
		// The year is big-endian in request bytes 4-5, followed by the month and day bytes.
		return AppHelpers.makeDate((request[4] & 0xFF) << 8 | request[5] & 0xFF, request[6], request[7]);
	}
}
