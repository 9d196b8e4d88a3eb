/*
 * Draws a rounded nav button from three bitmap slices, with a centred icon that depends on two
 * separate flags: pressed, which follows the finger, and selected, which only setSelectedState
 * changes. SelectableNavButtonBackground reads the static bitmaps and rects, plus each button's
 * flags, icons and rects, on every draw. Both setPressed and setSelectedState call invalidate, so
 * a change shows on the next draw. The plain corner slices use the gray corner resources; the
 * middle slice and all pressed slices use the selectable resources.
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

public class SelectableNavButton extends Button implements View.OnTouchListener {

    /**
     * Five density-independent pixels in device pixels, truncated.
     */
    static final int cornerWidth = (int) (5.0f * BleUtils.getDisplayMetrics().density);

    static Bitmap leftBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_left);
    static Bitmap rightBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_button_right);
    static Bitmap leftPressedBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_selectable_button_left_pressed);
    static Bitmap rightPressedBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_selectable_button_right_pressed);
    static Bitmap middleBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_selectable_button_middle);
    static Bitmap middlePressedBitmap = BleUtils.loadBitmap(R.drawable.gray_round_rect_navigation_selectable_button_middle_pressed);

    /**
     * The background also uses these pressed sizes as the source rects for the plain slices.
     */
    static Rect leftPressedBounds = new Rect(0, 0,
            leftPressedBitmap.getWidth(), leftPressedBitmap.getHeight());
    static Rect middlePressedBounds = new Rect(0, 0,
            middlePressedBitmap.getWidth(), middlePressedBitmap.getHeight());
    static Rect rightPressedBounds = new Rect(0, 0,
            rightPressedBitmap.getWidth(), rightPressedBitmap.getHeight());

    /**
     * Shared by every instance and overwritten from the clip bounds on each background draw.
     */
    static Rect leftBounds = new Rect(0, 0, 0, 0);
    static Rect middleBounds = new Rect(0, 0, 0, 0);
    static Rect rightBounds = new Rect(0, 0, 0, 0);

    Bitmap icon;
    Bitmap pressedIcon;
    Bitmap selectedIcon;

    /**
     * sourceBounds is sized only by setIcon and is the source rect for the plain, pressed and
     * selected icons alike.
     */
    Rect sourceBounds = new Rect(0, 0, 0, 0);
    Rect destBounds = new Rect(0, 0, 0, 0);

    boolean pressed = false;
    /**
     * Kept apart from View's own selected state; when drawing, pressed takes priority over
     * selected.
     */
    boolean selected = false;

    public SelectableNavButton(Context context) {
        super(context);
        setBackgroundDrawable(new SelectableNavButtonBackground(this));
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Inside means 0 <= x <= width and 0 <= y <= height; leaving clears pressed, and
            // coming back sets it again.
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
        // false lets Button's own touch handling still run, so release and click are handled
        // there.
        return false;
    }

    @Override
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        super.setPressed(pressed);
        invalidate();
    }

    /**
     * Reports the flag set by setSelectedState, not View.isSelected.
     */
    public boolean isSelectedState() {
        return selected;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;

        // A null icon leaves sourceBounds at the size of the last non-null icon.
        if (icon != null) {
            sourceBounds.right = icon.getWidth();
            sourceBounds.bottom = icon.getHeight();
        }
    }

    public void setPressedIcon(Bitmap icon) {
        this.pressedIcon = icon;
    }

    /**
     * Drawn through sourceBounds, which only setIcon sizes.
     */
    public void setSelectedIcon(Bitmap icon) {
        this.selectedIcon = icon;
    }

    public void setSelectedState(boolean selected) {
        this.selected = selected;
        // selected is read only at draw time, so invalidate is needed for the change to appear.
        invalidate();
    }
}
