/*
 * Paints a BlueNavButton background in three slices: fixed-width left and right corner slices at
 * the canvas clip edges, and a middle slice stretched between them. The owner's pressed flag
 * selects the pressed or normal bitmaps.
 */
package com.fennenex.app.gui.lib.navbar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class NavigationBarDrawable extends Drawable
{
	final BlueNavButton owner;
	
	NavigationBarDrawable(BlueNavButton owner)
	{
		super();
		
		this.owner = owner;
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		final Rect clip = canvas.getClipBounds();
		// These rectangles are static on BlueNavButton and rewritten on every draw, so every
		// drawable shares them.
		final Rect leftBounds = BlueNavButton.leftBounds, middleBounds = BlueNavButton.middleBounds, 
				rightBounds = BlueNavButton.rightBounds, leftPressedBounds = BlueNavButton.leftPressedBounds,
				middlePressedBounds = BlueNavButton.middlePressedBounds, 
				rightPressedBounds = BlueNavButton.rightPressedBounds;
		final int cornerWidth = BlueNavButton.cornerWidth;
		
		// For a clip from 0 to 200 with cornerWidth 12, the left slice spans 0 to 12, the middle
		// 12 to 188 and the right 188 to 200. The middle is non-empty only when the clip is wider
		// than twice cornerWidth.
		leftBounds.left = clip.left;
		leftBounds.top = clip.top;
		leftBounds.right = clip.left + cornerWidth;
		leftBounds.bottom = clip.bottom;

		middleBounds.left = leftBounds.right;
		middleBounds.top = clip.top;
		middleBounds.right = clip.right - cornerWidth;
		middleBounds.bottom = clip.bottom;
		
		rightBounds.left = middleBounds.right;
		rightBounds.top = clip.top;
		rightBounds.right = clip.right;
		rightBounds.bottom = clip.bottom;

		if (this.owner.pressed)
		{
			canvas.drawBitmap(BlueNavButton.leftPressedBitmap, leftPressedBounds, leftBounds, null);
			canvas.drawBitmap(BlueNavButton.middlePressedBitmap, middlePressedBounds, middleBounds, null);
			canvas.drawBitmap(BlueNavButton.rightPressedBitmap, rightPressedBounds, rightBounds, null);
		}
		else
		{
			canvas.drawBitmap(BlueNavButton.leftBitmap, leftPressedBounds, leftBounds, null);
			canvas.drawBitmap(BlueNavButton.middleBitmap, middlePressedBounds, middleBounds, null);
			canvas.drawBitmap(BlueNavButton.rightBitmap, rightPressedBounds, rightBounds, null);
		}
	}
	
	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha)
	{
		
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		
	}
}
