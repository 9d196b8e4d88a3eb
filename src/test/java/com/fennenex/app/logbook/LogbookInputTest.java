/*
 * Tests the logbook tab's entry flow under Robolectric. LogbookLayout's shared instance loads a
 * day and opens the entry editor, and the editor activity is built from the intent the logbook
 * started. A value is set on an InputItem and saved through onBackPressed, then a
 * RESULT_FIRST_USER result is delivered to the logbook. The tests then check the month file, the
 * statistics, the mail hand-off, the bolus calculator, the reminder alarm and the statistics pane.
 * Before each test the shared context is set and the logbook tab is built; after each test the
 * database mutex is freed.
 */
package com.fennenex.app.logbook;

import static com.fennenex.app.host.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenex.app.chart.DiaryWriterHelper;
import com.fennenex.app.chart.SingleStatisticController;
import com.fennenex.app.gui.bolusrechner.BolusRechnerActivity;
import com.fennenex.app.gui.inputscreen.InputScreenActivity;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.inputscreen.list.EntryListAdapter;
import com.fennenex.app.gui.inputscreen.list.InputListView;
import com.fennenex.app.gui.lib.fields.InputFormView;
import com.fennenex.app.gui.lib.navbar.NavStackBar;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.tab.LogbookActivity;
import com.fennenex.app.gui.tab.StatisticActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.BolusCalculator;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.readings.StatsRefresher;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.sync.SyncMutex;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LogbookInputTest {

	private Context ctx;
	private LogbookActivity logbook;
	private LogbookLayout layout;
	private Intent editorIntent;

	@Before
	public void openLogbookTab() {
		ctx = RuntimeEnvironment.getApplication();
		// Main's start sets the shared context before its tabs build their views
		ContextHolder.setContext(ctx);
		// LogbookLayout is read through its shared instance only after the tab has been built.
		logbook = Robolectric.buildActivity(LogbookActivity.class).setup().get();
		layout = LogbookLayout.getInstance();
	}

	@After
	public void freeDatabaseMutex() {
		// a failed test may leave the editor's lock taken
		SyncMutex.getDatabaseMutex().tryAcquire();
		SyncMutex.getDatabaseMutex().release();
	}

	/**
	 * Leaves the editor through the left button of its NavStackBar without saving, as the
	 * empty-day test confirms.
	 */
	private static void cancel(InputScreenActivity input) {
		find(input.getWindow().getDecorView(), NavStackBar.class).getLeftButton().performClick();
	}

	/** Opens the entry editor from the logbook's plus button path on the given day. */
	private InputScreenActivity openEditor(int date) {
		// The intent the logbook starts is kept in editorIntent so typeGlucoseAndSave can deliver
		// the editor's result under it.
		layout.loadDate(date);
		layout.openEntryEditor(Integer.MAX_VALUE);
		editorIntent = shadowOf(logbook).getNextStartedActivity();
		return Robolectric.buildActivity(InputScreenActivity.class, editorIntent).setup().get();
	}

	/**
	 * Linear search of the editor list's items by id that returns null when no item matches; id 1
	 * is the glucose row and id 4 the bolus row in these tests.
	 */
	private static InputItem item(InputScreenActivity input, int id) {
		EntryListAdapter adapter = (EntryListAdapter) find(input.getWindow().getDecorView(), InputListView.class).getAdapter();
		for (Object o : adapter.getItems()) {
			if (((InputItem) o).getId() == id) {
				return (InputItem) o;
			}
		}
		return null;
	}

	private void typeGlucoseAndSave(InputScreenActivity input, String value) {
		InputItem glucose = item(input, 1);
		// Both setValue and setModified are called before back is pressed; the logbook only takes
		// up the save once receiveResult delivers RESULT_FIRST_USER for the editor intent.
		glucose.setValue(value);
		glucose.setModified(true);
		input.onBackPressed();
		shadowOf(logbook).receiveResult(editorIntent, Activity.RESULT_FIRST_USER, null);
	}

	@Test
	public void entryTypedInInputScreenIsSavedToMonthFileAndShown() {
		InputScreenActivity input = openEditor(20240305);
		typeGlucoseAndSave(input, "123");

		// loadEntries reads the day again, then a fresh DiaryStore reads the same value back,
		// showing it reached the month file; setDate must return 0.
		layout.loadEntries();
		Vector entries = layout.getEntries();
		assertEquals(1, entries.size());
		assertEquals("123", SensorSlots.getSlot1((SensorSlots) entries.elementAt(0)).getValue());

		DiaryStore reader = DiaryStore.createInstance();
		assertEquals(0, reader.setDate(20240305, ctx));
		assertEquals("123", SensorSlots.getSlot1(reader.getDayAt(0)).getValue());
	}

	@Test
	public void glucoseOutsideLimitsHandsAnEmailToTheMailApp() {
		// With limits of 70 and 180, the value 250 lies above the maximum and must start an
		// ACTION_SENDTO mail to the receiver, with the @ encoded as %40 and the value in the
		// subject.
		AppSettings2.getInstance(ctx).setReceiverEmail("doc@example.org");
		AppSettings2.getInstance(ctx).setLimitMinEmail(70);
		AppSettings2.getInstance(ctx).setLimitMaxEmail(180);
		InputScreenActivity input = openEditor(20240307);
		typeGlucoseAndSave(input, "250");

		// The mail is started through the application context, so it is read from the
		// application's shadow rather than the logbook's.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:doc%40example.org", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("250"));
	}

	@Test
	public void calculatorResultGoesIntoTheBolusRow() {
		ProfileSettings profile = ProfileSettings.getInstance(ctx);
		profile.setBloodGlucoseTargetMin(80);
		profile.setBloodGlucoseTargetMax(140);
		float[] corr = new float[24];
		Arrays.fill(corr, 40f);
		profile.setCorrectionRules(corr);
		float[] be = new float[24];
		Arrays.fill(be, 1.5f);
		profile.setBeFactors(be);
		// The last saved glucose of 190 and BE of 4 prefill the calculator, as the glucose field
		// check shows.
		AppSettings2.getInstance(ctx).setLastSavedBzValue("190");
		AppSettings2.getInstance(ctx).setLastSavedBeValue("4");
		AppSettings2.getInstance(ctx).setLastSavedValueTime(1230);

		InputScreenActivity input = openEditor(20240308);
		BolusRechnerActivity.designMode = false;
		ActivityController<BolusRechnerActivity> calculator = Robolectric.buildActivity(BolusRechnerActivity.class).setup();
		InputFormView form = find(calculator.get().getWindow().getDecorView(), InputFormView.class);
		assertEquals("190", find(form, EditText.class).getText().toString()); // the glucose field
		// Pausing the calculator publishes its result: the target 80 to 140 has mid-point 110, so
		// 80 / 40 = 2 correction units plus 4 * 1.5 = 6 gives 8.
		calculator.pause();
		// (190 - 110) / 40 correction + 4 BE * 1.5
		assertEquals("8", BolusCalculator.getMeasuredValue());

		// Delivering the calculator's result to the editor under request code 1 copies the value
		// into row 4; the editor is then cancelled so nothing is saved.
		input.onActivityResult(1, Activity.RESULT_FIRST_USER, null);
		assertEquals("8", item(input, 4).getValue());
		cancel(input);
	}

	@Test
	public void dayWithoutEntriesShowsNoColumnsAndATapOpensANewEntry() {
		// On an empty day, opening the editor at index 0 leaves selectedEntry null and the editor
		// starts with a blank glucose value.
		layout.loadDate(20240306);
		layout.loadEntries();
		assertEquals(0, layout.getEntries().size());

		layout.openEntryEditor(0);
		assertNull(LogbookLayout.selectedEntry);
		InputScreenActivity input = Robolectric.buildActivity(InputScreenActivity.class,
				shadowOf(logbook).getNextStartedActivity()).setup().get();
		assertEquals("", item(input, 1).getValue());
		// cancel leaves the day empty
		cancel(input);
		// reloadEntries followed by loadEntries reads the day from storage again, confirming
		// nothing was written.
		layout.reloadEntries();
		layout.loadEntries();
		assertEquals(0, layout.getEntries().size());
	}

	@Test
	public void pagingAcrossMonthEndLoadsTheNextMonthFile() {
		InputScreenActivity input = openEditor(20240201);
		typeGlucoseAndSave(input, "99");

		// 31 January shows nothing, because the entry was saved on 1 February.
		layout.loadDate(20240131);
		layout.loadEntries();
		assertEquals(0, layout.getEntries().size());

		layout.showImportError(); // next day
		// The store's calendar must cross the month end into February, and the entry saved there
		// must load.
		assertEquals(20240201, androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(ctx).getCalendar()));
		layout.loadEntries();
		assertEquals("99", SensorSlots.getSlot1((SensorSlots) layout.getEntries().elementAt(0)).getValue());

		layout.showExportError(); // previous day
		assertEquals(20240131, androidx.core.app.AppHelpers.dateOf(DiaryStore.getInstance(ctx).getCalendar()));
	}

	@Test
	public void savedEntryReachesTheStatisticsAndTheTrend() throws Exception {
		// Three readings are written for today, and the statistics tab is built only after the
		// period is set; the test waits for the background reload to finish before counting.
		int today = DiaryWriterHelper.daysAgo(0);
		DiaryWriterHelper.write(ctx, new int[][] { { today, 1, 100 }, { today, 2, 110 }, { today, 3, 120 } });
		AppSettings2.getInstance(ctx).setStatistikZeitraum(2); // today
		ActivityController<StatisticActivity> tab = Robolectric.buildActivity(StatisticActivity.class).setup();
		DiaryWriterHelper.waitFor(() -> !AppSettings.getInstance().isReloadNeeded());
		assertEquals(3, StatsRefresher.instance.getDailyReport().getReadingCount());
		AppSettings.getInstance().setTrendChanged(false); // as the trend tab leaves it after a refresh

		// Saving a fourth reading through the editor must enable the trend, and pausing then
		// resuming the tab reloads it so the count becomes 4.
		typeGlucoseAndSave(openEditor(today), "130");

		assertTrue(AppSettings.getInstance().isTrendEnabled());
		tab.pause().resume();
		DiaryWriterHelper.waitFor(() -> !AppSettings.getInstance().isReloadNeeded());
		assertEquals(4, StatsRefresher.instance.getDailyReport().getReadingCount());
	}

	@Test
	public void backFromTheGlucoseEditorOffersTheReminder() {
		AppSettings2.getInstance(ctx).setZeigeErinnerung(true);
		// With the reminder on and overlay drawing allowed, tapping the glucose row starts a
		// NavigationBarActivity editor for the value.
		ShadowSettings.setCanDrawOverlays(true);
		InputScreenActivity input = openEditor(DiaryWriterHelper.daysAgo(0));
		InputListView list = find(input.getWindow().getDecorView(), InputListView.class);
		int row = 0;
		// Walks adapter positions until the item is the glucose InputItem itself, compared by
		// identity.
		while (list.getAdapter().getItem(row) != item(input, 1)) {
			row++;
		}
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		NavigationBarActivity editor = Robolectric.buildActivity(NavigationBarActivity.class,
				shadowOf(input).getNextStartedActivity()).setup().get();
		find(editor.getWindow().getDecorView(), EditText.class).setText("60");

		// Pressing back with 60 entered shows the reminder consent dialog once the looper idles.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(consent.isShowing());
		// Android prepares a managed dialog once its content is made, Robolectric before that: the
		// prepare step again, as Android runs it, finds the input field and watches it.
		AlertManager.updateDialog(shadowOf(editor).getLastShownDialogId(), editor, consent);
		find(consent.getWindow().getDecorView(), EditText.class).setText("20"); // minutes
		consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Since 20 minutes were typed, the next alarm must fire more than 19 minutes from now; the
		// one-minute margin covers the time the test itself takes.
		assertTrue(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 19 * 60000L);
		cancel(input);
	}

	@Test
	public void oneWeekButtonCountsTheWholeWeekAndTheLayoutSettles() throws Exception {
		DiaryWriterHelper.write(ctx, new int[][] { { DiaryWriterHelper.daysAgo(3), 800, 100 },
				{ DiaryWriterHelper.daysAgo(0), 800, 123 } });
		// The bar's third child is tapped twice: the first tap shows the statistics pane with
		// today's single reading, the second widens it to the week with both readings.
		NavigationBar bar = find(logbook.getWindow().getDecorView(), NavigationBar.class);
		bar.getChildAt(2).performClick(); // statistics: logbook, 1 day, 1 week, 2 weeks, 4 weeks
		SingleStatisticController pane = find(logbook.getWindow().getDecorView(), SingleStatisticController.class);
		TextView values = (TextView) pane.getChildAt(1);
		DiaryWriterHelper.waitFor(() -> values.getText().length() > 0);
		assertTrue(values.getText().toString(), values.getText().toString().contains(": 1,")); // today
		bar.getChildAt(2).performClick(); // 1 week
		DiaryWriterHelper.waitFor(() -> values.getText().toString().contains(": 2,"));
		shadowOf(Looper.getMainLooper()).idle(); // returns once the pane's layout settles

		// Over the week both readings count, and (100 + 123) / 2 = 111.5.
		assertTrue(values.getText().toString(), values.getText().toString().contains(": 2, Mean: 111.5")); // as the statistics tab
	}
}
