package com.fennenex.app.gui.lib.navbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.ProfileSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarActivityTest {

	@Test
	public void pageSavesWhenTheActivityPausesAndNotAgainOnStop() {
		Context context = RuntimeEnvironment.getApplication();
		// Main sets the holder before any page is opened.
		ContextHolder.setContext(context);
		// Starts in kg, so the tap on lbs is a real change.
		ProfileSettings.getInstance(context).setKg(true);

		// VTS 6, the weight unit page: rows are spacer, kg, lbs, spacer.
		Intent intent = new Intent(context, NavigationBarActivity.class);
		intent.putExtra("ViewToShow", 6);
		ActivityController<NavigationBarActivity> controller =
				Robolectric.buildActivity(NavigationBarActivity.class, intent).setup();
		ItemListView list = (ItemListView) controller.get().getContentView().getPage().getChildAt(0);
		View row = list.getAdapter().getView(2, null, list);
		// Row 2 is lbs. The tap alone does not store it, so the setting still reads kg.
		list.performItemClick(row, 2, 2);
		assertTrue(ProfileSettings.getInstance(context).isWeightInKg());

		controller.pause();
		// The page writes its choice when the activity pauses.
		assertFalse(ProfileSettings.getInstance(context).isWeightInKg());

		// onStop after onPause leaves the page alone: a value set in between stays.
		ProfileSettings.getInstance(context).setKg(true);
		controller.stop();
		assertTrue(ProfileSettings.getInstance(context).isWeightInKg());
	}
}
