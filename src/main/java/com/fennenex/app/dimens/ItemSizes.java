/*
 * Holds item sizes in pixels as dp times the BleUtils density, with the int cast dropping any
 * fraction.
 */
package com.fennenex.app.dimens;

import com.fennenex.lib.BleUtils;

/**
 * Size aliases for UI items
 */
public class ItemSizes {
    public static final int fieldWidth = (int) (200 * BleUtils.getDisplayMetrics().density);
    public static final int iconSize = (int) (60 * BleUtils.getDisplayMetrics().density);
    public static final int buttonHeight = (int) (48 * BleUtils.getDisplayMetrics().density);
    public static final int tabHeight = (int) (44 * BleUtils.getDisplayMetrics().density);
    public static final int smallMargin = (int) (20 * BleUtils.getDisplayMetrics().density);
    public static final int rowSpacing = (int) (30 * BleUtils.getDisplayMetrics().density);
    /**
     * itemHeight copies rowSpacing, so changing rowSpacing also changes the row height used by the
     * logbook grid and its cells.
     */
    public static final int itemHeight = rowSpacing;
}
