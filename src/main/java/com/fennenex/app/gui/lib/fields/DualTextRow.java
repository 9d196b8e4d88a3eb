/*
 * Shows two single-line TextViews side by side, a grey left caption and a right value in the app
 * font colour, over a rounded cell bitmap. onMeasure and onLayout split the width in half, and
 * after each the left text is ellipsized and the right text shrunk from 14 sp to fit its width.
 * onDraw picks the top, middle or bottom cell from iconType 1 to 3, in a selected or blank variant
 * depending on the flag set by setSelected; any other iconType draws no background.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class DualTextRow extends IconRowBase {

    private static final Rect sourceRect = new Rect(0, 0, 0, 0);
    private static final Rect destRect = new Rect(0, 0, 0, 0);

    public TextView leftText;

    public TextView rightText;

    private Context context;

    /**
     * Set only through setSelected; makes onDraw use the Selected cell bitmaps.
     */
    private boolean selected;

    public DualTextRow(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);

        // The left part:
        leftText = new TextView(context);
        leftText.setPadding(SpacingSizes.padding, 0, 10, 0);
        leftText.setTextColor(0xFF939393);
        leftText.setTextSize(14);
        leftText.setTypeface(typeface);
        leftText.setSingleLine();
        leftText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // The right part:
        rightText = new TextView(context);
        rightText.setPadding(0, 0, SpacingSizes.padding, 0);
        rightText.setTextColor(AppSettings2.getInstance(context).getFontColor());
        rightText.setTextSize(14);
        rightText.setTypeface(typeface);
        rightText.setSingleLine();
        rightText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addView(leftText);
        addView(rightText);
    }

    public void setRightText(String s) {
        // Re-reads the font colour on every update, so a changed setting shows with the next
        // value.
        rightText.setTextColor(AppSettings2.getInstance(context).getFontColor());
        rightText.setText(s);
        // Uses the width from the last layout, which is 0 before the first one.
        UnitFormatter.shrinkTextSize(rightText, rightText.getWidth(), 14f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;

        // Only iconType 1, 2 and 3 map to a bitmap; 0, the default, and 4 leave it null.
        if (selected) {
            if (iconType == 1) {
                bitmap = DrawableCache.getBlackCellTopSelected();
            } else if (iconType == 2) {
                bitmap = DrawableCache.getBlackCellMiddleSelected();
            } else if (iconType == 3) {
                bitmap = DrawableCache.getBlackCellBottomSelected();
            }
        } else {
            if (iconType == 1) {
                bitmap = DrawableCache.getBlackCellTopBlank();
            } else if (iconType == 2) {
                bitmap = DrawableCache.getBlackCellMiddleBlank();
            } else if (iconType == 3) {
                bitmap = DrawableCache.getBlackCellBottomBlank();
            }
        }
        if (bitmap == null) {
            return;
        }

        // Draw background:
        int w = getWidth();
        int offsetX = SpacingSizes.smallPadding;
        sourceRect.right = bitmap.getWidth();
        sourceRect.bottom = bitmap.getHeight();
        destRect.left = offsetX;
        // Equals w minus offsetX, leaving smallPadding on each side: w 320 with padding 8 draws x
        // 8 to 312.
        destRect.right = offsetX + w - offsetX * 2;
        destRect.bottom = getHeight();
        canvas.drawBitmap(bitmap, sourceRect, destRect, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // When the bounds are unchanged the children keep their previous frames and text sizes.
        if (changed == true) {
            int width = right - left;
            // Odd widths give the right text the extra pixel: 321 gives left 0 to 160 and right
            // 160 to 321.
            int middle = width / 2;
            leftText.layout(0, 0, middle, bottom - top);
            rightText.layout(middle, 0, width, bottom - top);
            UnitFormatter.ellipsizeView(leftText, leftText.getWidth());
            UnitFormatter.shrinkTextSize(rightText, rightText.getWidth(), 14f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int middle = width / 2;
        leftText.setWidth(middle);
        leftText.setHeight(height);
        rightText.setWidth(middle);
        rightText.setHeight(height);
        leftText.measure(middle, height);
        rightText.measure(middle, height);
        // getWidth here still returns the size from the previous layout, not middle.
        UnitFormatter.ellipsizeView(leftText, leftText.getWidth());
        UnitFormatter.shrinkTextSize(rightText, rightText.getWidth(), 14f);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Returns on a repeated state, so super.setPressed runs only on a change.
        if ((pressed && this.pressed) || (!pressed && !this.pressed)) {
            return;
        }
        this.pressed = (pressed == true) ? true : false;
        super.setPressed(pressed);
    }

    @Override
    public void setSelected(boolean selected) {
        // Stores the flag and redraws without calling super.setSelected, so the View's own
        // selected state is left as it was.
        this.selected = selected;
        invalidate();
    }
}
