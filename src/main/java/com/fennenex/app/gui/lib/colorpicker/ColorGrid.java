/*
 * Draws an 8 by 4 grid of colour cells and frames the cell whose colour equals the current one;
 * colorAt gives the same colour for a cell when drawing and when tapped. When a touch is released
 * its point is mapped to a cell, that colour becomes current and is passed to the listener with a
 * saturation and brightness in percent. selectColor sets the current colour from outside and only
 * redraws.
 */
package com.fennenex.app.gui.lib.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.fennenex.lib.BleUtils;

/**
 * Grid of colour cells: a gray row on top, then light, full and dark hues. A tap picks the cell's
 * colour and tells the listener.
 */
public class ColorGrid extends View {
    public static final int GRID_HEIGHT =
            (int) (160 * BleUtils.getDisplayMetrics().density);

    static final int COLUMNS = 8;
    static final int ROWS = 4;

    /**
     * Saturation and brightness in percent for the hue rows 1 to 3.
     */
    private static final int[] SATURATION = { 0, 50, 100, 100 };
    /**
     * Index 0 belongs to the gray row, where colorAt ignores both tables and onTouchEvent works
     * the brightness out from the column.
     */
    private static final int[] BRIGHTNESS = { 0, 100, 100, 60 };

    private ColorChangeListener listener;
    private int color;
    private Paint paint = new Paint();

    public ColorGrid(Context context, ColorChangeListener listener, int color) {
        super(context);

        this.listener = listener;
        this.color = color;
    }

    /**
     * The colour of a cell; row 0 runs from white to black.
     */
    static int colorAt(int row, int column) {
        if (row == 0) {
            // Integer steps from white to black: column 0 gives 255, column 3 gives 255 - 765 / 7
            // = 146, column 7 gives 0.
            int gray = 255 - column * 255 / (COLUMNS - 1);
            return Color.rgb(gray, gray, gray);
        }
        // Hues are 45 degrees apart, so column 2 is hue 90.
        return Color.HSVToColor(new float[] { column * 360f / COLUMNS,
                SATURATION[row] / 100f, BRIGHTNESS[row] / 100f });
    }

    public int getColor() {
        return color;
    }

    public void selectColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            // Clamping is needed because a release can land outside the view; with a width of 800,
            // x = 450 gives 3600 / 800 = column 4.
            int column = Math.min(COLUMNS - 1, Math.max(0, (int) event.getX() * COLUMNS / getWidth()));
            int row = Math.min(ROWS - 1, Math.max(0, (int) event.getY() * ROWS / getHeight()));

            selectColor(colorAt(row, column));

            // The gray row reports brightness falling with the column, for example 100 - 300 / 7 =
            // 58 for column 3, and saturation 0.
            int brightness = (row == 0) ? 100 - column * 100 / (COLUMNS - 1) : BRIGHTNESS[row];
            listener.setColor(color, SATURATION[row], brightness);
        }
        // True for every event, including ACTION_DOWN, so the view keeps receiving the gesture up
        // to its ACTION_UP.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = (float) getWidth() / COLUMNS;
        float cellHeight = (float) getHeight() / ROWS;

        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                int cellColor = colorAt(row, column);
                float left = column * cellWidth, top = row * cellHeight;

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(cellColor);
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, paint);

                // The chosen cell gets a frame in the opposite brightness.
                if (cellColor == color) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);
                    // Channel sums under 384, half of 765, count as dark and get a white frame:
                    // pure blue (255) is framed white, yellow (510) black. The match above is
                    // exact, so a colour not in the grid frames no cell.
                    paint.setColor(Color.red(color) + Color.green(color) + Color.blue(color) < 384
                            ? Color.WHITE : Color.BLACK);
                    // Inset by 2 pixels so the 3-pixel stroke stays inside the cell.
                    canvas.drawRect(left + 2, top + 2, left + cellWidth - 2, top + cellHeight - 2, paint);
                }
            }
        }
    }
}
