package com.fennenex.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.devices.ble.GattStandIn;
import com.fennenex.lib.service.BTBroadcastReceiver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Background polling import (BTBroadcastReceiver -> BluetoothSyncTask -> BluetoothConnector) of an Accu-Chek Instant. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTaskTest {
	static final int RW = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE
			| BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ;

	@Test
	public void polledMeterRecordsReachDiaryAndFlagLogbookReload() {
		Context ctx = GattStandIn.setUpHost();
		// a bonded device whose name is not known yet must not stop the run
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.singleton(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")));
		// 14-byte glucose measurement, sequence 1, 2024-03-07 06:45, no time offset, 0.00105 kg/l = 105 mg/dL
		final byte[] record = { 0x02, 1, 0, (byte) 0xE8, 0x07, 3, 7, 6, 45, 0, 0, 0, 0x69, (byte) 0xB0 };
		final BluetoothGattCharacteristic[] ch = new BluetoothGattCharacteristic[2];
		// Writes to any characteristic but ch[1] are ignored. ch is filled only after this lambda
		// is built, which is why it is read through an array.
		GattStandIn stand = new GattStandIn("00:11:22:33:44:77", "meter", (d, c, w) -> {
			if (c != ch[1]) return;
			if (w[0] == 0x04) {
				d.send(ch[1], new byte[] { 0x05, 0x00, 1, 0 });
				return;
			}
			d.send(ch[0], record);
			d.send(ch[1], new byte[] { 0x06, 0x00, 0x01, 0x01 });
		});
		stand.add(GattStandIn.uuid16(0x180A), GattStandIn.uuid16(0x2A25), RW).setValue("SN77".getBytes());
		ch[0] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A18), RW);
		ch[1] = stand.add(GattStandIn.uuid16(0x1808), GattStandIn.uuid16(0x2A52), RW);
		AppSettings2 settings = AppSettings2.getInstance(ctx);
		settings.addBtAddress(30, "SN77", stand.address);
		settings.addPollingDevice(30);
		// Zero marks no finished run, so the wait below can only pass once the polling pass stores
		// a nonzero end time.
		settings.setLastBtPollingThreadEnd(0);
		AppSettings.getInstance().setOptionA(false);
		AppSettings.getInstance().setOptionB(true);

		new BTBroadcastReceiver().onReceive(ctx, new Intent());

		assertTrue(GattStandIn.until(() -> settings.getLastBtPollingThreadEnd() != 0));
		assertEquals("105", GattStandIn.diary(ctx, 20240307, 645, 1).getValue());
		assertTrue(AppSettings.getInstance().isReloadPending());
		assertFalse(AppSettings.getInstance().isScrollResetPending());
	}
}
