/*
 * Handles messages on the looper it is given and turns each message, whatever its content, into a
 * picker onClick on the anchor view.
 */
package com.fennenex.app.gui.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PickerHandler extends Handler {
    final SDTimerPicker picker;

    PickerHandler(SDTimerPicker picker, Looper looper) {
        super(looper);

        this.picker = picker;
    }

    @Override
    public void handleMessage(Message msg) {
        picker.onClick(picker.anchorView);
    }
}
