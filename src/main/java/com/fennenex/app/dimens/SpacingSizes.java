/*
 * Holds padding sizes in pixels, computed once at class initialization as dp times the BleUtils
 * density; at density 2, 15 gives 30.
 */
package com.fennenex.app.dimens;

import com.fennenex.lib.BleUtils;

/**
 * Common padding and margin sizes
 */
public class SpacingSizes {
    public static final int padding = (int) (15 * BleUtils.getDisplayMetrics().density);
    public static final int smallPadding = (int) (10 * BleUtils.getDisplayMetrics().density);
    public static final int innerPadding = (int) (15 * BleUtils.getDisplayMetrics().density);
    public static final int outerPadding = (int) (15 * BleUtils.getDisplayMetrics().density);
}
