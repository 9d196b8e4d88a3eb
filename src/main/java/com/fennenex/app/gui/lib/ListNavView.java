/*
 * A navigation screen with one list, whose items, title and selection come from static fields set
 * before the screen is shown. onShow rebuilds the list from those fields. A tap stores the picked
 * index in the static selectedIndex and marks the cell selected. If finishOnSelect is set, the tap
 * also ends the activity with result code 100, and the caller can then read getSelectedIndex.
 */
package com.fennenex.app.gui.lib;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.fields.CheckCell;

import java.util.Vector;

public class ListNavView extends NavigationScreen implements
        AdapterView.OnItemClickListener {
    /**
     * Static so values set before the screen exists reach onShow; every instance shares them.
     */
    private static Vector items;
    private static String title;
    private static Vector selection;

    private static int selectedIndex;
    private static boolean finishOnSelect;

    private ItemListView list;
    private NavItemConfig navItemConfig;
    private Activity activity;

    public ListNavView(Activity activity) {
        super(activity);

        this.activity = activity;
        navItemConfig = new NavItemConfig();

        // The navigation bar item is disabled, hidden and has no click listeners, so the screen
        // offers no bar buttons.
        navItemConfig.setEnabled(false);
        navItemConfig.setLeftClickListener(null);
        navItemConfig.setVisible(false);
        navItemConfig.setRightClickListener(null);

        list = new ItemListView(activity, false, false);
        list.setOnItemClickListener(this);

        // Reset on each construction to -1, meaning nothing picked, so an index left by an earlier
        // screen is cleared.
        selectedIndex = -1;

        addView(list);
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static void setFinishOnSelect(boolean finish) {
        finishOnSelect = finish;
    }

    public static void setItems(Vector items) {
        ListNavView.items = items;
    }

    public static void setTitle(String title) {
        ListNavView.title = title;
    }

    public static void setSelection(Vector selection) {
        ListNavView.selection = selection;
    }

    @Override
    public void onShow() {
        // Cleared first so repeated shows do not stack rows; items go in before the selection
        // group.
        list.clear();
        list.addGroup(items);
        list.addSelectionGroup(selection);
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onItemClick(AdapterView avParent, View avChild,
            int iPosition, long lId) {
        // Stored index is the list position minus one
        selectedIndex = iPosition - 1;

        if (avChild instanceof CheckCell) {
            ((CheckCell) avChild).setSelected(true);
        }

        if (finishOnSelect) {
            // The result is set before finish so it is delivered with the activity's result.
            activity.setResult(100);
            activity.finish();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The list fills the whole view and is laid out on every pass, so the rows that onShow
        // rebuilds get placed.
        list.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        list.measure(width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    public NavItemConfig getNavigationItem() {
        return navItemConfig;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onRefresh() {
        // addView requests a new layout, so the list is measured and laid out again.
        removeView(list);
        addView(list);
    }
}
