package com.fennenex.lib;

import com.fennenex.app.gui.lib.HintEditText;

import java.util.TimerTask;

/**
 * Timer task that asks its edit field to redraw, which toggles the caret on the main looper.
 */
public class CursorBlinkTask extends TimerTask {
	private HintEditText view;

	public void setView(HintEditText view) {
		this.view = view;
	}

	@Override
	public void run() {
		// The timer can fire before setView or after setView(null); nothing is redrawn then.
		if (view != null) {
			view.requestRedraw();
		}
	}
}
