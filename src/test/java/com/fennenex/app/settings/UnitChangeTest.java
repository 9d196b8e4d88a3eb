/*
 * Changes the glucose unit on page 7 and checks that it is stored only when the page is left. It
 * then checks that page 9 shows the mg/dl target range in mmol/l without rewriting the stored
 * values. A second test checks that leaving page 8 in blind mode, with no row checked, keeps an
 * exchange factor that matches no row.
 */
package com.fennenex.app.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.fennenex.app.Main;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.ProfileSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnitChangeTest {

	private static ActivityController<NavigationBarActivity> open(int viewToShow) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationBarActivity.class);
		intent.putExtra("ViewToShow", viewToShow);
		return Robolectric.buildActivity(NavigationBarActivity.class, intent).setup();
	}

	/**
	 * Looks only at the direct children of page, unlike Views.find, so a deeper view is not found.
	 * A page that is not a ViewGroup throws ClassCastException.
	 */
	private static <T extends View> List<T> find(View page, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
			View child = ((ViewGroup) page).getChildAt(i);
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
		}
		return found;
	}

	@Test
	public void unitChangeSavedOnLeaveConvertsTheTargetRangeShown() {
		Context context = RuntimeEnvironment.getApplication();
		// Main sets up what its pages read (ContextHolder, sizes) before any page opens.
		Robolectric.buildActivity(Main.class).setup();
		// The target range is stored in mg/dl.
		ProfileSettings.getInstance(context).setBloodGlucoseTargetMin(50);
		ProfileSettings.getInstance(context).setBloodGlucoseTargetMax(152);

		// VTS 7: tap "mmol / l" (position 2, after the top spacer and the mg/dl row), then leave.
		ActivityController<NavigationBarActivity> units = open(7);
		ItemListView list = find(units.get().getContentView().getPage(), ItemListView.class).get(0);
		View row = list.getAdapter().getView(2, null, list);
		list.performItemClick(row, 2, 2);
		// Right after the tap the stored unit is still 0; it becomes 1 only on pause.
		assertEquals(0, ProfileSettings.getInstance(context).getBloodGlucoseUnit());
		units.pause();
		assertEquals(1, ProfileSettings.getInstance(context).getBloodGlucoseUnit());

		// VTS 9 shows the stored mg/dl range in mmol/l; leaving it unedited keeps the stored values.
		ActivityController<NavigationBarActivity> range = open(9);
		List<LabelledEditCell> fields = find(range.get().getContentView().getPage(), LabelledEditCell.class);
		// 50 / 18 = 2.78 shows as "2.8", and 152 / 18 = 8.44 shows as "8.4".
		assertEquals("2.8", fields.get(0).getText());
		assertEquals("8.4", fields.get(1).getText());
		range.pause();
		// Converting the shown texts back would give 2.8 × 18 = 50.4 and 8.4 × 18 = 151.2. The
		// stored 152 surviving shows that the rounded display is not written back.
		assertEquals(50, ProfileSettings.getInstance(context).getBloodGlucoseTargetMin());
		assertEquals(152, ProfileSettings.getInstance(context).getBloodGlucoseTargetMax());
	}

	@Test
	public void blindModeLeaveWithNoRowCheckedKeepsTheExchangeFactor() {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(Main.class).setup();
		// Blind mode lives in the shared settings object, so the finally block turns it off again
		// for later tests.
		com.fennenex.lib.AppSettings2.getInstance(context).setBlindMode(true);
		try {
			// 12.5 matches no row of the 5..20 list, so none is checked.
			ProfileSettings.getInstance(context).setExchangeFactor(12.5f);
			open(8).pause();
			assertEquals(12.5f, ProfileSettings.getInstance(context).getExchangeFactor(), 0f);
		} finally {
			com.fennenex.lib.AppSettings2.getInstance(context).setBlindMode(false);
		}
	}
}
