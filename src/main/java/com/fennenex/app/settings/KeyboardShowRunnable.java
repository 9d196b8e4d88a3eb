/*
 * Runs on the UI thread after the delay and forces the soft keyboard up for the focused view of
 * the target settings screen. It then installs that screen, through its self field, as the edit
 * field's editor action listener.
 */
package com.fennenex.app.settings;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class KeyboardShowRunnable implements Runnable
{
	final DelayedKeyboardRunnable outer;

	KeyboardShowRunnable(DelayedKeyboardRunnable outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		InputMethodManager imm = (InputMethodManager) this.outer.outer.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.outer.outer.findFocus(), InputMethodManager.SHOW_FORCED);

		// Install editor action handler
		this.outer.outer.editRow.getEditText().setOnEditorActionListener(this.outer.outer.self);
	}
}
