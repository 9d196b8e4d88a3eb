/*
 * Keeps its own copy of the pressed state, updated with the view's state in setPressed, and
 * listens to its own touches. It presses on down, releases when a move leaves its bounds and
 * presses again when the move comes back. The listener always returns false, so events still reach
 * the view's own handling.
 */
package com.fennenex.app.logbook;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.fennenex.app.gui.lib.navbar.SelectableNavButton;

/**
 * A selectable navigation button that tracks its pressed state.
 */
public class NavigationButton
    extends SelectableNavButton {

    /**
     * Copy of the last setPressed value, which lets onTouch skip repeated calls.
     */
    private boolean pressed2;

    /**
     * Creates a new button.
     */
    public NavigationButton(Context context) {
        super(context);

        pressed2 = false;

        setOnTouchListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Cancel if the user moves outside of the button
            if (event.getX() < 0 || event.getY() < 0
                || event.getX() > getWidth() || event.getY() > getHeight()) {
                if (pressed2) {
                    setPressed(false);
                }

                // Outside the bounds, the button is released only if it is still pressed.
                return false;
            }

            if (!pressed2) {
                setPressed(true);
            }
        } else {
            // Up, cancel and other actions are left to the view's own handling.
            return false;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPressed(boolean pressed) {
        pressed2 = pressed;

        super.setPressed(pressed);

        invalidate();
    }
}
