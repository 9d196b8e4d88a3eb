/*
 * Contract for the item classes: getType returns one of these int codes. The twelve codes are
 * distinct but not consecutive, so callers can branch on getType to tell item kinds apart.
 */
package com.fennenex.lib.items;

public interface Item
{

    public static final int TYPE_PAIR = 5;
    public static final int TYPE_THREE_FIELD = 3;
    public static final int TYPE_LABEL = 2;
    public static final int TYPE_THREE_VALUE = 7;
    public static final int TYPE_BUTTON = 8;
    public static final int TYPE_MIXED = 9;
    public static final int TYPE_DETAIL = 10;
    public static final int TYPE_ARRAY = 11;
    public static final int TYPE_EXTENDED_MIXED = 12;
    public static final int TYPE_EXTENDED_PAIR = 13;
    public static final int TYPE_TEXT = 14;
    public static final int TYPE_SPACER = 15;

    public int getType();
}
