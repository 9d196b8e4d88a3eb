package com.fennenex.app.chart;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;

import java.util.Calendar;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/** Writes glucose readings into month files through DiaryStore, as the logbook stores them. */
public final class DiaryWriterHelper {

	private DiaryWriterHelper() {
	}

	/** The date (yyyymmdd) of the day n days before today. */
	public static int daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return androidx.core.app.AppHelpers.dateOf(c);
	}

	/** readings: {date, hhmm, mg/dl} rows sorted by date and time; one month file per month. */
	public static void write(Context ctx, int[][] readings) {
		// A TreeMap keeps the months in date order.
		TreeMap<Integer, Vector<SensorSlots>> months = new TreeMap<Integer, Vector<SensorSlots>>();
		for (int[] r : readings) {
			SensorRecord record = SensorRecord.generate();
			// Every record gets the same code; the day and time come from the slots.
			record.setCode("202403050830");
			record.setType(1);
			record.setPrefix("006");
			record.setFrequency((byte) 1);
			record.setValue(String.valueOf(r[2]));
			SensorSlots slots = new SensorSlots();
			slots.setVersion(r[0]);
			slots.setCode(r[1]);
			slots.setSerial(r[1]);
			SensorSlots.add(slots, record);
			// date/100 is yyyymm: 20240305 gives 202403.
			if (!months.containsKey(r[0] / 100)) {
				months.put(r[0] / 100, new Vector<SensorSlots>());
			}
			months.get(r[0] / 100).add(slots);
		}
		for (Vector<SensorSlots> days : months.values()) {
			DiaryStore store = DiaryStore.createInstance();
			int first = days.firstElement().getVersion();
			store.setDate(first, ctx);
			// Replaces the first to last day of the month with these days. This relies on rows
			// sorted by date.
			store.replaceRange(first, days.lastElement().getVersion(), days, new Vector());
			// 0 means the month file was saved.
			assertEquals(0, store.saveMonth(ctx));
		}
	}

	/** Runs the main looper until the worker thread's result has been applied. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; it then returns without failing, and the
		// caller's asserts decide.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
