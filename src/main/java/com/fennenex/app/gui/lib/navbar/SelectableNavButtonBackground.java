/*
 * Paints a SelectableNavButton: each draw splits the clip bounds into a left corner of
 * cornerWidth, a stretched middle and a right corner, then scales the matching slice bitmaps into
 * them. The icon is chosen from the button's flags: pressed shows pressedIcon, falling back to
 * icon. When not pressed, selected shows selectedIcon and otherwise shows icon. Each icon is
 * centred at its own size, with sourceBounds as the source rect. setAlpha and setColorFilter leave
 * drawing unchanged.
 */
package com.fennenex.app.gui.lib.navbar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class SelectableNavButtonBackground extends Drawable {
    final SelectableNavButton button;

    SelectableNavButtonBackground(SelectableNavButton button) {
        this.button = button;
    }

    @Override
    public void draw(Canvas canvas) {
        // Example: clip (0,0,120,36) with cornerWidth 5 gives left 0..5, middle 5..115, right
        // 115..120, each 36 high.
        Rect clipBounds = canvas.getClipBounds();
        SelectableNavButton.leftBounds.left = clipBounds.left;
        SelectableNavButton.leftBounds.top = clipBounds.top;
        SelectableNavButton.leftBounds.right = clipBounds.left
                + SelectableNavButton.cornerWidth;
        SelectableNavButton.leftBounds.bottom = clipBounds.bottom;

        SelectableNavButton.middleBounds.left = SelectableNavButton.leftBounds.right;
        SelectableNavButton.middleBounds.top = clipBounds.top;
        SelectableNavButton.middleBounds.right = clipBounds.right
                - SelectableNavButton.cornerWidth;
        SelectableNavButton.middleBounds.bottom = clipBounds.bottom;

        SelectableNavButton.rightBounds.left = SelectableNavButton.middleBounds.right;
        SelectableNavButton.rightBounds.top = clipBounds.top;
        SelectableNavButton.rightBounds.right = clipBounds.right;
        SelectableNavButton.rightBounds.bottom = clipBounds.bottom;

        // pressed is checked first, so a selected button that is being pressed shows the pressed
        // look.
        if (button.pressed) {
            canvas.drawBitmap(SelectableNavButton.leftPressedBitmap,
                    SelectableNavButton.leftPressedBounds,
                    SelectableNavButton.leftBounds, null);
            canvas.drawBitmap(SelectableNavButton.middlePressedBitmap,
                    SelectableNavButton.middlePressedBounds,
                    SelectableNavButton.middleBounds, null);
            canvas.drawBitmap(SelectableNavButton.rightPressedBitmap,
                    SelectableNavButton.rightPressedBounds,
                    SelectableNavButton.rightBounds, null);
            if (button.pressedIcon != null) {
                // Example: a 120x36 button with a 20x20 icon gives x = 50, y = 8, so the
                // destination is (50,8)-(70,28).
                int x = (button.getWidth() - button.pressedIcon.getWidth()) / 2;
                int y = (button.getHeight() - button.pressedIcon.getHeight()) / 2;

                button.destBounds.left = x;
                button.destBounds.top = y;
                button.destBounds.right = button.pressedIcon.getWidth() + x;
                button.destBounds.bottom = button.pressedIcon.getHeight() + y;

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
            canvas.drawBitmap(SelectableNavButton.leftBitmap,
                    SelectableNavButton.leftPressedBounds,
                    SelectableNavButton.leftBounds, null);
            canvas.drawBitmap(SelectableNavButton.middleBitmap,
                    SelectableNavButton.middlePressedBounds,
                    SelectableNavButton.middleBounds, null);
            canvas.drawBitmap(SelectableNavButton.rightBitmap,
                    SelectableNavButton.rightPressedBounds,
                    SelectableNavButton.rightBounds, null);

            // A selected button with no selectedIcon draws no icon at all; it does not fall back
            // to icon.
            if (button.selected) {
                if (button.selectedIcon != null) {
                    int x = (button.getWidth() - button.selectedIcon.getWidth()) / 2;
                    int y = (button.getHeight() - button.selectedIcon
                            .getHeight()) / 2;

                    button.destBounds.left = x;
                    button.destBounds.top = y;
                    button.destBounds.right = button.selectedIcon.getWidth()
                            + x;
                    button.destBounds.bottom = button.selectedIcon.getHeight()
                            + y;

                    // Source is sourceBounds, sized by setIcon, not by the selected bitmap.
                    canvas.drawBitmap(button.selectedIcon, button.sourceBounds,
                            button.destBounds, null);
                }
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
