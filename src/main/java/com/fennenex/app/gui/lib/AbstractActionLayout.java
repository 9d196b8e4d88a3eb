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

    /** Called when the layout is shown; pages load their content here. */
    public void onShow() {
    }

    /** Called when the layout is left; pages save their settings here. */
    public void onHide() {
    }

    public void refreshContent() {
    }

    public void popToRoot() {
    }
}
