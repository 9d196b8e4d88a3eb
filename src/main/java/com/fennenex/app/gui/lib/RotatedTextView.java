package com.fennenex.app.gui.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

public class RotatedTextView extends TextView {

    /**
     * The angle in degrees to rotate the text.
     */
    private int angle;

    /**
     * The angle in radians to rotate the text.
     */
    private double radians;

    /**
     * The offsets to rotate the text.
     */
    private double offsetX, offsetY;

    /**
     * Flag to indicate if rotation is enabled.
     */
    private boolean rotationEnabled;

    /**
     * Create a new rotated text view with the given angle.
     * 
     * @param context
     * @param degrees
     *            the degrees to rotate the text.
     */
    public RotatedTextView(Context context, int degrees) {
        super(context);
        angle = degrees;
        radians = degrees * Math.PI / 180d;

        // Offset from the text size: at 90 degrees cos is 0, so hyp equals the text size and
        // offsetX is that size, offsetY 0.
        double hyp = getTextSize()
                - getTextSize() * Math.cos(radians);

        offsetX = hyp * Math.sin(radians);
        offsetY = hyp * Math.cos(radians);

        rotationEnabled = true;
    }

    /**
     * Set to enable or disable the drawing of rotated text.
     * 
     * @param enabled
     *            if enabled, then rotated text will be drawn, otherwise
     *            just normal text will be drawn.
     */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (rotationEnabled) {
            canvas.save();
            // Rotates about the right edge at one text height down; the translate that follows
            // moves the text back by the precomputed offsets.
            canvas.rotate(angle, getWidth(), getTextSize());

            canvas.translate(-1 * (float) offsetX, -1 * (float) offsetY);

            super.onDraw(canvas);

            // Restore pairs with save so later drawing on the canvas is not rotated.
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

}
