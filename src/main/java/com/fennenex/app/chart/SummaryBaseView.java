package com.fennenex.app.chart;

import android.content.Context;

import com.fennenex.app.gui.lib.AbstractActionLayout;

/**
 * Base class for summary views.
 */
public abstract class SummaryBaseView extends AbstractActionLayout {

	/**
	 * Constructor.
	 * 
	 * @param context - Context.
	 */
	public SummaryBaseView(Context context) {
		// Summary views add no behaviour of their own beyond the action layout.
		super(context);
	}
}
