/*
 * Runs on the UI thread once DelayedFocusTask's wait ends. It forces the soft keyboard onto the
 * ValueInputScreen's focused view, and only after that registers that screen as the edit field's
 * editor action listener.
 */
package com.fennenex.app.gui.inputscreen;

import android.view.inputmethod.InputMethodManager;

class FocusKeyboardTask implements Runnable {
    final DelayedFocusTask owner;

    FocusKeyboardTask(DelayedFocusTask inOwner) {
        owner = inOwner;
    }

    @Override
    public void run() {
        ((InputMethodManager) owner.owner.activity.getSystemService(owner.owner.activity.INPUT_METHOD_SERVICE)).showSoftInput(owner.owner
                .findFocus(), InputMethodManager.SHOW_FORCED);

        // Now react to the editor action of the input field
        ValueInputScreen.editField.getEditText().setOnEditorActionListener(owner.owner.self);
    }
}
