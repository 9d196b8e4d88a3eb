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
		day.set(2024, Calendar.MARCH, 5, 12, 0, 0);
		manager.setStartDate(day);
		manager.setEndDate((Calendar) day.clone());
		manager.runSync();
		return manager.getErrorMessage();
	}

	@Test
	public void entriesUploadedFromOneDiaryComeBackIntoAFreshOne() throws Exception {
		AppSettings2.getInstance(ctx).setOnlinePassword("secret");
		DiaryStore diary = DiaryStore.createInstance();
		diary.setDate(20240305, ctx);
		SensorRecord glucose = SensorRecord.generate();
		glucose.setCode("202403050830");
		glucose.setType(1);
		glucose.setPrefix("006");
		glucose.setFrequency((byte) 1);
		glucose.setValue("123");
		SensorSlots slot = new SensorSlots();
		slot.setVersion(20240305);
		slot.setCode(830);
		slot.setSerial(830);
		SensorSlots.add(slot, glucose);
		// A photo entry (type 11) and its file in the attachments folder.
		SensorRecord photo = SensorRecord.generate();
		photo.setCode("202403050830");
		photo.setType(11);
		photo.setPrefix("006");
		photo.setFrequency((byte) 1);
		photo.setValue("0A1B2C3D-PHOTO.jpg");
		SensorSlots.add(slot, photo);
		File photoFile = new File(UnitFormatter.getAttachmentsDir(ctx), "0A1B2C3D-PHOTO.jpg");
		photoFile.getParentFile().mkdirs();
		byte[] picture = { 1, 2, 3, 4, 5, 6, 7, (byte) 0xFF };
		try (FileOutputStream out = new FileOutputStream(photoFile)) {
			out.write(picture);
		}
		Vector<SensorSlots> days = new Vector<SensorSlots>();
		days.add(slot);
		diary.replaceRange(20240305, 20240305, days, new Vector());
		assertEquals(0, diary.saveMonth(ctx));

		assertNull(sync());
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
		assertEquals(glucose.getId(), back.getId());
		assertEquals("123", back.getValue());
		assertEquals(830, fresh.getDayAt(0).getCode());
		assertEquals("0A1B2C3D-PHOTO.jpg", SensorSlots.findEntry(fresh.getDayAt(0), 11).getValue());
		assertArrayEquals(picture, Files.readAllBytes(photoFile.toPath()));
	}

	@Test
	public void anEmptyAttachmentIsUploaded() throws Exception {
		AppSettings2.getInstance(ctx).setOnlinePassword("secret");
		DiaryStore diary = DiaryStore.createInstance();
		diary.setDate(20240305, ctx);
		SensorRecord photo = SensorRecord.generate();
		photo.setCode("202403050900");
		photo.setType(11);
		photo.setPrefix("006");
		photo.setFrequency((byte) 1);
		photo.setValue("0A1B2C3E-EMPTY.jpg");
		SensorSlots slot = new SensorSlots();
		slot.setVersion(20240305);
		slot.setCode(900);
		slot.setSerial(900);
		SensorSlots.add(slot, photo);
		File photoFile = new File(UnitFormatter.getAttachmentsDir(ctx), "0A1B2C3E-EMPTY.jpg");
		photoFile.getParentFile().mkdirs();
		assertTrue(photoFile.createNewFile());
		Vector<SensorSlots> days = new Vector<SensorSlots>();
		days.add(slot);
		diary.replaceRange(20240305, 20240305, days, new Vector());
		assertEquals(0, diary.saveMonth(ctx));

		assertNull(sync());
	}

	@Test
	public void refusedLoginReportsTheServersError() {
		AppSettings2.getInstance(ctx).setOnlinePassword("wrong");
		String error = sync();
		assertNotNull(error);
		assertTrue(error, error.contains("No such user or wrong password"));
		assertEquals("", AppSettings2.getInstance(ctx).getCodedOnlinePassword());
	}
}
