/*
 * Keeps a stack of NavigationScreen pages and shows only the top one in a ViewFlipper under a
 * NavigationBar. pushPage appends a page to both the Vector and the flipper, then loads the bar
 * from it. popPage removes the top page, hides it, and loads the bar from the page now on top. The
 * first pushPage builds the bar and the flipper, so it has to run before the first measure, layout
 * or refresh. As a click listener, any click pops one page.
 */
package com.fennenex.app.gui.lib.navbar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.fennenex.app.gui.lib.AbstractActionLayout;

import java.util.Vector;

/**
 * Layout with a navigation bar on top and a ViewFlipper below it that holds the stacked pages.
 */
public class NavStackBar extends AbstractActionLayout implements
        View.OnClickListener {

    private NavigationBar navBar;
    private NavigationScreen rootPage;
    private NavigationScreen currentPage;
    private ViewFlipper flipper;
    /**
     * Bottom element is the root and the last element is the page on screen; it holds the same
     * pages in the same order as the flipper's children.
     */
    private Vector pageStack = new Vector();

    private Activity activity;

    public NavStackBar(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void refreshContent() {
        // The current child is cast to AbstractActionLayout, so every page added must be one.
        AbstractActionLayout current = (AbstractActionLayout) flipper
                .getCurrentView();
        current.refreshContent();
    }

    @Override
    public void popToRoot() {
        // Each popPage moves currentPage down by one, so the loop ends at the root; with only the
        // root it never enters.
        while (currentPage != rootPage) {
            popPage();
        }
    }

    @Override
    public void onClick(View v) {
        // Pops regardless of which view was clicked.
        popPage();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 480x800 layout with barHeight 44 puts the bar at 0..44 and the flipper at
        // 44..800, and each page fills 480x756 at the flipper's origin.
        navBar.layout(0, 0, r - l, NavigationBar.barHeight);
        flipper.layout(0, NavigationBar.barHeight, r - l, b - t);

        for (int i = 0; i < flipper.getChildCount(); i++) {
            flipper.getChildAt(i).layout(0, 0, r - l,
                    b - t - NavigationBar.barHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        navBar.measure(width, NavigationBar.barHeight);
        // Pages get the full width and whatever height is left below the bar.
        flipper.measure(width, height - NavigationBar.barHeight);

        for (int i = 0; i < flipper.getChildCount(); i++) {
            flipper.getChildAt(i).measure(width,
                    height - NavigationBar.barHeight);
        }

        setMeasuredDimension(width, height);
    }

    public Button getLeftButton() {
        return this.navBar.getLeftButton();
    }

    public Button getRightButton() {
        return this.navBar.getRightButton();
    }

    public void popPage() {
        // The keyboard is hidden for the top page even when it is the root and the method returns
        // next.
        NavigationScreen old = (NavigationScreen) pageStack.lastElement();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(old.getWindowToken(), 0);

        // The root page is never removed.
        if (pageStack.size() == 1) {
            return;
        }

        pageStack.removeElementAt(pageStack.size() - 1);

        NavigationScreen current = (NavigationScreen) pageStack.lastElement();
        NavigationScreen prev = null;

        // prev is the page beneath the new top, and it decides whether the back button shows.
        if (pageStack.size() > 1) {
            prev = (NavigationScreen) pageStack.elementAt(pageStack.size() - 2);
        }

        // The leaving page is collapsed to its own root and told it is hidden before its view is
        // removed.
        old.popToRoot();
        old.onHide();
        flipper.removeView(old);
        this.currentPage = current;

        // The bar is cleared and loaded again from the page now on top.
        this.navBar.clearButtons();
        this.navBar.setItem(current.getNavigationItem());
        this.navBar.setTitleText(current.getTitle());

        // The back button is shown only while a page lies below the new top.
        if (prev == null) {
            this.navBar.hideBackButton();
        } else {
            this.navBar.showBackButton();
        }
        current.onShow();
    }

    /**
     * Shows the current page again after the activity resumes.
     */
    public void resumeScreens() {
        if (currentPage != null) {
            currentPage.onShow();
        }
    }

    /**
     * Leaves every stacked page, top first, so each saves what it holds.
     */
    public void destroyScreens() {
        // Pages stay on the stack and in the flipper; only onHide is called.
        for (int i = pageStack.size() - 1; i >= 0; i--) {
            ((NavigationScreen) pageStack.elementAt(i)).onHide();
        }
    }

    public void pushPage(NavigationScreen page) {
        // The first call makes the given page the root and builds the bar and flipper, adding both
        // as children; later calls stack the page in the existing flipper.
        if (this.rootPage == null) {
            this.rootPage = page;

            this.navBar = new NavigationBar(activity);
            navBar.setFadingEdgeLength(0);

            this.flipper = new ViewFlipper(activity);

            addView(navBar);
            addView(flipper);
        } else {
            // Later pushes clear the previous page's buttons and show back, since a page now lies
            // underneath.
            navBar.clearButtons();
            navBar.showBackButton();
        }
        this.currentPage = page;

        navBar.setItem(page.getNavigationItem());
        navBar.setTitleText(page.getTitle());
        pageStack.add(this.currentPage);

        flipper.addView(page);
        // The new page is the last child, so showNext moves onto it; on the first push, showNext
        // with a single child stays on that child.
        flipper.showNext();
    }
}
