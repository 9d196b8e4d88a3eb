/*
 * Checks that ColorGrid reports the colour it was built with, that an ACTION_UP touch picks the
 * cell under it and passes that colour to the listener, and that selectColor sets a colour without
 * a touch. The grid is laid out at 800 by 400 first, so its cells have sizes to hit-test against.
 */
package com.fennenex.app.gui.lib.colorpicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;

import com.fennenex.lib.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorGridTest {

	@Test
	public void tappedCellBecomesTheChosenColour() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ContextHolder.setContext(activity);
		final int[] told = new int[1];
		// The listener writes into a one-element array because an anonymous class can only capture
		// effectively final locals.
		ColorGrid grid = new ColorGrid(activity, new ColorChangeListener() {
			public void setColor(int color, int saturation, int brightness) {
				told[0] = color;
			}
		}, 0xff0099cc);
		assertEquals(0xff0099cc, grid.getColor());

		grid.layout(0, 0, 800, 400);
		// Row 2 (full hues), column 2 of 8: hue 90.
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 250, 0));
		// Hue 90 at full saturation and value, computed with the same HSV conversion.
		int expected = Color.HSVToColor(new float[] { 90f, 1f, 1f });
		assertEquals(expected, grid.getColor());
		assertEquals(expected, told[0]);

		// Top-left cell of the gray row is white.
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(Color.WHITE, grid.getColor());

		// The Default button selects a colour without a tap.
		grid.selectColor(0xff0099cc);
		assertEquals(0xff0099cc, grid.getColor());
	}
}
