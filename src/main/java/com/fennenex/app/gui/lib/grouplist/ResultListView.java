/*
 * Base list view with a pattern background, custom selector and no dividers or fading edges, which
 * fills whatever size its parent offers.
 */
package com.fennenex.app.gui.lib.grouplist;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.fields.Selector;

public class ResultListView extends ListView {

	public ResultListView(Context context) {
		super(context);

		this.setBackgroundDrawable(new PatternDrawable());
		this.setFadingEdgeLength(0);
		this.setDividerHeight(0);
		this.setSelector(new Selector());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Lays rows out directly, without ListView's own onLayout handling.
		this.layoutChildren();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		this.measureChildren(width, height);

		this.setMeasuredDimension(width, height);
	}
}
