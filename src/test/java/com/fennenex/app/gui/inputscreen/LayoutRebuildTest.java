/*
 * Robolectric tests that open NavigationBarActivity on a numbered screen and check two things:
 * lists rebuilt after a data or settings change are laid out (height above zero), and lists shown
 * after a pause and resume still take taps. Each test first sets static state on the screen
 * classes (ContextHolder, SportInputView, SingleChoiceInputScreen or ListNavView), then opens the
 * activity. open() starts the activity through the "ViewToShow" Intent extra and drains the main
 * looper. resumedTwice() adds one pause and resume cycle. touch() sends a down and up pair 50 ms
 * apart at a row's middle.
 */
package com.fennenex.app.gui.inputscreen;

import static com.fennenex.app.host.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fennenex.app.gui.lib.ListNavView;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.TitleSubtitleRow;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.storage.RecordStore;

import java.util.Arrays;
import java.util.Vector;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayoutRebuildTest {

	@Test
	public void listRebuiltAfterDeletingAStoredSportIsLaidOut() {
		Context context = RuntimeEnvironment.getApplication();
		ContextHolder.setContext(context);
		// Two records are stored under id 901, the same id given to the item below, so deleting
		// one should leave exactly one record for getRecords(901).
		RecordStore.getInstance(context).addRecord(901, "Run", context);
		RecordStore.getInstance(context).addRecord(901, "Bike", context);
		InputItem item = new InputItem();
		item.setId(901);
		SportInputView.setCurrentItem(item);
		SportInputView.setSummaryView(new KeyValueRow(context));
		SportInputView.setScreenTitle("Sport");
		NavigationBarActivity activity = open(22).get();
		SportInputView page = (SportInputView) activity.getContentView().getPage();
		ItemListView table = find(page, ItemListView.class);
		// A height above zero means the list was measured and laid out; the same check is repeated
		// on the rebuilt list.
		assertTrue(table.getHeight() > 0);

		// long press on the first stored sport, then confirm the delete
		page.onItemLongClick(table, table.getAdapter().getView(1, null, table), 1, 1);
		// The page's dialog handler is called directly with a null dialog and BUTTON_POSITIVE
		// instead of tapping a real button. Idling the main looper then runs whatever was posted,
		// so the rebuilt list is in place before it is looked up.
		page.onClick((DialogInterface) null, DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();

		ItemListView rebuilt = find(page, ItemListView.class);
		// assertNotSame shows the list view was replaced rather than updated in place, so the
		// height check below is about a newly built view.
		assertNotSame(table, rebuilt);
		assertEquals(1, RecordStore.getInstance(context).getRecords(901).size());
		assertTrue(rebuilt.getHeight() > 0);
	}

	@Test
	public void choiceListTakesATapAfterTheScreenIsResumed() {
		Context context = RuntimeEnvironment.getApplication();
		ContextHolder.setContext(context);
		InputItem item = new InputItem();
		// Three options with "a" selected, so a tap on "b" should move the selection to index 1.
		item.setOptions(new Vector<Object>(Arrays.asList("a", "b", "c")));
		item.setSelectedIndex(0);
		SingleChoiceInputScreen.setItem(item);
		SingleChoiceInputScreen.setTitle("Choice");
		SingleChoiceInputScreen.setListener(new TitleSubtitleRow(context));
		// The extra pause and resume means the tap reaches the list as it stands after the screen
		// resumes.
		ActivityController<NavigationBarActivity> controller = resumedTwice(2);

		ItemListView list = find(controller.get().getContentView(), ItemListView.class);
		// Child 3 counts spacer, header, "a" and "b", so the tap hits option "b", which has option
		// index 1.
		touch(list, list.getChildAt(3)); // spacer, header, a, b

		controller.pause();
		assertEquals(1, item.getSelectedIndex());
	}

	@Test
	public void eventValueListTakesATapAfterTheScreenIsResumed() {
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
		// Two items with one false flag each; with finish on select, a tap on the second item
		// should give index 1 and finish the activity.
		ListNavView.setItems(new Vector<Object>(Arrays.asList("7    small", "12   large")));
		ListNavView.setSelection(new Vector<Object>(Arrays.asList(false, false)));
		ListNavView.setTitle("Event");
		ListNavView.setFinishOnSelect(true);
		ActivityController<NavigationBarActivity> controller = resumedTwice(34);

		ListView list = find(controller.get().getContentView(), ListView.class);
		// Child 2 is the second item, "12   large", after the spacer and the first item.
		touch(list, list.getChildAt(2)); // spacer, 7, 12
		assertEquals(1, ListNavView.getSelectedIndex());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void listsRebuiltWhenTheirScreenResumesAreLaidOut() {
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
		// 14: statistic settings after a date format change; 18: tools after a language change
		for (int viewToShow : new int[] { 14, 18 }) {
			ActivityController<NavigationBarActivity> controller = open(viewToShow);
			ListView before = find(controller.get().getContentView().getPage(), ListView.class);
			AppSettings.getInstance().setDateLabelsDirty(true);
			AppSettings.getInstance().refreshAll();
			controller.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();

			ListView rebuilt = find(controller.get().getContentView().getPage(), ListView.class);
			assertNotSame(before, rebuilt);
			// The message names the screen, so a failure shows which of the two lists had no
			// height.
			assertTrue("screen " + viewToShow, rebuilt.getHeight() > 0);
		}
	}

	private static ActivityController<NavigationBarActivity> open(int viewToShow) {
		Context context = RuntimeEnvironment.getApplication();
		// setup() runs create, start, post-create, resume and visible; the "ViewToShow" extra
		// picks the screen.
		ActivityController<NavigationBarActivity> controller = Robolectric.buildActivity(NavigationBarActivity.class,
				new Intent(context, NavigationBarActivity.class).putExtra("ViewToShow", viewToShow)).setup();
		// Draining the main looper runs pending layout and posted work before the caller checks
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static ActivityController<NavigationBarActivity> resumedTwice(int viewToShow) {
		ActivityController<NavigationBarActivity> controller = open(viewToShow);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** A finger's tap on the row, down and up at its middle. */
	private static void touch(ListView list, View row) {
		// x is half the row's width. y is the row's top, which is relative to the list, plus half
		// its height; for example, top 120 and height 60 give y = 150 in list coordinates.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A 50 ms press stays shorter than the long-press timeout. The one-second idle afterwards
		// lets the delayed click and anything it posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
