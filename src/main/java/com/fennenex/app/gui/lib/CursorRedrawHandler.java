/*
 * Handles each message on the given looper by invalidating and re-laying out the bound
 * HintEditText, then flipping its cursorOn flag, which CursorTextDrawable reads to decide whether
 * the caret line is drawn.
 */
package com.fennenex.app.gui.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CursorRedrawHandler extends Handler {

	final HintEditText view;

	CursorRedrawHandler(HintEditText view, Looper looper) {
		super(looper);
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		view.invalidate();
		view.requestLayout();
		view.forceLayout();
		view.cursorOn = !view.cursorOn;
	}
}
