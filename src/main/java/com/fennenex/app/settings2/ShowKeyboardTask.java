/*
 * Runs on the UI thread after DelayedKeyboardTask has waited. It forces the soft keyboard open for
 * the host's focused view, then sets the host's root as the editor-action listener on both rows'
 * edit texts.
 */
package com.fennenex.app.settings2;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {

    final DelayedKeyboardTask delayed;

    ShowKeyboardTask(DelayedKeyboardTask _delayed) {
        this.delayed = _delayed;
    }

    @Override
    public void run() {
        ((InputMethodManager) this.delayed.host.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.delayed.host
                .findFocus(), InputMethodManager.SHOW_FORCED);

        // Add action listener
        this.delayed.host.primaryRow.getEditText().setOnEditorActionListener(this.delayed.host.root);
        this.delayed.host.secondaryRow.getEditText().setOnEditorActionListener(this.delayed.host.root);

    }
}
