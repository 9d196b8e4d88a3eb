/*
 * Walks the setup tab of Main under Robolectric. It opens tab 4, taps every row of its list and
 * records the ViewToShow extra of each NavigationBarActivity intent started. It then opens three
 * of those pages as submenus to collect their rows as well. Every page code gathered this way is
 * built, its bar buttons are clicked and it is driven through pause, stop and destroy. A second
 * test checks that two rows start view intents, one through a rating dialog whose positive button
 * also sets a do-not-ask-again flag.
 */
package com.fennenex.app.menu;

import static com.fennenex.app.host.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fennenex.app.Main;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.SinglePageNavBar;
import com.fennenex.lib.AppSettings2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupMenuTest {

	/** Main with its setup tab (index 4) current; returns the tab's activity. */
	static Activity openSetupTab() {
		// setup() takes Main through create, start and resume, so its TabHost and tab activities
		// exist before a tab is chosen.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.getTabHost().setCurrentTab(4);
		// Switching the tab makes the LocalActivityManager start that tab's activity, which is
		// what gets returned here.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps every row of the page's list; returns the ViewToShow of each NavigationBarActivity started. */
	static List<Integer> tapRows(Activity activity, View page) {
		ListView list = find(page, ListView.class);
		List<Integer> shown = new ArrayList<Integer>();
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			// The adapter builds the row view that is passed in, so the click does not need the
			// list to have laid out its children. The position doubles as the row id.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
			// Each click pops at most one queued intent. Spacer rows, and rows that start some
			// other activity, add nothing. A missing extra shows up as -1.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent() != null
					&& NavigationBarActivity.class.getName().equals(started.getComponent().getClassName()))
				shown.add(started.getIntExtra("ViewToShow", -1));
		}
		return shown;
	}

	static ActivityController<NavigationBarActivity> open(Activity from, int viewToShow) {
		Intent intent = new Intent(from, NavigationBarActivity.class);
		intent.putExtra("ViewToShow", viewToShow);
		return Robolectric.buildActivity(NavigationBarActivity.class, intent).setup();
	}

	@Test
	public void setupRowsOpenTheirPagesAndEachPageBuildsWithWorkingBarButtons() {
		Activity setupTab = openSetupTab();
		// The expected row lists below hold with these two settings stored before any tap.
		AppSettings2.getInstance(setupTab).setEmailPin("empty");
		AppSettings2.getInstance(setupTab).setAppMode(3);

		assertEquals(Arrays.asList(3, 4, 18, 5), tapRows(setupTab, setupTab.getWindow().getDecorView()));
		// A mutable copy, since each submenu's rows are appended to it.
		List<Integer> all = new ArrayList<Integer>(Arrays.asList(3, 4, 18, 5));
		List<List<Integer>> expected = Arrays.asList(Arrays.asList(6, 7, 8, 9, 32),
				Arrays.asList(10, 11, 12, 39, 16, 23, 29, 37, 13, 24), Arrays.asList(19, 20));
		// Only the first three codes (3, 4 and 18) are opened as submenus; code 5 is only built in
		// the next loop. Afterwards the list holds 4 + 5 + 10 + 2 = 21 codes.
		for (int i = 0; i < 3; i++) {
			NavigationBarActivity menu = open(setupTab, all.get(i)).get();
			List<Integer> rows = tapRows(menu, menu.getContentView().getPage());
			assertEquals(expected.get(i), rows);
			all.addAll(rows);
		}

		for (int viewToShow : all) {
			ActivityController<NavigationBarActivity> controller = open(setupTab, viewToShow);
			SinglePageNavBar content = controller.get().getContentView();
			assertNotNull(content.getPage());
			for (Button button : new Button[] { content.getLeftButton(), content.getRightButton() })
				if (button != null && button.hasOnClickListeners())
					button.performClick();
			// The whole leave path runs before the next page is built, so each page's pause and
			// destroy work is exercised as well.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void rateRowAndNutritionLinkOpenWhatTheyOpen() {
		Activity setupTab = openSetupTab();
		ListView list = find(setupTab.getWindow().getDecorView(), ListView.class);

		// Row 5 (after the top spacer): the nutrition table in the browser.
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		Intent link = shadowOf(setupTab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://nutrition.example/iwk/frmNutrition.aspx", link.getDataString());

		// Row 6: the rating dialog; its rate button opens the store page and stops further prompts.
		list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work the click posted, so the store intent is queued before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent rate = shadowOf(setupTab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=" + setupTab.getPackageName(), rate.getDataString());
		assertTrue(setupTab.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
	}
}
