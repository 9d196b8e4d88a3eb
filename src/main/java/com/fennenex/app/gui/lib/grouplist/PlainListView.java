/*
 * ResultListView with choice mode off and child layout animation disabled.
 */
package com.fennenex.app.gui.lib.grouplist;

import android.content.Context;
import android.widget.ListView;

public class PlainListView extends ResultListView {

	public PlainListView(Context context) {
		super(context);

		this.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	@Override
	public boolean canAnimate() {
		return false;
	}
}
