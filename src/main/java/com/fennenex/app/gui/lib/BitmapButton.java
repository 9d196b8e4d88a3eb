/*
 * Draws one bitmap stretched over the whole view and turns touches into clicks, or, when a picker
 * listener is set, into long presses. A press schedules a LongPressTask on a Timer. If the task
 * fires after 250 ms it sets longPressed and starts the picker's repeat. The release then stops
 * the repeat and skips the click.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.fennenex.lib.listeners.ClickListener;
import com.fennenex.lib.listeners.SimpleMarker;

import java.util.Timer;

public class BitmapButton extends View {
    private Bitmap bitmap;
    private Rect srcRect;
    private Rect dstRect;

    private ClickListener clickListener;
    SimpleMarker pickerListener;

    /**
     * Created on each press that has a picker listener; a non-null value makes the release handler
     * cancel it and stop the picker's repeat.
     */
    private Timer longPressTimer;
    /**
     * Set by LongPressTask on the timer thread and read on release to decide whether the press
     * still counts as a click.
     */
    boolean longPressed;

    public BitmapButton(Context context, Bitmap bitmap) {
        super(context);

        this.bitmap = bitmap;
        // The whole bitmap is the source, and draw fills in the destination's right and bottom, so
        // the image scales to the view's current size.
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect = new Rect(0, 0, 0, 0);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setPickerListener(SimpleMarker pickerListener) {
        this.pickerListener = pickerListener;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.dispatchPopulateAccessibilityEvent(event);

        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        dstRect.right = getWidth();
        dstRect.bottom = getHeight();

        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;

            if (pickerListener != null) {
                longPressTimer = new Timer();
                // Returning true claims the gesture, so the matching up or cancel event comes back
                // here.
                longPressTimer.schedule(new LongPressTask(this), 250);

                return true;
            }

            if (clickListener != null) {
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (longPressTimer != null) {
                longPressTimer.cancel();

                ((SDTimerPicker) pickerListener).stopRepeat(this);

                if (!longPressed) {
                    clickListener.onClick(this);
                }

                return true;
            } else if (clickListener != null) {
                clickListener.onClick(this);

                return true;
            }
        }

        return false;
    }
}
