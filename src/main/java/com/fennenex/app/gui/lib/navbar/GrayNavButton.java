/*
 * Draws a gray rounded button from three bitmap slices, with an optional icon in the middle;
 * GrayNavButtonBackground does the drawing by reading this class's static bitmaps and rects and
 * the per-button icon, flag and rect fields. The touch listener keeps the pressed flag matched to
 * whether the finger is inside the view, and each change calls invalidate. The destination rects
 * are static and are rewritten by every draw, so all gray buttons share them.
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

public class GrayNavButton extends Button implements View.OnTouchListener {

    /**
     * Five density-independent pixels in device pixels, truncated toward zero.
     */
    static final int cornerWidth = (int) (5.0f * BleUtils.getDisplayMetrics().density);

    static Bitmap leftBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_left);
    static Bitmap rightBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_right);
    static Bitmap leftPressedBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_left_pressed);
    static Bitmap rightPressedBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_right_pressed);
    static Bitmap middleBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_middle);
    static Bitmap middlePressedBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_middle_pressed);

    /**
     * The background also uses these pressed-slice sizes as the source rects when it draws the
     * plain slices.
     */
    static Rect leftPressedBounds = new Rect(0, 0,
            leftPressedBitmap.getWidth(), leftPressedBitmap.getHeight());
    static Rect middlePressedBounds = new Rect(0, 0,
            middlePressedBitmap.getWidth(), middlePressedBitmap.getHeight());
    static Rect rightPressedBounds = new Rect(0, 0,
            rightPressedBitmap.getWidth(), rightPressedBitmap.getHeight());

    /**
     * Rewritten from the canvas clip bounds at the start of each background draw, so they hold
     * only the last button drawn.
     */
    static Rect leftBounds = new Rect(0, 0, 0, 0);
    static Rect middleBounds = new Rect(0, 0, 0, 0);
    static Rect rightBounds = new Rect(0, 0, 0, 0);

    Bitmap icon;
    Bitmap pressedIcon;

    /**
     * sourceBounds is sized only by setIcon and is the source rect for every icon drawn;
     * destBounds is recomputed for each draw.
     */
    Rect sourceBounds = new Rect(0, 0, 0, 0);
    Rect destBounds = new Rect(0, 0, 0, 0);

    boolean pressed = false;

    public GrayNavButton(Context context) {
        super(context);
        setBackgroundDrawable(new GrayNavButtonBackground(this));
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Inside means 0 <= x <= width and 0 <= y <= height in view coordinates; leaving the
            // bounds clears pressed, and coming back sets it again.
            if ((event.getX() < 0) || (event.getY() < 0)
                    || (event.getX() > getWidth())
                    || (event.getY() > getHeight())) {
                if (pressed) {
                    setPressed(false);
                }
            } else {
                if (!pressed) {
                    setPressed(true);
                }
            }
        }
        // false lets Button's own touch handling run, so release and click are left to it.
        return false;
    }

    /**
     * A null icon leaves sourceBounds as it was, which keeps the size of the last non-null icon.
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;

        if (icon != null) {
            sourceBounds.right = icon.getWidth();
            sourceBounds.bottom = icon.getHeight();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        super.setPressed(pressed);
        invalidate();
    }

    /**
     * The background draws this bitmap through sourceBounds, which only setIcon sizes.
     */
    public void setPressedIcon(Bitmap icon) {
        this.pressedIcon = icon;
    }
}
