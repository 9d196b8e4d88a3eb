/*
 * Stacks a SelectionView's option cells and then its PIN field as rows of one fixed height, taken
 * from a cached cell drawable, starting one spacing below the top. It holds no children of its
 * own, but reads options, hasPin, pinField and keyboardView from the owner's package fields, so
 * the owner must set them before the first measure or layout pass. When a number pad exists, it
 * gets the bottom strip, with a height that depends on orientation.
 */
package com.fennenex.app.gui.devices;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.lib.DrawableCache;

class ContentLayout extends ViewGroup {

	/**
	 * Source of every view this layout positions; read on each pass, never copied.
	 */
	final SelectionView owner;

	public ContentLayout(SelectionView owner, Context context) {
		super(context);
		this.owner = owner;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Each row takes the height of this drawable. With height 80 and spacing 40, two options
		// sit at 40..120 and 120..200, and the PIN field at 200..280.
		int itemHeight = DrawableCache.getBlackCellMiddleBlank().getHeight();
		int topMargin = SelectionView.spacing;
		ViewGroup child;
		for (int i = 0; i < owner.options.length; i++) {
			child = owner.options[i];
			child.layout(0, topMargin, right - left,
					topMargin + itemHeight);
			// The running top is not reset before the PIN block, so the PIN field sits directly
			// under the last option.
			topMargin += itemHeight;
		}
		if (owner.hasPin) {
			owner.pinField.layout(0, topMargin, right - left,
					topMargin + itemHeight);
			if (owner.keyboardView != null) {
				int keyboardHeight;
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					keyboardHeight = NumPadView.landscapePadHeight;
				} else {
					keyboardHeight = NumPadView.portraitPadHeight;
				}
				// Offsets are relative to this view, so the pad fills the last keyboardHeight
				// pixels of its own height.
				owner.keyboardView.layout(0, bottom - top - keyboardHeight,
						right - left, bottom - top);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		int itemHeight = DrawableCache.getBlackCellMiddleBlank().getHeight();
		for (int i = 0; i < owner.options.length; i++) {
			// Rows are measured with the same width and row height that onLayout gives them.
			owner.options[i].measure(width, itemHeight);
		}
		if (owner.hasPin) {
			owner.pinField.measure(width, itemHeight);
			if (owner.keyboardView != null) {
				int keyboardHeight;
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					keyboardHeight = NumPadView.landscapePadHeight;
				} else {
					keyboardHeight = NumPadView.portraitPadHeight;
				}
				owner.keyboardView.measure(width, keyboardHeight);
			}
		}
		// Reports exactly the size it was given, whatever the rows add up to.
		setMeasuredDimension(width, height);
	}

}
