/*
 * Robolectric tests of DiaryStore's month files in internal storage. In each test, one instance
 * fills a day and saves it, and a separate fresh instance reloads the same date to check what was
 * kept. The second test also sends an imported note through EventProcessor, after pointing the
 * shared instance from getInstance at that date. It then checks that the saved day's note ends
 * with the new text.
 */
package com.fennenex.lib.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiaryStoreTest {

	/** Makes one timed slot holding one entry, as the logbook input stores it. */
	static Vector<SensorSlots> daySlots(int date, int hhmm, int type, String value) {
		SensorRecord record = SensorRecord.generate();
		record.setCode("202403050830");
		record.setType(type);
		record.setPrefix("006");
		record.setFrequency((byte) 1);
		record.setValue(value);
		SensorSlots slots = new SensorSlots();
		// The date goes into the slot's version field, and hhmm into both code and serial; the
		// round trip later reads the code back as 830.
		slots.setVersion(date);
		slots.setCode(hhmm);
		slots.setSerial(hhmm);
		SensorSlots.add(slots, record);
		Vector<SensorSlots> v = new Vector<SensorSlots>();
		v.add(slots);
		return v;
	}

	@Test
	public void monthFileRoundTripInInternalStorage() {
		Context ctx = RuntimeEnvironment.getApplication();
		DiaryStore writer = DiaryStore.createInstance();
		assertEquals(1, writer.setDate(20240305, ctx)); // no month file yet
		// Replaces the single day 20240305 with the one built slot, passing an empty second
		// vector.
		writer.replaceRange(20240305, 20240305, daySlots(20240305, 830, 1, "123"), new Vector());
		assertEquals(0, writer.saveMonth(ctx));
		// The month file must exist under getFileName() in internal storage and hold more than 50
		// bytes.
		assertTrue(ctx.getFileStreamPath(writer.getFileName()).length() > 50);

		DiaryStore reader = DiaryStore.createInstance();
		// A fresh instance gets 0 here because the month file now exists, unlike the 1 the writer
		// got before saving.
		assertEquals(0, reader.setDate(20240305, ctx));
		assertEquals(1, reader.countPending());
		SensorSlots day = reader.getDayAt(0);
		assertEquals(830, day.getCode());
		assertEquals("123", SensorSlots.findEntry(day, 1).getValue());
		assertEquals("006", SensorSlots.findEntry(day, 1).getPrefix());
	}

	@Test
	public void importedNoteAddedToTheDaysNoteIsSaved() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The note slot uses hhmm -1, and its type 7 entry is set to frequency 0, the same
		// frequency the imported note gets below.
		Vector<SensorSlots> days = daySlots(20240305, -1, 7, "first");
		SensorSlots.findEntry(days.firstElement(), 7).setFrequency((byte) 0);
		DiaryStore writer = DiaryStore.createInstance();
		writer.setDate(20240305, ctx);
		writer.replaceRange(20240305, 20240305, days, new Vector());
		assertEquals(0, writer.saveMonth(ctx));

		// The shared instance is set to the note's date before processing; the local writer is a
		// separate instance.
		DiaryStore.getInstance(ctx).setDate(20240305, ctx);
		LightReading note = new LightReading();
		note.setType(7);
		note.setFrequency((byte) 0);
		note.setValue("second");
		Vector<Measurement> events = new Vector<Measurement>();
		// The Measurement carries the note, its date, 0 and the same "006" prefix as the stored
		// entry.
		events.add(new Measurement(note, 20240305, 0, "006"));
		new EventProcessor().processEvents(events, new SyncRequest(), ctx);

		DiaryStore reader = DiaryStore.createInstance();
		assertEquals(0, reader.setDate(20240305, ctx));
		// endsWith rather than equals lets the stored note keep earlier text ahead of the added
		// "second".
		assertTrue(SensorSlots.getSlot7(reader.getPendingDay()).getValue().endsWith("second"));
	}
}
