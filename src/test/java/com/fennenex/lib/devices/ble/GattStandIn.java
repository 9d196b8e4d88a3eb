package com.fennenex.lib.devices.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A BLE device standing in for a meter under Robolectric's Bluetooth shadows: it offers its
 * services, records what the driver writes and answers through the driver's own GATT callback.
 */
public class GattStandIn {
	/** Answers one write of the driver (the characteristic still holds the written value). */
	public interface Answer {
		void onWrite(GattStandIn device, BluetoothGattCharacteristic ch, byte[] written);
	}

	/**
	 * The standard client characteristic configuration descriptor (0x2902). add gives every
	 * characteristic one, so drivers can enable notifications or indications.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final BluetoothDevice device;
	public final String address;
	public BluetoothGatt gatt;
	public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	/**
	 * The driver's own callback, taken in attach. It is null until the driver connects, so send
	 * only reaches the driver after connection.
	 */
	private BluetoothGattCallback app;
	private Answer answer;
	/**
	 * A single thread keeps sends and drops in the order they were issued.
	 */
	private final ExecutorService air = Executors.newSingleThreadExecutor();

	public static UUID uuid16(int id) {
		// Expands a 16-bit id into the Bluetooth base UUID, e.g. 0x2A18 gives
		// 00002a18-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	/** Bluetooth on and LE present, so the registry lists the BLE drivers. */
	public static Context setUpHost() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ContextHolder.setContext(ctx);
		return ctx;
	}

	public GattStandIn(String address, String name, Answer answer) {
		this.address = address;
		this.answer = answer;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::attach);
	}

	/**
	 * Call before the driver connects: attach reads the list at that point, so characteristics
	 * added later are not allowed notifications. A service UUID is created once and reused for
	 * further characteristics.
	 */
	public BluetoothGattCharacteristic add(UUID service, UUID uuid, int properties) {
		BluetoothGattService svc = null;
		for (BluetoothGattService s : services) {
			if (s.getUuid().equals(service)) svc = s;
		}
		if (svc == null) {
			svc = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			services.add(svc);
		}
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties, 0);
		ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		svc.addCharacteristic(ch);
		return ch;
	}

	private void attach(BluetoothGatt g) {
		gatt = g;
		final ShadowBluetoothGatt s = shadowOf(g);
		for (BluetoothGattService svc : services) {
			s.addDiscoverableService(svc);
			for (BluetoothGattCharacteristic ch : svc.getCharacteristics()) {
				s.allowCharacteristicNotification(ch);
			}
		}
		app = s.getGattCallback();
		// Swapping in the Relay routes every platform event through it on its way to app.
		s.setGattCallback(new Relay());
		// Posted to the main looper, so the connection is reported when until() idles the looper.
		new Handler(Looper.getMainLooper()).post(() -> s.notifyConnection(address));
	}

	/** Sends a notification (or indication) as the device, after the driver's current call returns. */
	public void send(final BluetoothGattCharacteristic ch, final byte[] value) {
		air.execute(() -> {
			pause(5);
			ch.setValue(value);
			app.onCharacteristicChanged(gatt, ch);
		});
	}

	/** The device drops the link (after what it has sent). */
	public void drop() {
		air.execute(() -> {
			pause(5);
			new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyDisconnection(address));
		});
	}

	class Relay extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			// Copied because send may set a reply on the same characteristic, such as a
			// control-point response, which would otherwise change the logged and answered bytes.
			byte[] written = ch.getValue().clone();
			writes.add(written);
			app.onCharacteristicWrite(g, ch, status);
			// The Answer runs after the driver has seen the write complete, and its replies arrive
			// 5 ms later on the air thread.
			answer.onWrite(GattStandIn.this, ch, written);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
			// This overload is forwarded to the older one without the value, so a driver
			// implementing only that overload still receives reads.
			app.onCharacteristicRead(g, ch, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			app.onCharacteristicRead(g, ch, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
			// A null characteristic tells the Answer that this was a descriptor write, such as
			// enabling indications.
			answer.onWrite(GattStandIn.this, null, d.getValue());
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static boolean until(BooleanSupplier condition) {
		// Up to 1000 rounds of idling, checking and a 10 ms sleep, about 10 s plus the work done.
		// The looper is idled before each check so that posted events can satisfy the condition.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			pause(10);
		}
		return false;
	}

	/** The diary entry of the given type at date yyyymmdd and time hhmm, or null. */
	public static SensorRecord diary(Context ctx, int date, int hhmm, int type) {
		DiaryStore store = DiaryStore.createInstance();
		// A nonzero result from setDate is treated as no entry.
		if (store.setDate(date, ctx) != 0) return null;
		for (int i = 0; i < store.countPending(); i++) {
			SensorSlots day = store.getDayAt(i);
			if (day.getVersion() == date && day.getCode() == hhmm) {
				return SensorSlots.findEntry(day, type);
			}
		}
		return null;
	}
}
