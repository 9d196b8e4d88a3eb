/*
 * Keeps a pressed flag in step with where the finger is, and repaints the button each time the
 * flag changes, so the background set in the constructor can draw the matching bitmaps. The
 * bitmaps, source rects and destination rects are static, so every BlueNavButton shares one copy.
 * Touch handling only sets the flag: it returns false, so the Button's own handling still runs.
 */
package com.fennenex.app.gui.lib.navbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fennenex.app.R;

import com.fennenex.lib.BleUtils;

/**
 * Button whose background is drawn by NavigationBarDrawable from three-slice bitmaps, switching
 * to the pressed set while a touch stays inside its bounds.
 */
public class BlueNavButton extends Button implements View.OnTouchListener {

    /**
     * Five density-independent pixels in device pixels, truncated: at density 1.5 this is 7.5,
     * stored as 7.
     */
    static final int cornerWidth = (int) (5.0f * BleUtils.getDisplayMetrics().density);

    /**
     * Loaded once, when the class is first initialized, and shared by every instance.
     */
    static Bitmap leftBitmap = BleUtils.loadBitmap(R.drawable.blue_round_rect_navigation_button_left);
    static Bitmap rightBitmap = BleUtils.loadBitmap(R.drawable.blue_round_rect_navigation_button_right);
    static Bitmap leftPressedBitmap = BleUtils.loadBitmap(R.drawable.blue_round_rect_navigation_button_left_pressed);
    static Bitmap rightPressedBitmap = BleUtils.loadBitmap(R.drawable.blue_round_rect_navigation_button_right_pressed);
    static Bitmap middleBitmap = BleUtils.loadBitmap(R.drawable.blue_round_rect_navigation_button_middle);
    static Bitmap middlePressedBitmap = BleUtils.loadBitmap(R.drawable.blue_round_rect_navigation_button_middle_pressed);

    /**
     * Each source rect covers a whole pressed bitmap, from (0,0) to its width and height.
     */
    static Rect leftPressedBounds = new Rect(0, 0,
            leftPressedBitmap.getWidth(), leftPressedBitmap.getHeight());
    static Rect middlePressedBounds = new Rect(0, 0,
            middlePressedBitmap.getWidth(), middlePressedBitmap.getHeight());

    static Rect rightPressedBounds = new Rect(0, 0,
            rightPressedBitmap.getWidth(), rightPressedBitmap.getHeight());

    /**
     * These start at zero size, and nothing in this class writes to them; as static fields they
     * are one set for all instances.
     */
    static Rect leftBounds = new Rect(0, 0, 0, 0);
    static Rect middleBounds = new Rect(0, 0, 0, 0);
    static Rect rightBounds = new Rect(0, 0, 0, 0);

    /**
     * Mirrors the last value given to setPressed.
     */
    boolean pressed = false;

    public BlueNavButton(Context context) {
        super(context);
        setBackgroundDrawable(new NavigationBarDrawable(this));
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Move coordinates are relative to this view, so a point counts as inside when 0 <= x <=
        // width and 0 <= y <= height; a point on an edge still counts. Up and cancel are not
        // handled here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if ((event.getX() < 0) || (event.getY() < 0)
                    || (event.getX() > getWidth())
                    || (event.getY() > getHeight())) {
                // setPressed is called only when the state flips, so a run of move events does not
                // repaint on every event.
                if (pressed) {
                    setPressed(false);
                }
            } else {
                if (!pressed) {
                    setPressed(true);
                }
            }
        }
        // Returning false lets the view's own onTouchEvent run as well, so clicks still fire.
        return false;
    }

    @Override
    public void setPressed(boolean pressed) {
        // The flag is stored before invalidate, so the redraw that follows reads the new value.
        this.pressed = pressed;
        super.setPressed(pressed);
        invalidate();
    }

}
