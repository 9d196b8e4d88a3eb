/*
 * Shows one single-line label over a rounded cell bitmap and, when showIcon is set, a disclosure
 * arrow at the right edge. onDraw picks the cell from iconType 1 to 4 (top, middle, bottom, or a
 * single top-and-bottom cell) and draws nothing for other values. The label width always leaves
 * room for the arrow and innerPadding, whether the arrow is drawn or not. Pressing turns the label
 * white and release restores the app font colour.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class IconLabelRow extends IconRowBase {

    private static Rect sourceRect = new Rect();

    private static Rect destRect = new Rect();

    /**
     * Built when the class loads, so DrawableCache must already return the arrow bitmap at that
     * moment; covers the whole arrow.
     */
    private static Rect iconSourceRect = new Rect(0, 0, DrawableCache .getDisclosureArrow().getWidth(), DrawableCache .getDisclosureArrow().getHeight());

    private static Rect iconDestRect = new Rect();

    private TextView label;

    private Paint paint = new Paint();

    /**
     * Kept to re-read the app font colour when the row is released.
     */
    private Context context;

    /**
     * Fixed by the constructor; there is no setter.
     */
    private boolean showIcon = true;

    public IconLabelRow(Context context, boolean showIcon) {
        super(context);
        this.showIcon = showIcon;
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);
        // The label view:
        label = new TextView(context);
        label.setPadding(SpacingSizes.padding, 0, 0, 0);
        label.setTextColor(AppSettings2.getInstance(context).getFontColor());
        label.setTextSize(16f);
        label.setTypeface(typeface);
        label.setSingleLine();
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(label);
    }

    public void setLabel(String s) {
        label.setText(s);
        // Ellipsizes to the width from the last layout, which is 0 before the first one.
        UnitFormatter.ellipsizeView(label, label.getWidth());
    }

    public void setLabelColor(int color) {
        label.setTextColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;

        if (iconType == 1) {
            bitmap = DrawableCache.getBlackCellTopBlank();
        } else if (iconType == 2) {
            bitmap = DrawableCache.getBlackCellMiddleBlank();
        } else if (iconType == 3) {
            bitmap = DrawableCache.getBlackCellBottomBlank();
        } else if (iconType == 4) {
            bitmap = DrawableCache.getBlackCellTopAndBottom();
        }
        // iconType 0 or above 4 leaves bitmap null, so neither the background nor the arrow is
        // drawn.
        if (bitmap == null) {
            return;
        }

        // Draw background:
        int w = getWidth();
        int offsetX = SpacingSizes.smallPadding;
        sourceRect.left = 0;
        sourceRect.right = bitmap.getWidth();
        sourceRect.top = 0;
        sourceRect.bottom = bitmap.getHeight();
        destRect.left = offsetX;
        // Same as w minus offsetX, giving a smallPadding inset on both sides.
        destRect.right = offsetX + w - offsetX * 2;
        destRect.top = 0;
        destRect.bottom = getHeight();
        canvas.drawBitmap(bitmap, sourceRect, destRect, paint);

        if (!showIcon) {
            return;
        }

        // Draw the icon:
        Bitmap bitmapIcon = DrawableCache.getDisclosureArrow();
        // Right-aligned, with innerPadding left between the arrow and the edge.
        int iconX = getWidth() - bitmapIcon.getWidth() - SpacingSizes.innerPadding;
        // Vertical centre rounded to nearest: height 44 and arrow 13 give 15.5 + 0.5, truncated to
        // 16.
        int iconY = (int) (((getHeight() - bitmapIcon.getHeight()) / 2.0f) + 0.5f);
        iconDestRect.left = iconX;
        iconDestRect.top = iconY;
        iconDestRect.right = iconX + bitmapIcon.getWidth();
        iconDestRect.bottom = iconY + bitmapIcon.getHeight();

        canvas.drawBitmap(bitmapIcon, iconSourceRect, iconDestRect, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed == true) {
            // Width 320, arrow 13 and innerPadding 10 leave the label 297 px.
            int width = right - left - DrawableCache.getDisclosureArrow() .getWidth() - SpacingSizes.innerPadding;
            label.layout(0, 0, width, bottom - top);
            UnitFormatter.ellipsizeView(label, label.getWidth());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width2 = width - DrawableCache.getDisclosureArrow().getWidth() - SpacingSizes.innerPadding;
        // Runs before setWidth, so it uses the width from the previous layout.
        UnitFormatter.ellipsizeView(label, label.getWidth());
        label.setWidth(width2);
        label.setHeight(height);
        label.measure(width2, height);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Ignores repeated states so the colour change runs only on a transition.
        if ((pressed && this.pressed) || (!pressed && !this.pressed)) {
            return;
        }
        this.pressed = (pressed == true) ? true : false;
        super.setPressed(pressed);
        if (pressed == true) {
            label.setTextColor(Color.WHITE);
        } else {
            label.setTextColor(AppSettings2.getInstance(context).getFontColor());
        }
    }
}
