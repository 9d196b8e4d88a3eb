/*
 * Holds the settings of one navigation item in plain getter and setter pairs with no checks: a
 * title, a description, icon and label resource ids, visible and enabled flags, and separate click
 * listeners for the left and right sides. Until a setter runs, each field keeps its Java default
 * of null, 0 or false.
 */
package com.fennenex.app.gui.lib.navbar;

import android.view.View;

public class NavItemConfig {

    /**
     * Null until set; no default action is supplied here.
     */
    private View.OnClickListener leftClickListener = null;
    private String title;
    private View.OnClickListener rightClickListener = null;
    /**
     * Zero until set.
     */
    private int iconResId;
    private int labelResId;
    private String description;
    /**
     * Both flags start false.
     */
    private boolean visible;
    private boolean enabled;

    public View.OnClickListener getLeftClickListener() {
        return leftClickListener;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getRightClickListener() {
        return rightClickListener;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        this.leftClickListener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIconResId(int resId) {
        this.iconResId = resId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRightClickListener(View.OnClickListener listener) {
        this.rightClickListener = listener;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLabelResId(int resId) {
        this.labelResId = resId;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }
}
