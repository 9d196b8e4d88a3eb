/*
 * Runs on the Timer thread when a BitmapButton press lasts long enough, flagging the press as long
 * and starting the picker's repeat.
 */
package com.fennenex.app.gui.lib;

import java.util.TimerTask;

class LongPressTask extends TimerTask {
    final BitmapButton owner;

    LongPressTask(BitmapButton owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.longPressed = true;

        ((SDTimerPicker) owner.pickerListener).startRepeat(owner);
    }
}
