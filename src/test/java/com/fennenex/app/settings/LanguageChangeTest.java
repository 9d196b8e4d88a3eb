/*
 * Switches the app language to German from settings page 10 and checks that Main's tab labels then
 * show the localizer's German texts. The language is reset to English after the test and also
 * before it, so the label captured first is known to be the English one.
 */
package com.fennenex.app.settings;

import static com.fennenex.app.host.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennenex.app.Main;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.text.Localizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {

	private static String tabLabel(TabHost tabHost, int index) {
		// Reads the title TextView inside the tab's indicator view; an indicator without that id
		// would throw.
		return ((TextView) tabHost.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.title)).getText().toString();
	}

	@After
	public void backToEnglish() {
		Context context = RuntimeEnvironment.getApplication();
		AppSettings2.getInstance(context).setLanguage("EN");
		// The Localizer is reloaded as well, because its shared instance keeps the loaded texts
		// across tests.
		Localizer.getInstance(context).loadLanguage(context);
	}

	@Test
	public void choosingGermanReloadsTheTextsAndRelabelsMainsTabs() {
		backToEnglish();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabHost tabHost = main.getTabHost();
		// Tab 4 is made current so that its activity can serve as the intent's context below.
		tabHost.setCurrentTab(4);
		String english = tabLabel(tabHost, 0);

		// VTS 10 from the app settings menu: tap "DE" (position 1, after the top spacer), then leave.
		Intent intent = new Intent(main.getLocalActivityManager().getCurrentActivity(), NavigationBarActivity.class);
		intent.putExtra("ViewToShow", 10);
		ActivityController<NavigationBarActivity> page = Robolectric.buildActivity(NavigationBarActivity.class, intent).setup();
		ListView list = find(page.get().getContentView().getPage(), ListView.class);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The stored language is checked only after pause, when the page has been left.
		page.pause();
		assertEquals("DE", AppSettings2.getInstance(main).getLanguage2());

		// The labels are read after switching back to tab 0.
		tabHost.setCurrentTab(0);
		assertEquals(Localizer.getInstance(main).getText(main, "5083"), tabLabel(tabHost, 0));
		assertEquals(Localizer.getInstance(main).getText(main, "28"), tabLabel(tabHost, 1));
		// Guards against both languages giving the same label text.
		assertNotEquals(english, tabLabel(tabHost, 0));
	}
}
