/*
 * Transparent button that draws the cached info bitmap as a centered square. The square is
 * ICON_SIZE, or the smaller view side when the view is narrower or shorter than that.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.Button;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.DrawableCache;

public class IconButton extends Button {
	/**
	 * 25 density-independent units in pixels: 50 at density 2.
	 */
	public static final int ICON_SIZE = (int) (25 * BleUtils
			.getDisplayMetrics().density);
	/**
	 * Covers the whole cached bitmap; it is measured once, when the class loads.
	 */
	private static final Rect sourceRect = new Rect(0, 0, DrawableCache
			.getInfoButton().getWidth(), DrawableCache.getInfoButton()
			.getHeight());
	/**
	 * Shared by every instance and overwritten on each draw.
	 */
	private static final Rect destRect = new Rect(0, 0, 0, 0);

	public IconButton(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onDraw(Canvas canvas) {
		final Bitmap icon = DrawableCache.getInfoButton();
		int iconSize = -1;
		// A 40 x 30 view at ICON_SIZE 50 gives iconSize 30, left 5, top 0.
		if (getWidth() < ICON_SIZE) {
			iconSize = getWidth();
		}
		if (getHeight() < ICON_SIZE && (iconSize == -1 || getHeight() < iconSize)) {
			iconSize = getHeight();
		}
		int left, top;
		if (iconSize == -1) {
			iconSize = ICON_SIZE;
			left = (getWidth() - iconSize) / 2;
			top = (getHeight() - iconSize) / 2;
		} else {
			left = (getWidth() - iconSize) / 2;
			top = (getHeight() - iconSize) / 2;
		}
		destRect.left = left;
		destRect.top = top;
		destRect.right = left + iconSize;
		destRect.bottom = top + iconSize;
		canvas.drawBitmap(icon, sourceRect, destRect, null);
	}
}
