/*
 * Shows a key on the left and a value on the right as single-line TextViews over a rounded cell
 * bitmap, with an optional disclosure arrow drawn at the right edge. The key takes the first three
 * fifths of the width and the value the rest up to the arrow's slot, which stays reserved even
 * when setShowIcon(false) hides the arrow. onDraw picks the cell from iconType 1 to 4 and draws
 * nothing for other values. Pressing turns only the key white and release restores the app font
 * colour, while the value keeps its fixed light grey.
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

public class KeyValueRow extends IconRowBase {

    private TextView leftView;

    private static Rect sourceRect = new Rect();

    private static Rect destRect = new Rect();

    private TextView rightView;

    /**
     * Evaluated when the class loads, so DrawableCache must already supply the arrow; spans the
     * whole arrow bitmap.
     */
    private static Rect iconSourceRect = new Rect(0, 0,
            DrawableCache.getDisclosureArrow().getWidth(), DrawableCache
            .getDisclosureArrow().getHeight());

    private static Rect iconDestRect = new Rect();

    /**
     * Kept to re-read the font colour when the row is released.
     */
    private Context context;

    private boolean showIcon = true;

    private Paint paint = new Paint();

    public KeyValueRow(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);

        // The left view:
        leftView = new TextView(context);
        leftView.setPadding(SpacingSizes.padding, 0, 10, 0);
        leftView.setTextColor(AppSettings2.getInstance(context).getFontColor());
        leftView.setTextSize(16f);
        leftView.setTypeface(typeface);
        leftView.setSingleLine();
        leftView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // The right view:
        rightView = new TextView(context);
        rightView.setPadding(0, 0, 10, 0);
        rightView.setTextColor(0xFFCCCCCC);
        rightView.setTextSize(16f);
        rightView.setTypeface(typeface);
        rightView.setSingleLine();
        rightView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addView(leftView);
        addView(rightView);
    }

    public String getLeftText() {
        // Returns the text as a String, or null if the view reports none.
        if (leftView.getText() == null) {
            return null;
        }
        return leftView.getText().toString();
    }

    public String getRightText() {
        if (rightView.getText() == null) {
            return null;
        }
        return rightView.getText().toString();
    }

    public void setRightHint(String s) {
        // Shown by the value view while its text is empty.
        rightView.setHint(s);
    }

    public void setLeftText(String s) {
        leftView.setText(s);
        UnitFormatter.ellipsizeView(leftView, leftView.getWidth());
    }

    public void setShowIcon(boolean showIcon) {
        // No invalidate here, so the change appears on the next redraw.
        this.showIcon = showIcon;
    }

    public void setRightText(String s) {
        rightView.setText(s);
        // Ellipsizes to the width from the last layout, which is 0 before the first one.
        UnitFormatter.ellipsizeView(rightView, rightView.getWidth());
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
        sourceRect.left = 0;
        sourceRect.right = bitmap.getWidth();
        sourceRect.top = 0;
        sourceRect.bottom = bitmap.getHeight();
        destRect.left = offsetX;
        // Equals w minus offsetX, leaving smallPadding at both sides.
        destRect.right = offsetX + w - offsetX * 2;
        destRect.top = 0;
        destRect.bottom = getHeight();
        canvas.drawBitmap(bitmap, sourceRect, destRect, paint);

        if (showIcon == true) {
            // Draw the icon:
            Bitmap bitmapIcon = DrawableCache.getDisclosureArrow();
            int iconX = getWidth() - bitmapIcon.getWidth() - SpacingSizes.innerPadding;
            // Centred and rounded to nearest: height 44 and arrow 13 give 16.
            int iconY = (int) (((getHeight() - bitmapIcon.getHeight()) / 2.0f) + 0.5f);
            iconDestRect.left = iconX;
            iconDestRect.top = iconY;
            iconDestRect.right = iconX + bitmapIcon.getWidth();
            iconDestRect.bottom = iconY + bitmapIcon.getHeight();
            canvas.drawBitmap(bitmapIcon, iconSourceRect, iconDestRect, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed == true) {
            // Multiplying before dividing keeps the split exact to the pixel: width 320 gives 192,
            // so the key spans 0 to 192.
            int middle = 3 * (right - left) / 5;
            leftView.layout(0, 0, middle, bottom - top);
            // With width 320, innerPadding 10 and arrow 13 the value spans 192 to 297.
            rightView.layout(middle, 0, (right - left) - SpacingSizes.innerPadding
                    - DrawableCache.getDisclosureArrow().getWidth(), bottom
                    - top);
            UnitFormatter.ellipsizeView(leftView, leftView.getWidth());
            UnitFormatter.ellipsizeView(rightView, rightView.getWidth());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int middle = 3 * width / 5;

        // Laying the children out here first makes getWidth return the new widths for the
        // ellipsize calls that follow.
        leftView.layout(0, 0, middle, height);
        rightView.layout(middle, 0, width - SpacingSizes.innerPadding
                - DrawableCache.getDisclosureArrow().getWidth(), height);

        UnitFormatter.ellipsizeView(leftView, leftView.getWidth());
        UnitFormatter.ellipsizeView(rightView, rightView.getWidth());
        leftView.setWidth(middle);
        leftView.setHeight(height);
        // Same width as the layout above: the value's share minus the arrow slot and innerPadding.
        rightView.setWidth(width - SpacingSizes.innerPadding - middle
                - DrawableCache.getDisclosureArrow().getWidth());
        rightView.setHeight(height);
        leftView.measure(middle, height);
        rightView.measure(width - SpacingSizes.innerPadding - middle
                - DrawableCache.getDisclosureArrow().getWidth(), height);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Ignores repeated states so super.setPressed and the colour change run only on a
        // transition.
        if ((pressed && this.pressed) || (!pressed && !this.pressed)) {
            return;
        }
        this.pressed = pressed;
        super.setPressed(pressed);

        if (pressed) {
            leftView.setTextColor(Color.WHITE);
        } else {
            leftView.setTextColor(AppSettings2.getInstance(context) .getFontColor());
        }
    }
}
