package com.fennenex.app.host;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;

import java.util.ArrayList;
import java.util.List;

/** Finds views on a screen, depth first, and taps list rows, as a user's touch reaches them. */
public final class Views {

	private Views() {
	}

	/** The first view of the type, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		// Depth first, with a parent before its children, so the outermost and earliest match
		// wins.
		List<T> found = findAll(v, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Every view of the type, in drawing order. */
	public static <T extends View> List<T> findAll(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(v, type, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			// A matching group is still searched, so nested views of the same type are returned
			// too.
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** Taps the list row of item index in the first section. */
	public static void tapRow(View root, int index) {
		// Needs a ResultListView with an ItemAdapter. Without one, this throws before the search
		// starts.
		ResultListView list = find(root, ResultListView.class);
		ItemAdapter adapter = (ItemAdapter) list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			// Start 0 is the first section and end is the row within it, so headers (end -1) and
			// spacers never match.
			if (adapter.getIndexPair(p).getStart() == 0 && adapter.getIndexPair(p).getEnd() == index) {
				list.performItemClick(adapter.getView(p, null, list), p, p);
				return;
			}
		}
		// Fails the test when the first section has no row with that index.
		fail("no row " + index);
	}
}
