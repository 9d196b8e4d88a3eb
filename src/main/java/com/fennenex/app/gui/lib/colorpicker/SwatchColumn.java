/*
 * Holds five labeled preview rows whose label color follows the picked color when mode is 1.
 * onLayout shows as many rows as whole title heights fit, at most five. Each row gets an icon type
 * by its place, so the shown rows read as one grouped block.
 */
package com.fennenex.app.gui.lib.colorpicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.fields.IconLabelRow;
import com.fennenex.lib.text.Localizer;

public class SwatchColumn extends ViewGroup {
    /**
     * Always five rows; the layout decides how many are attached.
     */
    private IconLabelRow[] swatches = new IconLabelRow[5];

    /**
     * Only 1 turns on label recoloring in setSwatchesColor.
     */
    private int mode;

    public SwatchColumn(Context context, int mode) {
        super(context);

        this.mode = mode;

        swatches[0] = new IconLabelRow(context, false);
        swatches[1] = new IconLabelRow(context, false);
        swatches[2] = new IconLabelRow(context, false);
        swatches[3] = new IconLabelRow(context, false);
        swatches[4] = new IconLabelRow(context, false);

        swatches[0].setLabel(Localizer.getInstance(context).getText(context, "50"));
        swatches[1].setLabel(Localizer.getInstance(context).getText(context, "234"));
        swatches[2].setLabel(Localizer.getInstance(context).getText(context, "43"));
        swatches[3].setLabel(Localizer.getInstance(context).getText(context, "44"));
        swatches[4].setLabel(Localizer.getInstance(context).getText(context, "45"));
    }

    public void setSwatchesColor(int color) {
        if (mode == 1) {
            swatches[0].setLabelColor(color);
            swatches[1].setLabelColor(color);
            swatches[2].setLabelColor(color);
            swatches[3].setLabelColor(color);
            swatches[4].setLabelColor(color);

            // Each row is invalidated after its label color changes so it redraws.
            swatches[0].invalidate();
            swatches[1].invalidate();
            swatches[2].invalidate();
            swatches[3].invalidate();
            swatches[4].invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Counts whole rows that fit, capped at 5; e.g. 250 px with 60 px rows gives 4, and a
        // height under one row gives 0, leaving the column empty.
        int swatchCount = (b - t) / ButtonSizes.titleHeight;
        int i;

        if (swatchCount > 5) {
            swatchCount = 5;
        }

        for (i = 0; i < 5; i++) {
            // All five are detached first so rows that no longer fit do not stay attached from an
            // earlier pass.
            removeView(swatches[i]);
        }

        for (i = 0; i < swatchCount; i++) {
            // Rows stack from the top at titleHeight steps in this view's own coordinates, so l
            // and t are not added.
            swatches[i].layout(0, ButtonSizes.titleHeight * i,
                    r - l, ButtonSizes.titleHeight * (i + 1));

            // Row shape: 1 first, 2 middle, 3 last, 4 single
            if (i == 0) {
                // A lone row gets the single shape; with two rows the second takes the last shape
                // and no middle shape is used.
                if (swatchCount != 1) {
                    swatches[i].setIconType(1);
                } else {
                    swatches[i].setIconType(4);
                }
            } else if (i == swatchCount - 1) {
                swatches[i].setIconType(3);
            } else {
                swatches[i].setIconType(2);
            }

            addView(swatches[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        swatches[0].measure(width, ButtonSizes.titleHeight);
        swatches[1].measure(width, ButtonSizes.titleHeight);
        swatches[2].measure(width, ButtonSizes.titleHeight);
        swatches[3].measure(width, ButtonSizes.titleHeight);
        swatches[4].measure(width, ButtonSizes.titleHeight);

        setMeasuredDimension(width, height);
    }
}
