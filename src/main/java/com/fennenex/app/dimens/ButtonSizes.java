/*
 * Holds pixel sizes for buttons and pickers. Each is a dp figure times the screen density from
 * BleUtils, truncated by the int cast and fixed once when the class is first used.
 */
package com.fennenex.app.dimens;

import com.fennenex.lib.BleUtils;

/**
 * Size references for buttons and action widgets
 */
public class ButtonSizes {
    public static final int titleHeight = (int) (44 * BleUtils.getDisplayMetrics().density);
    public static final int smallGap = (int) (15 * BleUtils.getDisplayMetrics().density);
    public static final int cellGap = (int) (15 * BleUtils.getDisplayMetrics().density);
    public static final int pickerWidth = (int) (200 * BleUtils.getDisplayMetrics().density);
    public static final int pickerMargin = (int) (160 * BleUtils.getDisplayMetrics().density);
    public static final int pickerHeight = (int) (66 * BleUtils.getDisplayMetrics().density);
}
