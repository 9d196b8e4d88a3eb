/*
 * Shows a single NavigationScreen under a NavigationBar, with no stack. setPage builds the bar,
 * loads it from the page and adds both as children; it must run before the first measure or
 * layout, which use both fields. refreshBar reloads the bar when the page's item or title changes,
 * and resumePage passes resume on to the page. popToRoot has nothing to pop.
 */
package com.fennenex.app.gui.lib.navbar;

import android.app.Activity;
import android.widget.Button;

import com.fennenex.app.gui.lib.AbstractActionLayout;

public class SinglePageNavBar extends AbstractActionLayout {

    private NavigationBar navBar;
    private NavigationScreen page;

    private Activity activity;

    public SinglePageNavBar(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void refreshContent() {
        // forceLayout only marks this view for the next layout pass; it does not request one.
        destroyDrawingCache();
        invalidate();
        forceLayout();
    }

    @Override
    public void popToRoot() {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bar across the top, barHeight high; the page fills the rest, e.g. with barHeight 44 in a
        // 480x800 layout the page spans 44..800.
        navBar.layout(0, 0, r - l, NavigationBar.barHeight);
        page.layout(0, NavigationBar.barHeight, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        navBar.measure(width, NavigationBar.barHeight);
        page.measure(width, height - NavigationBar.barHeight);

        setMeasuredDimension(width, height);
    }

    public NavigationScreen getPage() {
        return this.page;
    }

    public Button getLeftButton() {
        return this.navBar.getLeftButton();
    }

    public Button getRightButton() {
        return this.navBar.getRightButton();
    }

    public void setPage(NavigationScreen page) {
        // Each call creates a new bar and adds it and the page as children.
        this.navBar = new NavigationBar(activity);
        navBar.setFadingEdgeLength(0);
        navBar.setItem(page.getNavigationItem());
        navBar.setTitleText(page.getTitle());
        this.page = page;

        // Focus is moved off the layout onto the bar, whose content description is the page title.
        setFocusable(false);
        navBar.setFocusable(true);
        navBar.setFocusableInTouchMode(true);
        navBar.setContentDescription(page.getTitle());

        addView(navBar);
        addView(this.page);
    }

    /**
     * Reads the page's navigation item and title again, so buttons the page changed show.
     */
    public void refreshBar() {
        // Buttons are cleared before the item is applied again, so earlier ones are dropped.
        navBar.clearButtons();
        navBar.setItem(page.getNavigationItem());
        navBar.setTitleText(page.getTitle());
        navBar.setContentDescription(page.getTitle());
    }

    public void resumePage() {
        // Delegates to the page's onRefresh.
        page.onRefresh();
    }
}
