/*
 * Holds row and panel sizes in pixels, each a dp figure scaled by the BleUtils density.
 */
package com.fennenex.app.dimens;

import com.fennenex.lib.BleUtils;

/**
 * Size aliases for layout proportions
 */
public class LayoutSizes {
    public static final int rowHeight = (int) (52 * BleUtils.getDisplayMetrics().density);
    public static final int panelWidth = (int) (320 * BleUtils.getDisplayMetrics().density);
}
