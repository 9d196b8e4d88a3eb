/*
 * Exercises the navigation bar classes against a minimal TestPage. SinglePageNavBar builds its
 * left and right buttons from the page's NavItemConfig and wires their click listeners.
 * NavigationBar picks the right button's class from the label resource id. NavStackBar calls
 * onShow and onHide as pages are pushed, popped and destroyed. A fresh Activity is created and put
 * in ContextHolder before each test.
 */
package com.fennenex.app.gui.lib.navbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fennenex.lib.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

	/** A page that fills its NavItemConfig like the screens do and records its lifecycle. */
	static class TestPage extends NavigationScreen {
		final NavItemConfig item = new NavItemConfig();
		/**
		 * Counters for onShow and onHide calls, so the stack test can check exactly how often each
		 * page was shown or hidden.
		 */
		int shown, hidden;

		TestPage(Activity activity) {
			super(activity);
		}

		public NavItemConfig getNavigationItem() {
			return item;
		}

		public String getTitle() {
			return "Page";
		}

		public void onRefresh() {
		}

		@Override
		public void onShow() {
			shown++;
		}

		@Override
		public void onHide() {
			hidden++;
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
		}
	}

	private Activity activity;
	/**
	 * Holds the last view the shared listener received, so each click can be traced to the button
	 * that fired it.
	 */
	private final View[] clicked = new View[1];
	private final View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			clicked[0] = v;
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().get();
		ContextHolder.setContext(activity);
	}

	@Test
	public void barShowsAndRunsWhatThePageSets() {
		TestPage page = new TestPage(activity);
		page.item.setEnabled(true);
		page.item.setIconResId(1);
		page.item.setTitle("Back");
		page.item.setLeftClickListener(listener);
		page.item.setVisible(true);
		page.item.setLabelResId(0);
		page.item.setDescription("Save");
		page.item.setRightClickListener(listener);

		SinglePageNavBar bar = new SinglePageNavBar(activity);
		bar.setPage(page);

		// An enabled item with a title gives a BlueNavButton on the left, with that title as its
		// text.
		assertTrue(bar.getLeftButton() instanceof BlueNavButton);
		assertEquals("Back", bar.getLeftButton().getText().toString());
		assertEquals("Save", bar.getRightButton().getText().toString());
		bar.getLeftButton().performClick();
		assertSame(bar.getLeftButton(), clicked[0]);
		bar.getRightButton().performClick();
		assertSame(bar.getRightButton(), clicked[0]);

		// A button the page switches off is gone after the bar is read again.
		page.item.setVisible(false);
		// refreshBar reads the config again; with visible set to false, the right button becomes
		// null rather than merely hidden.
		bar.refreshBar();
		assertNull(bar.getRightButton());
	}

	@Test
	public void rightButtonSwitchesBetweenTextAndPlusModes() {
		NavigationBar bar = new NavigationBar(activity);
		NavItemConfig item = new NavItemConfig();
		item.setVisible(true);
		item.setDescription("Edit");

		bar.setItem(item);
		assertTrue(bar.getRightButton() instanceof BlueNavButton);

		// The buttons are cleared before each setItem so the right button is rebuilt from the
		// current config: label id 2 yields a GrayNavButton, and 0 brings back a BlueNavButton.
		bar.clearButtons();
		item.setLabelResId(2);
		bar.setItem(item);
		assertTrue(bar.getRightButton() instanceof GrayNavButton);

		bar.clearButtons();
		item.setLabelResId(0);
		bar.setItem(item);
		assertTrue(bar.getRightButton() instanceof BlueNavButton);
	}

	@Test
	public void poppedPageSavesAndTheOneBelowShows() {
		TestPage root = new TestPage(activity);
		TestPage top = new TestPage(activity);
		NavStackBar stack = new NavStackBar(activity);
		stack.pushPage(root);
		stack.pushPage(top);

		// Popping calls onHide on top once; at this point root has been shown once and never
		// hidden.
		stack.popPage();

		assertEquals(1, top.hidden);
		assertEquals(0, root.hidden);
		assertEquals(1, root.shown);

		// Only the root is left: popping again leaves it in place.
		stack.popPage();
		assertEquals(0, root.hidden);

		// destroyScreens hides the remaining root, which takes its hidden count to 1.
		stack.destroyScreens();
		assertEquals(1, root.hidden);
	}
}
