/*
 * Runs a full sync through the sync tab against a local SyncServerStandIn that knows one user. A
 * separate SyncManager first uploads one glucose entry from a diary built in the test, and the
 * local diary file is then deleted. The test taps Main's sync button and waits for the database
 * mutex to come free. It then checks that the logbook holds the same entry, id included. Each test
 * gets a fresh server, and the JVM trust store properties are cleared afterwards.
 */
package com.fennenex.app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.AppHelpers;

import com.fennenex.app.Main;
import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.app.gui.lib.GlassButton;
import com.fennenex.app.logbook.LogbookLayout;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.measurement.SensorRecord;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.sync.SyncManager;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.standin.SyncServerStandIn;

import java.util.Calendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync tab against the stand-in server (stubs/), trusted through the run's trust store setting. */
@RunWith(RobolectricTestRunner.class)
public class SyncViewTest {
	private SyncServerStandIn server;
	private Context ctx;

	@Before
	public void startServer() throws Exception {
		server = new SyncServerStandIn();
		server.addUser("anna@example.org", "secret");
		server.startTrusted();
		// A static field, so every sync in this process talks to this server until the field is
		// reassigned.
		ServerConfig.syncUrl = server.getSyncUrl();
		ctx = RuntimeEnvironment.getApplication();
		AppSettings2 settings = AppSettings2.getInstance(ctx);
		settings.setOnlineUserName("anna@example.org");
		settings.setOnlinePassword("secret");
		settings.setAppMode(1);
		settings.setFirstStart(false);
	}

	@After
	public void stopServer() {
		server.stop();
		// These are JVM-wide properties, cleared so that later tests in the same process do not
		// inherit them.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/**
	 * Depth-first search that returns the first GlassButton in tree order, or null when the tree
	 * holds none.
	 */
	private static GlassButton findButton(View v) {
		if (v instanceof GlassButton) {
			return (GlassButton) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GlassButton found = findButton(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void syncButtonBringsEntriesUploadedFromAnotherDiaryIntoTheLogbook() throws Exception {
		int today = AppHelpers.dateOf(Calendar.getInstance());
		// Another phone's diary: one glucose entry today at 08:30, uploaded by its own sync.
		DiaryStore other = DiaryStore.createInstance();
		other.setDate(today, ctx);
		SensorRecord glucose = SensorRecord.generate();
		// The code is the date followed by the time 0830, the same time the slot below carries as
		// 830.
		glucose.setCode(today + "0830");
		glucose.setType(1);
		glucose.setPrefix("006");
		glucose.setFrequency((byte) 1);
		glucose.setValue("123");
		SensorSlots slot = new SensorSlots();
		slot.setVersion(today);
		slot.setCode(830);
		slot.setSerial(830);
		SensorSlots.add(slot, glucose);
		Vector<SensorSlots> days = new Vector<SensorSlots>();
		days.add(slot);
		// Writes the single slot as today's entries, with an empty second vector.
		other.replaceRange(today, today, days, new Vector());
		assertEquals(0, other.saveMonth(ctx));
		SyncManager upload = new SyncManager(ctx, null);
		upload.setStartDate(Calendar.getInstance());
		upload.setEndDate(Calendar.getInstance());
		// The upload runs on this thread, so its error message can be checked right after; null
		// means it went through.
		upload.runSync();
		assertNull(upload.getErrorMessage());

		// This phone: an empty diary for today and no stored password hash.
		ctx.deleteFile(other.getFileName());
		AppSettings2.getInstance(ctx).setOnlinePassword("secret");
		AppSettings2.getInstance(ctx).setLastEmailSync(today);
		// The assertion pins 1 as what setDate returns for today's empty diary.
		assertEquals(1, DiaryStore.getInstance(ctx).setDate(today, ctx));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.getTabHost().setCurrentTabByTag("sync");
		shadowOf(Looper.getMainLooper()).idle();
		GlassButton syncButton = findButton(main.getLocalActivityManager().getActivity("sync").getWindow().getDecorView());
		assertNotNull(syncButton);
		syncButton.performClick();
		// SyncThread holds the database mutex until FinishSyncTask runs on the main looper.
		long end = System.currentTimeMillis() + 60000;
		// tryAcquire succeeds only once the sync has let the mutex go. Each failed try idles the
		// main looper so that FinishSyncTask can run, with a 60-second limit.
		while (!SyncMutex.getDatabaseMutex().tryAcquire()) {
			assertTrue("sync did not finish", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The permit serves only as a signal here, so it is handed back at once.
		SyncMutex.getDatabaseMutex().release();
		// After the sync, the stored password is in its coded form.
		assertTrue(AppSettings2.getInstance(ctx).getCodedOnlinePassword().startsWith("@!"));

		main.getTabHost().setCurrentTabByTag("logbook");
		shadowOf(Looper.getMainLooper()).idle();
		// The entries are loaded explicitly after the tab switch, before they are counted.
		LogbookLayout.getInstance().loadEntries();
		assertEquals(1, LogbookLayout.getInstance().getEntries().size());
		SensorSlots back = (SensorSlots) LogbookLayout.getInstance().getEntries().get(0);
		assertEquals(830, back.getCode());
		assertEquals("123", SensorSlots.findEntry(back, 1).getValue());
		// The matching id shows that the downloaded record is the uploaded one, not a new record
		// made from its values.
		assertEquals(glucose.getId(), SensorSlots.findEntry(back, 1).getId());
	}
}
