/*
 * Lays out a color grid along the bottom, a row of three buttons (ok, default and cancel) above
 * it, and a SwatchColumn of preview rows when the height check allows. A picked color tints the ok
 * button, gets black or white text for contrast and recolors the swatches. Ok saves the font color
 * in AppSettings2, raises the eight refresh flags set here, dismisses the dialog and refreshes the
 * callback. setDialog must be called before ok or cancel is clicked.
 */
package com.fennenex.app.gui.lib.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.Marker;
import com.fennenex.app.menu.SettingsView2;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;

public class ColorButtonBar extends ViewGroup implements
        View.OnClickListener, ColorChangeListener {
    /**
     * Sizes are in dp, converted to pixels once with the display density when the class loads; at
     * density 2 the buttons are 92 px tall.
     */
    private static final int BUTTON_HEIGHT =
            (int) (46 * BleUtils.getDisplayMetrics().density);
    private static final int SPACING =
            (int) (20 * BleUtils.getDisplayMetrics().density);
    private static final int PADDING_SMALL =
            (int) (10 * BleUtils.getDisplayMetrics().density);
    private static final int PADDING_LARGE =
            (int) (20 * BleUtils.getDisplayMetrics().density);
    private static final int PANEL_GAP =
            (int) (30 * BleUtils.getDisplayMetrics().density);

    /**
     * Set through setDialog; ok and cancel dismiss it, so it must be set before either is clicked.
     */
    private Dialog dialog;

    private Button okButton;
    private Button defaultButton;
    private Button cancelButton;
    private ColorGrid colorGrid;
    private SwatchColumn swatches;
    private Context context;
    private Marker callback;

    /**
     * Ok saves the fixed value 0xff0099cc instead of the grid's color only while this stays false,
     * which needs a start color of 0xff0099cc and no applied color.
     */
    private boolean colorChanged = false;

    private int defaultColor;
    private int buttonWidth;

    public ColorButtonBar(Context context, Marker callback, int currentColor,
            int defaultColor, SwatchColumn swatches) {
        super(context);

        this.context = context;
        this.defaultColor = defaultColor;
        this.swatches = swatches;
        this.callback = callback;

        swatches.setSwatchesColor(currentColor);

        okButton = new Button(context);
        okButton.setGravity(Gravity.CENTER);
        okButton.setSingleLine();

        defaultButton = new Button(context);
        defaultButton.setGravity(Gravity.CENTER);
        defaultButton.setSingleLine();

        cancelButton = new Button(context);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setSingleLine();

        defaultButton.setText("Default");
        okButton.setText(Localizer.getInstance(context).getText(context, "530"));
        cancelButton.setText(Localizer.getInstance(context).getText(context, "531"));

        // MULTIPLY tints each background: the default button shows the default color and the ok
        // button shows the current one.
        defaultButton.getBackground().setColorFilter(defaultColor,
                PorterDuff.Mode.MULTIPLY);
        okButton.getBackground().setColorFilter(currentColor,
                PorterDuff.Mode.MULTIPLY);

        defaultButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Text turns white when the three channels sum below 384; e.g. a gray of 127 each sums 381
        // and gets white text, while 128 each sums 384 and gets black.
        if (Color.red(defaultColor) + Color.green(defaultColor) +
                Color.blue(defaultColor) < 384) {
            defaultButton.setTextColor(0xffffffff);
        } else {
            defaultButton.setTextColor(0xff000000);
        }

        colorGrid = new ColorGrid(context, this, currentColor);

        if (currentColor != 0xff0099cc) {
            colorChanged = true;
        }

        swatches.setSwatchesColor(currentColor);

        addView(colorGrid);
        addView(okButton);
        addView(defaultButton);
        addView(cancelButton);
    }

    @Override
    public void onClick(View v) {
        if (colorGrid != null) {
            if (v == okButton) {
                // Refresh flags are raised only on ok, so cancel leaves the stored color and the
                // other screens untouched.
                if (!colorChanged) {
                    AppSettings2.getInstance(context).setFontColor(
                            0xff0099cc);
                } else {
                    AppSettings2.getInstance(context)
                            .setFontColor(colorGrid.getColor());
                }

                dialog.dismiss();
                AppSettings.getInstance().setRefreshList(true);
                AppSettings.getInstance().setRefreshStatistics(true);
                AppSettings.getInstance().setRefreshLogbook(true);
                AppSettings.getInstance().setRefreshMenu(true);
                AppSettings.getInstance().setRefreshPrefs(true);
                AppSettings.getInstance().setRefreshGraph(true);
                AppSettings.getInstance().setRefreshDetails(true);
                AppSettings.getInstance().setRefreshHeader(true);
                ((SettingsView2) callback).refresh();
            } else if (v == defaultButton) {
                // Moves the grid to the default color and shows it on the ok button and swatches;
                // applyColor sets colorChanged again, so ok then saves the grid's color.
                colorChanged = false;
                colorGrid.selectColor(defaultColor);
                applyColor(defaultColor);
            } else if (v == cancelButton) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Uses the same 384 contrast rule as the default button and invalidates ok so the new tint is
     * drawn.
     */
    private void applyColor(int color) {
        colorChanged = true;

        okButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        if (Color.red(color) + Color.green(color) +
                Color.blue(color) < 384) {
            okButton.setTextColor(0xffffffff);
        } else {
            okButton.setTextColor(0xff000000);
        }

        swatches.setSwatchesColor(color);

        okButton.invalidate();
    }

    /**
     * Picked colors arrive here; the color goes to the ok button and the swatches.
     */
    public void setColor(int color, int saturation, int brightness) {
        colorChanged = true;
        applyColor(color);

        if (swatches != null) {
            swatches.setSwatchesColor(color);
        }
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;

        if (colorGrid != null) {
            // The grid sits flush with the bottom edge, and the button row ends SPACING above it;
            // at density 2 with b = 1000 and a grid height of 400, top = 1000 - 400 - 40 - 92 =
            // 468.
            colorGrid.layout(l, b - ColorGrid.GRID_HEIGHT, r,
                    b);

            top = b - ColorGrid.GRID_HEIGHT - SPACING - BUTTON_HEIGHT;
        }

        // Three equal buttons share the width left after two small outer paddings and two large
        // gaps; 720 px at density 2 gives (720 - 40 - 80) / 3 = 200.
        buttonWidth = (r - l - PADDING_SMALL * 2 - PADDING_LARGE * 2) / 3;

        // Each button starts one width plus one large gap after the previous one: with 200 px
        // buttons, ok starts at l + 20, default at l + 260 and cancel at l + 500.
        okButton.layout(l + PADDING_SMALL, top,
                l + PADDING_SMALL + buttonWidth, top + BUTTON_HEIGHT);
        defaultButton.layout(l + PADDING_SMALL + buttonWidth + PADDING_LARGE, top,
                l + PADDING_SMALL + buttonWidth * 2 + PADDING_LARGE, top + BUTTON_HEIGHT);
        cancelButton.layout(l + PADDING_SMALL + (buttonWidth + PADDING_LARGE) * 2, top,
                l + PADDING_SMALL + (buttonWidth + PADDING_LARGE) * 2
                        + buttonWidth, top + BUTTON_HEIGHT);

        // Labels are shrunk again to the width computed from the final bounds, which can differ
        // from the measured one.
        UnitFormatter.shrinkTextSize(okButton, buttonWidth, 11);
        UnitFormatter.shrinkTextSize(defaultButton, buttonWidth, 11);
        UnitFormatter.shrinkTextSize(cancelButton, buttonWidth, 11);

        if (swatches != null) {
            // Removed first so the column stays off screen when the height check fails.
            removeView(swatches);

            int maxHeight = b - t - top - PANEL_GAP;

            // The column is placed only when b - t - top - PANEL_GAP is at least three title
            // heights; it then spans from t down to PANEL_GAP above the buttons.
            if (maxHeight >= ButtonSizes.titleHeight * 3) {
                swatches.layout(l, t, r, top - PANEL_GAP);

                addView(swatches);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Same width formula as onLayout, so measured and laid-out button widths agree for the
        // same width.
        buttonWidth = (width - PADDING_SMALL * 2 - PADDING_LARGE * 2) / 3;

        okButton.setWidth(buttonWidth);
        okButton.setHeight(BUTTON_HEIGHT);
        okButton.measure(buttonWidth, BUTTON_HEIGHT);

        defaultButton.setWidth(buttonWidth);
        defaultButton.setHeight(BUTTON_HEIGHT);
        defaultButton.measure(buttonWidth, BUTTON_HEIGHT);

        cancelButton.setWidth(buttonWidth);
        cancelButton.setHeight(BUTTON_HEIGHT);
        cancelButton.measure(buttonWidth, BUTTON_HEIGHT);

        // The height above the grid and the button row; the swatch column is measured with
        // PANEL_GAP taken off it.
        int maxHeight = height - ColorGrid.GRID_HEIGHT - SPACING
                - BUTTON_HEIGHT;

        swatches.measure(width, maxHeight - PANEL_GAP);

        UnitFormatter.shrinkTextSize(okButton, buttonWidth, 11);
        UnitFormatter.shrinkTextSize(defaultButton, buttonWidth, 11);
        UnitFormatter.shrinkTextSize(cancelButton, buttonWidth, 11);

        setMeasuredDimension(width, height);
    }
}
