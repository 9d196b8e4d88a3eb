/*
 * Shows a full-width TextView label with an IconButton laid over its right side, above a stretched
 * header bitmap from DrawableCache. onMeasure sizes the label to the whole measure spec, onLayout
 * centres a square button of iconSize vertically near the right edge, and onDraw paints the
 * background. contentWidth and offsetX are filled in once by whichever of onLayout or onDraw runs
 * first and are then kept, so the background keeps its first width if the row is later resized.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.app.gui.lib.IconButton;
import com.fennenex.lib.DrawableCache;

// Provides a label plus an icon button row.
public class ClickableRow extends ViewGroup {

    private TextView label;

    private IconButton button;

    /**
     * 5 dp turned into pixels with the system display density and truncated, e.g. density 2.0
     * gives 10 px; static, so shared by all rows.
     */
    private static final int padding = (int) (5.0f * Resources.getSystem().getDisplayMetrics() .density);

    /**
     * 150 dp in pixels (300 px at density 2.0), used as both the width and the height of the
     * button.
     */
    private static final int iconSize = (int) (150.0f * Resources.getSystem().getDisplayMetrics().density);

    private int offsetX = 0;

    private int contentWidth = 0;

    /**
     * Shared by every row and overwritten on each draw; left and top are never set, so they stay
     * 0.
     */
    private static final Rect sourceRect = new Rect(0, 0, 0, 0);

    private static final Rect destRect = new Rect(0, 0, 0, 0);

    private static Typeface typeface = Typeface.create("Helvetica",
            Typeface.NORMAL);

    public ClickableRow(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);

        // Create the row:
        label = new TextView(context);
        label.setPadding(SpacingSizes.outerPadding, 0, 0, 0);
        label.setTextColor(Color.WHITE);
        label.setTextSize(17);
        label.setTypeface(typeface);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button = new IconButton(context);
        addView(label);
        addView(button);
        // Placeholder only; contentWidth is still 0, so the first onLayout or onDraw replaces it
        // with smallPadding.
        offsetX = -1;
    }

    public void setDescription(String s) {
        // Goes on the button rather than the row, so accessibility announces it for the button.
        button.setContentDescription(s);
    }

    public void setClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setLabel(String s) {
        label.setText(s);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = DrawableCache.getBlackCellHeader();

        // Example: width 320 and smallPadding 8 give contentWidth 304 and offsetX 8, so the bitmap
        // covers x 8 to 312.
        if (contentWidth <= 0) {
            contentWidth = getWidth() - SpacingSizes.smallPadding * 2;
            offsetX = SpacingSizes.smallPadding;
        }

        // Draw the background:
        sourceRect.right = bitmap.getWidth();
        sourceRect.bottom = bitmap.getHeight();
        destRect.left = offsetX;
        destRect.right = offsetX + contentWidth;
        // destRect.top stays 0, so the bitmap is stretched over the full row height.
        destRect.bottom = getHeight();
        canvas.drawBitmap(bitmap, sourceRect, destRect, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The label spans the whole row; the button, added after it, is laid out on top of it.
        label.layout(0, 0, right - left, bottom - top);
        int imageSize = iconSize;
        // Centres the button: a 400 px row with a 300 px icon gives 50, and a row shorter than
        // iconSize gives a negative offset.
        int yOffset = ((bottom - top) - imageSize) / 2;
        // Right edge minus smallPadding and padding, minus half the sum of IconButton.ICON_SIZE
        // and iconSize, using integer division.
        int xOffset = (right - left) - SpacingSizes.smallPadding - padding - (IconButton.ICON_SIZE + imageSize) / 2;
        if (contentWidth <= 0) {
            contentWidth = (right - left) - SpacingSizes.smallPadding * 2;
            offsetX = SpacingSizes.smallPadding;
        }
        button.layout(xOffset, yOffset, xOffset + imageSize, imageSize + yOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        label.setWidth(width);
        label.setHeight(height);
        label.measure(width, height);
        setMeasuredDimension(width, height);
    }
}
