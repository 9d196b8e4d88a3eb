/*
 * Button that draws a FrameDrawable background and keeps its own pressed state from touch events.
 * Static fields load the left, middle and right bitmaps in normal and selected forms once per
 * class, sharing them with every instance, together with bounds rectangles and an edge inset
 * scaled to screen density. onTouch presses on ACTION_DOWN or on a move inside the view while
 * unpressed, releases on a move outside, and ignores all other actions. It returns false on every
 * path, so Button's own touch handling, such as clicks, still runs.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.R;

public class GlassButton extends Button implements View.OnTouchListener {

	/**
	 * 8 density-independent pixels truncated to whole pixels; at density 1.5 this is 12.
	 */
	static final int edgeInset = (int) (BleUtils.getDisplayMetrics().density * 8.0F);

	static final Bitmap leftBitmap = BleUtils.loadBitmap(R.drawable.blue_glass_button_left);
	static final Bitmap rightBitmap = BleUtils.loadBitmap(R.drawable.blue_glass_button_right);

	static final Bitmap leftSelectedBitmap = BleUtils
			.loadBitmap(R.drawable.blue_glass_button_left_selected);

	static final Bitmap rightSelectedBitmap = BleUtils
			.loadBitmap(R.drawable.blue_glass_button_right_selected);

	static Bitmap middleBitmap = BleUtils.loadBitmap(R.drawable.blue_glass_button_middle);

	static Bitmap middleSelectedBitmap = BleUtils
			.loadBitmap(R.drawable.blue_glass_button_middle_selected);

	/**
	 * Selected-state bounds are sized to their bitmaps; the normal-state bounds below start as
	 * empty rectangles.
	 */
	static Rect leftSelectedBounds = new Rect(0, 0, leftSelectedBitmap.getWidth(),
			leftSelectedBitmap.getHeight());

	static Rect middleSelectedBounds = new Rect(0, 0, middleSelectedBitmap.getWidth(),
			middleSelectedBitmap.getHeight());

	static Rect rightSelectedBounds = new Rect(0, 0, rightSelectedBitmap.getWidth(),
			rightSelectedBitmap.getHeight());

	static Rect leftBounds = new Rect(0, 0, 0, 0);
	static Rect middleBounds = new Rect(0, 0, 0, 0);
	static Rect rightBounds = new Rect(0, 0, 0, 0);

	public GlassButton(Context context) {
		super(context);
		// The background is bound to this button, so invalidating the button redraws it with the
		// current state.
		setBackgroundDrawable(new FrameDrawable(this));
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
			if (ev.getAction() != MotionEvent.ACTION_MOVE) {
				return false;
			}

			// Event coordinates are relative to the view, so anything below 0 or beyond the width
			// or height is outside it.
			if (ev.getX() < 0 || ev.getY() < 0 || ev.getX() > getWidth()
					|| ev.getY() > getHeight()) {
				if (pressed)
					setPressed(false);

				return false;
			}

			// A move inside an already pressed button changes nothing.
			if (pressed) {
				return false;
			}
		}

		setPressed(true);

		return false;
	}

	/**
	 * Mirrors the last value passed to setPressed so onTouch can tell whether to press or release.
	 */
	boolean pressed = false;

	@Override
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
		super.setPressed(pressed);
		// Invalidating redraws the view, including its background, with the new state.
		this.invalidate();
	}
}
