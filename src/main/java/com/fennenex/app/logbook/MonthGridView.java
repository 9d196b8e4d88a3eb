/*
 * Lays out a logbook screen as a fixed left column beside a grid that scrolls both ways. The left
 * column is eventList inside headerScroll; the grid is scrollContent inside gridScroll inside the
 * horizontal outerScroll. Vertical scrolling on either side is mirrored to the other through
 * onValueChanged. Horizontal scrolling is passed to the listener from setScrollListener, which
 * must be set before the grid is scrolled sideways. Sizes come from the entry count returned by
 * LogbookLayout.loadEntries and from the visible count of eventList.
 */
package com.fennenex.app.logbook;

import android.app.Activity;
import android.view.ViewGroup;

import com.fennenex.app.gui.lib.ObservableScrollView;
import com.fennenex.lib.AppSettings;

public class MonthGridView extends ViewGroup
        implements com.fennenex.app.gui.lib.ProgressListener, com.fennenex.app.gui.lib.ValueListener {

    private Activity activity;
    private ObservableScrollView headerScroll;
    private ObservableScrollView gridScroll;
    private com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView outerScroll;
    private DetailLayout eventList;
    private EntryListView scrollContent;
    private LogbookSource clickListener;
    private com.fennenex.app.gui.lib.ProgressListener scrollListener;
    private boolean compact;

    public MonthGridView(Activity activity, LogbookSource clickListener, boolean compact) {
        super(activity);

        this.activity = activity;
        this.clickListener = clickListener;
        this.compact = compact;

        this.setBackgroundColor(0xFF808080);

        // Fixed column on the left
        headerScroll = new ObservableScrollView(this.activity, this);
        // headerScroll, like gridScroll, reports its vertical offset to onValueChanged so the two
        // sides stay level.
        headerScroll.setVerticalScrollBarEnabled(false);
        headerScroll.setHorizontalFadingEdgeEnabled(false);
        headerScroll.setVerticalFadingEdgeEnabled(false);
        headerScroll.setSmoothScrollingEnabled(true);
        headerScroll.setFocusable(true);
        eventList = new DetailLayout(this.activity, compact);
        eventList.setFocusable(true);
        headerScroll.addView(eventList);

        // Vertical scroll for the grid rows
        gridScroll = new ObservableScrollView(this.activity, this);
        gridScroll.setVerticalScrollBarEnabled(false);
        gridScroll.setHorizontalFadingEdgeEnabled(false);
        gridScroll.setVerticalFadingEdgeEnabled(false);
        gridScroll.setSmoothScrollingEnabled(true);
        gridScroll.setFocusable(false);

        // Horizontal scroll for the grid columns
        outerScroll = new com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView(this.activity, this);
        outerScroll.setHorizontalScrollBarEnabled(false);
        outerScroll.setHorizontalFadingEdgeEnabled(false);
        outerScroll.setVerticalFadingEdgeEnabled(false);
        outerScroll.setSmoothScrollingEnabled(true);
        outerScroll.setFocusable(false);

        scrollContent = new EntryListView(this.activity, this.clickListener, compact);
        gridScroll.addView(scrollContent);
        outerScroll.addView(gridScroll);

        // Enable drawing caches
        gridScroll.setAlwaysDrawnWithCacheEnabled(true);
        gridScroll.setDrawingCacheEnabled(true);

        outerScroll.setAlwaysDrawnWithCacheEnabled(true);
        outerScroll.setDrawingCacheEnabled(true);

        headerScroll.setAlwaysDrawnWithCacheEnabled(true);
        headerScroll.setDrawingCacheEnabled(true);

        scrollContent.setDrawingCacheEnabled(true);

        eventList.setDrawingCacheEnabled(true);

        // The left column is added first and stays child 0; rebuild re-adds outerScroll after it.
        addView(headerScroll);
        addView(outerScroll);
    }

    @Override
    public void onValueChanged(com.fennenex.app.gui.lib.ObservableScrollView scrollView, int t) {
        // Only the vertical offset is copied, and a scroll from any other view is ignored.
        if (scrollView == gridScroll) {
            headerScroll.scrollTo(0, t);
        } else {
            if (scrollView == headerScroll) {
                gridScroll.scrollTo(0, t);
            }
        }
    }

    /**
     * Places both sides for a height of b - t and sizes the grid from loadEntries. At density 2
     * the column ends at x 119 and the grid starts at 120 with a top of 1, leaving one-pixel lines
     * where this view's grey background shows. 31 entries give a grid 31 × 96 = 2976 px wide.
     */
    private void layoutChildren(int t, int r, int b) {
        int logbookSize = ((LogbookLayout) clickListener).loadEntries();

        int height = b - t;

        headerScroll.layout(0, 0, com.fennenex.app.dimens.ItemSizes.iconSize - 1, height);
        outerScroll.layout(com.fennenex.app.dimens.ItemSizes.iconSize, 1, getWidth(), height);
        gridScroll.layout(0, 0, logbookSize * com.fennenex.app.dimens.ItemSizes.buttonHeight, height);

        // Content is as tall as the visible rows but never shorter than the view: 10 rows of 60 px
        // in an 800 px view still give 800.
        int contHeight = eventList.getVisibleCount() * com.fennenex.app.dimens.ItemSizes.itemHeight;
        if (contHeight < height) {
            contHeight = height;
        }

        eventList.layout(0, 0, com.fennenex.app.dimens.ItemSizes.iconSize - 1, contHeight);
        scrollContent.layout(0, 0, logbookSize * com.fennenex.app.dimens.ItemSizes.buttonHeight, contHeight);
    }

    public com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView getOuterScroll() {
        return outerScroll;
    }

    /**
     * Detaches and reattaches the grid chain, then requests a fresh draw and layout, which reads
     * the entry count again.
     */
    public void rebuild() {
        gridScroll.removeView(scrollContent);
        outerScroll.removeView(gridScroll);

        removeView(outerScroll);

        gridScroll.addView(scrollContent);
        outerScroll.addView(gridScroll);

        addView(outerScroll);

        this.invalidate();
        this.requestLayout();
    }

    @Override
    public void onProgressChanged(com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView scrollView, int l) {
        // scrollListener must have been set through setScrollListener before this is called.
        scrollListener.onProgressChanged(scrollView, l);
    }

    public void resetScroll() {
        gridScroll.scrollTo(0, 0);
        outerScroll.scrollTo(0, 0);
        headerScroll.scrollTo(0, 0);
    }

    public void setScrollListener(com.fennenex.app.gui.lib.ProgressListener listener) {
        this.scrollListener = listener;
    }

    public void refresh() {
        // Either the wide layout or landscape counts as landscape here.
        boolean isLandscape = AppSettings.getInstance().isWideLayout() || AppSettings.getInstance().isLandscape();

        scrollContent.onShow();

        eventList.refresh();

        // Only in that case are the children placed at once from the current bounds; otherwise
        // they wait for the next layout pass.
        if (isLandscape) {
            int b = getBottom();
            int t = getTop();
            int l = getLeft();
            int r = getRight();
            layoutChildren(t, r, b);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the children with the same sizes layoutChildren gives them, with the grid
        // viewport taking the full width minus the left column.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int elements = ((LogbookLayout) clickListener).loadEntries();

        headerScroll.measure(com.fennenex.app.dimens.ItemSizes.iconSize - 1, height);
        outerScroll.measure(width - com.fennenex.app.dimens.ItemSizes.iconSize, height);
        gridScroll.measure(elements * com.fennenex.app.dimens.ItemSizes.buttonHeight, height);

        int contHeight = eventList.getVisibleCount() * com.fennenex.app.dimens.ItemSizes.itemHeight;
        if (contHeight < height) {
            contHeight = height;
        }

        eventList.measure(com.fennenex.app.dimens.ItemSizes.iconSize - 1, contHeight);
        scrollContent.measure(elements * com.fennenex.app.dimens.ItemSizes.buttonHeight, contHeight);

        setMeasuredDimension(width, height);
    }
}
