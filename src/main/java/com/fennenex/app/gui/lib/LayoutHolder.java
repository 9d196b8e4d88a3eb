package com.fennenex.app.gui.lib;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds a layout of the application so that it can be shown later.
 */
public class LayoutHolder {

    /**
     * The held layout.
     */
    private static LinearLayout layout;

    /**
     * Set the layout to hold.
     * 
     * @param linearLayout
     */
    public static void setLayout(LinearLayout linearLayout) {
        layout = linearLayout;
    }

    /**
     * Show the held layout.
     */
    public static void showLayout() {
        // Throws if setLayout has not been called first.
        layout.setVisibility(View.VISIBLE);
    }
}
