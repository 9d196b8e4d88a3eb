/*
 * Robolectric tests of SyncManager.runSync against a SyncServerStandIn that keeps uploaded day
 * lines and attachment files in memory. Each test sets the online password, writes a diary day
 * through saveDay and files through attachment(), then calls sync(). sync() runs one sync over
 * 2024-03-05 only and returns SyncManager's error message, null on success. The round-trip test
 * removes the local month file and photo and syncs again, checking that the server hands back both
 * entries and the file.
 */
package com.fennenex.lib.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.standin.SyncServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Syncs against the stand-in server (stubs/), trusted through the run's trust store setting. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
	private SyncServerStandIn server;
	private Context ctx;

	@Before
	public void startServer() throws Exception {
		server = new SyncServerStandIn();
		server.addUser("anna@example.org", "secret");
		// The profile text the server returns to the login request; setting it gives the login
		// step a non-empty profile.
		server.setProfile("anna@example.org", "[Insuline]\nBolus-Wirkdauer=3,5\n");
		server.startTrusted();
		ServerConfig.syncUrl = server.getSyncUrl();
		ctx = RuntimeEnvironment.getApplication();
		AppSettings2.getInstance(ctx).setOnlineUserName("anna@example.org");
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	private String sync() {
		SyncManager manager = new SyncManager(ctx, null);
		Calendar day = Calendar.getInstance();
		// Start and end are the same day (the end is a clone, so the two Calendars stay separate),
		// matching the one day saveDay writes.
		day.set(2024, Calendar.MARCH, 5, 12, 0, 0);
		manager.setStartDate(day);
		manager.setEndDate((Calendar) day.clone());
		manager.runSync();
		return manager.getErrorMessage();
	}

	/** An entry of the type at 2024-03-05 08:30. */
	private static SensorRecord entry(int type, String value) {
		SensorRecord record = SensorRecord.generate();
		// The code is yyyyMMddHHmm for 08:30 on 2024-03-05, the same slot saveDay stores.
		record.setCode("202403050830");
		record.setType(type);
		record.setPrefix("006");
		record.setFrequency((byte) 1);
		record.setValue(value);
		return record;
	}

	/** Saves the entries as the 08:30 slot of 2024-03-05 in a new diary's month file. */
	private DiaryStore saveDay(SensorRecord... entries) {
		DiaryStore diary = DiaryStore.createInstance();
		diary.setDate(20240305, ctx);
		SensorSlots slot = new SensorSlots();
		slot.setVersion(20240305);
		// 830 is the slot's hhmm; the round-trip test later expects the downloaded day's code to
		// be 830.
		slot.setCode(830);
		slot.setSerial(830);
		for (SensorRecord entry : entries) {
			SensorSlots.add(slot, entry);
		}
		Vector<SensorSlots> days = new Vector<SensorSlots>();
		days.add(slot);
		// Replaces the range from 2024-03-05 to 2024-03-05 with the one slot; the assert then
		// expects 0 from saveMonth.
		diary.replaceRange(20240305, 20240305, days, new Vector());
		assertEquals(0, diary.saveMonth(ctx));
		return diary;
	}

	/** Writes the file into the attachments folder. */
	private File attachment(String name, byte[] content) throws Exception {
		File file = new File(UnitFormatter.getAttachmentsDir(ctx), name);
		// The attachments folder may not exist yet in a fresh test app.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	@Test
	public void entriesUploadedFromOneDiaryComeBackIntoAFreshOne() throws Exception {
		AppSettings2.getInstance(ctx).setOnlinePassword("secret");
		SensorRecord glucose = entry(1, "123");
		// A photo entry (type 11) and its file in the attachments folder.
		byte[] picture = { 1, 2, 3, 4, 5, 6, 7, (byte) 0xFF };
		File photoFile = attachment("0A1B2C3D-PHOTO.jpg", picture);
		DiaryStore diary = saveDay(glucose, entry(11, "0A1B2C3D-PHOTO.jpg"));

		assertNull(sync());
		// After a successful login the stored password is the "@!" hashed form.
		assertTrue(AppSettings2.getInstance(ctx).getCodedOnlinePassword().startsWith("@!"));

		// A fresh diary: no month file, no stored password hash.
		ctx.deleteFile(diary.getFileName());
		assertTrue(photoFile.delete());
		AppSettings2.getInstance(ctx).setOnlinePassword("secret");
		assertNull(sync());

		DiaryStore fresh = DiaryStore.createInstance();
		assertEquals(0, fresh.setDate(20240305, ctx));
		assertEquals(1, fresh.countPending());
		SensorRecord back = SensorSlots.findEntry(fresh.getDayAt(0), 1);
		assertNotNull(back);
		// The server keys each day's lines by entry id, so a matching id shows the entry came back
		// from the upload rather than being made anew.
		assertEquals(glucose.getId(), back.getId());
		assertEquals("123", back.getValue());
		assertEquals(830, fresh.getDayAt(0).getCode());
		assertEquals("0A1B2C3D-PHOTO.jpg", SensorSlots.findEntry(fresh.getDayAt(0), 11).getValue());
		// The photo is written again at its old path with the original bytes, including 0xFF.
		assertArrayEquals(picture, Files.readAllBytes(photoFile.toPath()));
	}

	@Test
	public void anEmptyAttachmentIsUploaded() throws Exception {
		AppSettings2.getInstance(ctx).setOnlinePassword("secret");
		// A zero-length file uploads as empty hex; the server skips its digit swaps under four hex
		// digits and stores an empty array.
		attachment("0A1B2C3E-EMPTY.jpg", new byte[0]);
		saveDay(entry(11, "0A1B2C3E-EMPTY.jpg"));

		assertNull(sync());
	}

	@Test
	public void refusedLoginReportsTheServersError() {
		AppSettings2.getInstance(ctx).setOnlinePassword("wrong");
		String error = sync();
		assertNotNull(error);
		assertTrue(error, error.contains("No such user or wrong password"));
		// After the refusal the coded password is empty, so the wrong password is not kept in
		// hashed form.
		assertEquals("", AppSettings2.getInstance(ctx).getCodedOnlinePassword());
	}
}
