/*
 * Abstract ViewGroup base for the row views, holding the pressed flag, iconType and a shared
 * Helvetica typeface that subclasses read directly.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;

public abstract class IconRowBase extends ViewGroup {

    protected boolean pressed = false;

    /**
     * Defaults to 0, which the subclasses map to no background.
     */
    protected int iconType;

    protected static Typeface typeface = Typeface.create("Helvetica",
            Typeface.NORMAL);

    public IconRowBase(Context context) {
        super(context);
    }

    // Selects which background cell bitmap is drawn for this row.
    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

}
