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

import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.TitleSubtitleRow;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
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
		// Two sports are stored under id 901. Deleting one below leaves 1.
		RecordStore.getInstance(context).addRecord(901, "Run", context);
		RecordStore.getInstance(context).addRecord(901, "Bike", context);
		InputItem item = new InputItem();
		item.setId(901);
		// The static screen state is set before the activity is built, because the page is created
		// during setup.
		SportInputView.setCurrentItem(item);
		SportInputView.setSummaryView(new KeyValueRow(context));
		SportInputView.setScreenTitle("Sport");
		NavigationBarActivity activity = Robolectric.buildActivity(NavigationBarActivity.class,
				new Intent(context, NavigationBarActivity.class).putExtra("ViewToShow", 22)).setup().get();
		// Lets the first layout pass finish, so the list has a real height to check.
		shadowOf(Looper.getMainLooper()).idle();
		SportInputView page = (SportInputView) activity.getContentView().getPage();
		ItemListView table = find(page, ItemListView.class);
		assertTrue(table.getHeight() > 0);

		// long press on the first stored sport, then confirm the delete
		page.onItemLongClick(table, table.getAdapter().getView(1, null, table), 1, 1);
		// The confirm handler is called directly with a null dialog, so it must not use its dialog
		// argument.
		page.onClick((DialogInterface) null, DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();

		ItemListView rebuilt = find(page, ItemListView.class);
		// The delete replaces the list view rather than updating it. The new view must be laid out
		// too, not left at height 0.
		assertNotSame(table, rebuilt);
		assertEquals(1, RecordStore.getInstance(context).getRecords(901).size());
		assertTrue(rebuilt.getHeight() > 0);
	}

	@Test
	public void choiceListTakesATapAfterTheScreenIsResumed() {
		Context context = RuntimeEnvironment.getApplication();
		ContextHolder.setContext(context);
		InputItem item = new InputItem();
		item.setOptions(new Vector<Object>(Arrays.asList("a", "b", "c")));
		item.setSelectedIndex(0);
		SingleChoiceInputScreen.setItem(item);
		SingleChoiceInputScreen.setTitle("Choice");
		SingleChoiceInputScreen.setListener(new TitleSubtitleRow(context));
		ActivityController<NavigationBarActivity> controller = Robolectric.buildActivity(NavigationBarActivity.class,
				new Intent(context, NavigationBarActivity.class).putExtra("ViewToShow", 2)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The tap is made after a pause and resume, which is the case under test.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		ItemListView list = find(controller.get().getContentView(), ItemListView.class);
		View row = list.getChildAt(3); // spacer, header, a, b
		// Centre of the row, with y taken in list coordinates from the row's top.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up share one down time and are 50 ms apart: a short tap, not a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A second of idle time lets the click that the list posts after the up event run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// The choice is only checked after pause.
		controller.pause();
		// Row 3 is option b, which is index 1.
		assertEquals(1, item.getSelectedIndex());
	}
}
