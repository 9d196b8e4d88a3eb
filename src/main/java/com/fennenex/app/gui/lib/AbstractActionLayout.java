package com.fennenex.app.gui.lib;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Base layout for screens that are told when they are shown and hidden.
 */
public abstract class AbstractActionLayout extends ViewGroup {
    public AbstractActionLayout(Context context) {
        super(context);
    }

    public abstract void onShow();

    public abstract void onHide();
}
