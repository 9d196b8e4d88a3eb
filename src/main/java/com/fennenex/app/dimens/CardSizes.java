/*
 * Holds card and thumbnail sizes in pixels, converted from dp by the BleUtils density when the
 * class initializes; at density 1.5, 44 becomes 66.
 */
package com.fennenex.app.dimens;

import com.fennenex.lib.BleUtils;

/**
 * Size dimensions for cards/tiles
 */
public class CardSizes {
    public static final int cardHeight = (int) (44 * BleUtils.getDisplayMetrics().density);
    public static final int cardWidth = (int) (120 * BleUtils.getDisplayMetrics().density);
    public static final int thumbWidth = (int) (120 * BleUtils.getDisplayMetrics().density);
    public static final int thumbHeight = (int) (120 * BleUtils.getDisplayMetrics().density);
}
