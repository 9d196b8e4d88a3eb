/*
 * Builds an ItemAdapter with one header and items in two sections, and checks how list positions
 * map to IndexPair values of section and row. Spacer rows give (-1, -1), the header gives
 * (section, -1) and items give (section, row). It also checks that spacers are disabled while item
 * rows are enabled, which view classes spacer and header positions return, and that clearing
 * leaves a single row.
 */
package com.fennenex.app.gui.lib.grouplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.LabelItem;
import com.fennenex.lib.items.PairItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

	/**
	 * Both sides get the same text, which is enough to tell the rows apart.
	 */
	private static PairItem pair(String text) {
		PairItem item = new PairItem();
		item.setFirst(text);
		item.setSecond(text);
		return item;
	}

	/**
	 * Start is compared as the section and end as the row within it.
	 */
	private static void assertPair(IndexPair pair, int start, int end) {
		assertEquals(start, pair.getStart());
		assertEquals(end, pair.getEnd());
	}

	@Test
	public void sectionsMapToIndexPairsAndRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ContextHolder.setContext(activity);
		ItemAdapter adapter = new ItemAdapter(activity);
		LabelItem header = new LabelItem();
		header.setLabel("Devices");
		adapter.addHeader(header);
		adapter.addItem(pair("a"), 0);
		adapter.addItem(pair("b"), 0);
		adapter.addItem(pair("c"), 1);

		// spacer, header, a, b, spacer, c, spacer
		assertEquals(7, adapter.getCount());
		assertPair(adapter.getIndexPair(0), -1, -1);
		assertPair(adapter.getIndexPair(1), 0, -1);
		assertPair(adapter.getIndexPair(2), 0, 0);
		assertPair(adapter.getIndexPair(3), 0, 1);
		assertPair(adapter.getIndexPair(4), -1, -1);
		assertPair(adapter.getIndexPair(5), 1, 0);
		assertPair(adapter.getIndexPair(6), -1, -1);
		// Position 4 is the spacer between sections and position 5 is item c.
		assertFalse(adapter.isEnabled(4));
		assertTrue(adapter.isEnabled(5));

		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		assertTrue(adapter.getView(0, null, list) instanceof BlankView);
		assertTrue(adapter.getView(1, null, list) instanceof TextBarLayout);
		assertTrue(adapter.getView(4, null, list) instanceof BlankView);

		adapter.clearItems();
		// After clearItems one row still remains, not an empty list.
		assertEquals(1, adapter.getCount());
	}
}
