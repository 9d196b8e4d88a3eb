/*
 * Paints a GrayNavButton: each draw first splits the canvas clip bounds into a fixed-width left
 * corner, a stretched middle and a right corner, then scales the matching slice bitmaps into those
 * three rects. The button's pressed flag picks the pressed slices, and it also picks the icon:
 * pressed uses pressedIcon, falling back to icon, while not pressed uses icon only. Every icon is
 * centred in the button at its own size. It reads the button's package-private fields directly.
 * setAlpha and setColorFilter leave drawing unchanged.
 */
package com.fennenex.app.gui.lib.navbar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class GrayNavButtonBackground extends Drawable {
    final GrayNavButton button;

    GrayNavButtonBackground(GrayNavButton button) {
        this.button = button;
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: clip (0,0,100,40) with cornerWidth 7 gives left 0..7, middle 7..93, right
        // 93..100, each the full height of 40.
        Rect clipBounds = canvas.getClipBounds();
        GrayNavButton.leftBounds.left = clipBounds.left;
        GrayNavButton.leftBounds.top = clipBounds.top;
        GrayNavButton.leftBounds.right = clipBounds.left
                + GrayNavButton.cornerWidth;
        GrayNavButton.leftBounds.bottom = clipBounds.bottom;

        GrayNavButton.middleBounds.left = GrayNavButton.leftBounds.right;
        GrayNavButton.middleBounds.top = clipBounds.top;
        GrayNavButton.middleBounds.right = clipBounds.right
                - GrayNavButton.cornerWidth;
        GrayNavButton.middleBounds.bottom = clipBounds.bottom;

        GrayNavButton.rightBounds.left = GrayNavButton.middleBounds.right;
        GrayNavButton.rightBounds.top = clipBounds.top;
        GrayNavButton.rightBounds.right = clipBounds.right;
        GrayNavButton.rightBounds.bottom = clipBounds.bottom;

        // Pressed slices are drawn first, so the icon is painted over them.
        if (button.pressed) {
            canvas.drawBitmap(GrayNavButton.leftPressedBitmap,
                    GrayNavButton.leftPressedBounds, GrayNavButton.leftBounds,
                    null);
            canvas.drawBitmap(GrayNavButton.middlePressedBitmap,
                    GrayNavButton.middlePressedBounds,
                    GrayNavButton.middleBounds, null);
            canvas.drawBitmap(GrayNavButton.rightPressedBitmap,
                    GrayNavButton.rightPressedBounds,
                    GrayNavButton.rightBounds, null);
            if (button.pressedIcon != null) {
                // Centring example: a 100x40 button with a 24x24 icon gives x = 38, y = 8, so the
                // destination is (38,8)-(62,32). When the icon is larger than the button, the
                // offset goes negative and the icon stays centred.
                int x = (button.getWidth() - button.pressedIcon.getWidth()) / 2;
                int y = (button.getHeight() - button.pressedIcon.getHeight()) / 2;

                button.destBounds.left = x;
                button.destBounds.top = y;
                button.destBounds.right = button.pressedIcon.getWidth() + x;
                button.destBounds.bottom = button.pressedIcon.getHeight() + y;

                // The source is sourceBounds, sized by setIcon, not the pressed icon's own size.
                canvas.drawBitmap(button.pressedIcon, button.sourceBounds,
                        button.destBounds, null);
            } else if (button.icon != null) {
                int x = (button.getWidth() - button.icon.getWidth()) / 2;
                int y = (button.getHeight() - button.icon.getHeight()) / 2;

                button.destBounds.left = x;
                button.destBounds.top = y;
                button.destBounds.right = button.icon.getWidth() + x;
                button.destBounds.bottom = button.icon.getHeight() + y;

                canvas.drawBitmap(button.icon, button.sourceBounds,
                        button.destBounds, null);
            }
        } else {
            // The plain slices are scaled from the pressed slices' source rects.
            canvas.drawBitmap(GrayNavButton.leftBitmap,
                    GrayNavButton.leftPressedBounds, GrayNavButton.leftBounds,
                    null);
            canvas.drawBitmap(GrayNavButton.middleBitmap,
                    GrayNavButton.middlePressedBounds,
                    GrayNavButton.middleBounds, null);
            canvas.drawBitmap(GrayNavButton.rightBitmap,
                    GrayNavButton.rightPressedBounds,
                    GrayNavButton.rightBounds, null);

            // When not pressed, only the plain icon is drawn; with no icon set, only the
            // background shows.
            if (button.icon != null) {
                int x = (button.getWidth() - button.icon.getWidth()) / 2;
                int y = (button.getHeight() - button.icon.getHeight()) / 2;

                button.destBounds.left = x;
                button.destBounds.top = y;
                button.destBounds.right = button.icon.getWidth() + x;
                button.destBounds.bottom = button.icon.getHeight() + y;

                canvas.drawBitmap(button.icon, button.sourceBounds,
                        button.destBounds, null);
            }
        }
    }

    @Override
    public int getOpacity() {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }
}
