/*
 * Shows a title over a subtitle in the left three fifths of the row, over a rounded cell bitmap
 * picked from iconType 1 to 4, with a disclosure arrow always drawn at the right. The title takes
 * the top half of the height and the subtitle the bottom half less two pixels. setTitle and
 * setSubtitle keep the row's content description as "title; subtitle" so accessibility reads both
 * together. Both texts are ellipsized to their current widths whenever they are set or laid out.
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

public class TitleSubtitleRow extends IconRowBase {

    private static final Rect sourceRect = new Rect(0, 0, 0, 0);
    private static final Rect destRect = new Rect(0, 0, 0, 0);

    private static final Rect iconSourceRect = new Rect(0, 0,
            DrawableCache.getDisclosureArrow().getWidth(), DrawableCache
                    .getDisclosureArrow().getHeight());
    private static final Rect iconDestRect = new Rect(0, 0, 0, 0);

    private TextView titleView;

    private TextView subtitleView;

    public TitleSubtitleRow(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        // Create the title view:
        titleView = new TextView(context);
        // One pixel of bottom padding to space the title from the subtitle.
        titleView.setPadding(SpacingSizes.padding, 0, 0, 1);
        titleView.setTextColor(AppSettings2.getInstance(context).getFontColor());
        titleView.setTextSize(16f);
        titleView.setTypeface(typeface);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // Create the subtitle view:
        subtitleView = new TextView(context);
        subtitleView.setPadding(SpacingSizes.padding, 0, 0, 0);
        subtitleView.setTextColor(0xFF808080);
        subtitleView.setTextSize(14f);
        subtitleView.setTypeface(typeface);
        subtitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addView(titleView);
        addView(subtitleView);
    }

    public void setSubtitle(String s) {
        subtitleView.setText(s);
        UnitFormatter.ellipsizeView(subtitleView, subtitleView.getWidth());
        // Joins the two texts with "; ", e.g. title A and subtitle B give "A; B".
        if (titleView.getText() != null) {
            setContentDescription(titleView.getText() + "; "
                    + subtitleView.getText());
        }
    }

    public void setTitle(String s) {
        titleView.setText(s);
        UnitFormatter.ellipsizeView(titleView, titleView.getWidth());
        if (subtitleView.getText() != null) {
            // Uses the new title with the current subtitle text; the else branch describes the row
            // by the title alone.
            setContentDescription(s + "; " + subtitleView.getText().toString());
        } else {
            setContentDescription(s);
        }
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
        // For iconType 0 or above 4 neither the background nor the arrow is drawn.
        if (bitmap == null) {
            return;
        }

        // Draw background:
        int w = getWidth();
        int offsetX = SpacingSizes.smallPadding;
        // Only right and bottom change; left and top stay 0 from construction.
        sourceRect.right = bitmap.getWidth();
        sourceRect.bottom = bitmap.getHeight();
        destRect.left = offsetX;
        // Equals w minus offsetX, a smallPadding inset on each side.
        destRect.right = offsetX + w - offsetX * 2;
        destRect.bottom = getHeight();
        canvas.drawBitmap(bitmap, sourceRect, destRect, null);

        // Draw the icon:
        Bitmap bitmapIcon = DrawableCache.getDisclosureArrow();
        int iconX = getWidth() - bitmapIcon.getWidth() - SpacingSizes.innerPadding;
        // Rounds the centre: height 60 and arrow 13 give 23.5 + 0.5, so 24.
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
            // Width 320 gives 192; the rest of the width is left to the arrow.
            int middle = 3 * (right - left) / 5;
            // Shifting right by one halves the height: 61 gives the title 0 to 30.
            titleView.layout(0, 0, middle, (bottom - top) >> 1);
            // The subtitle starts where the title ends and stops 2 px short of the bottom: 30 to
            // 59 for height 61.
            subtitleView.layout(0, (bottom - top) >> 1, middle,
                    bottom - top - 2);
            UnitFormatter.ellipsizeView(titleView, titleView.getWidth());
            UnitFormatter.ellipsizeView(subtitleView, subtitleView.getWidth());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int middle = 3 * width / 5;
        // Runs before setWidth, so it uses the widths from the previous layout.
        UnitFormatter.ellipsizeView(titleView, titleView.getWidth());
        UnitFormatter.ellipsizeView(subtitleView, subtitleView.getWidth());
        titleView.setWidth(middle);
        titleView.setHeight(height >> 1);
        subtitleView.setWidth(middle);
        // Matches the layout above: half the height less the 2-pixel bottom gap.
        subtitleView.setHeight((height >> 1) - 2);
        titleView.measure(middle, (height >> 1));
        subtitleView.measure(middle, (height >> 1) - 2);
        setMeasuredDimension(width, height);
    }
}
