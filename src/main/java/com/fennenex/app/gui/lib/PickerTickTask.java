/*
 * On each timer tick, posts an empty message to the picker's handler, so the click runs on that
 * handler's looper instead of the timer thread.
 */
package com.fennenex.app.gui.lib;

import java.util.TimerTask;

class PickerTickTask extends TimerTask {
    final SDTimerPicker picker;

    PickerTickTask(SDTimerPicker picker) {
        super();
        this.picker = picker;
    }

    @Override
    public void run() {
        picker.handler.obtainMessage().sendToTarget();
    }
}
