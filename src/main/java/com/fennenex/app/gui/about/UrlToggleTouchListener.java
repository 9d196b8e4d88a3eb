package com.fennenex.app.gui.about;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Toggles the sync url between productive and staging system.
 */
class UrlToggleTouchListener implements View.OnTouchListener {

    final AboutView aboutView;
    final String    language;
    /**
     * Counts ACTION_DOWN events only; it starts at zero and is reset after each toggle.
     */
    int             tapCount;

    /**
     * Constructor.
     * 
     * @param aboutView has to be about view
     * @param language
     *            current language
     */
    UrlToggleTouchListener(AboutView aboutView, String language) {
        this.aboutView = aboutView;
        this.language = language;
        tapCount = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View view, MotionEvent e) {

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Every tenth tap on the logo switches the sync url.
            tapCount++;
            Log.d("Count", "Count" + tapCount);
            // The counter returns to zero before toggling, so a toggle fires on taps 10, 20, 30
            // and so on, not only once.
            if (tapCount == 10) {
                tapCount = 0;
                aboutView.toggleSyncUrl(language);
            }
            break;
        }
        // The touch is always consumed, whatever the action, so every later event of the gesture
        // also arrives here.
        return true;
    }
}
