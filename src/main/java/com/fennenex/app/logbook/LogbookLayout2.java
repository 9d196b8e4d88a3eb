/*
 * Lays out a logbook grid: a fixed-width column of row labels (GlucoseSummaryView) in a vertical
 * ObservableScrollView on the left, and a strip of day columns (DayStripView) on the right. That
 * strip sits in a vertical ObservableScrollView nested inside a horizontal
 * SingleTouchHorizontalScrollView. Widths come from ItemSizes and from the day count that
 * loadEntries returns, which is read on every measure and layout, so the source has to be a
 * LogbookLayout. Vertical scrolling of either pane is mirrored to the other, and horizontal
 * progress is passed to the listener given to setScrollListener, which must be set before the
 * horizontal scroller reports.
 */
package com.fennenex.app.logbook;

import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.ObservableScrollView;
import com.fennenex.app.gui.lib.ProgressListener;
import com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView;
import com.fennenex.app.gui.lib.ValueListener;
import com.fennenex.app.gui.tab.LogbookActivity;
import com.fennenex.lib.AppSettings;

/**
 * The constructor hands this to every scroller, so it gets ValueListener calls from both vertical
 * panes and ProgressListener calls from the horizontal one.
 */
public class LogbookLayout2 extends AbstractActionLayout implements ProgressListener, ValueListener {

   private LogbookActivity activity;
   private ObservableScrollView listScroll;
   private ObservableScrollView pagesScroll;
   private SingleTouchHorizontalScrollView outerScroll;
   private GlucoseSummaryView pageList;
   private DayStripView pages;
   private LogbookSource source;
   /**
    * Null until setScrollListener is called.
    */
   private ProgressListener listener;

   public LogbookLayout2(LogbookActivity pActivity, LogbookSource pSource) {
      super(pActivity);
      this.activity = pActivity;
      this.source = pSource;
      // This gray shows through the one-pixel gaps that layoutChildren leaves to the right of and
      // above the label column, giving divider lines.
      this.setBackgroundColor(0xFF808080);
      this.listScroll = new ObservableScrollView(this.activity, this);
      this.listScroll.setVerticalScrollBarEnabled(false);
      this.listScroll.setHorizontalFadingEdgeEnabled(false);
      this.listScroll.setVerticalFadingEdgeEnabled(false);
      this.listScroll.setSmoothScrollingEnabled(true);
      this.listScroll.setFocusable(false);
      this.pageList = new GlucoseSummaryView(this.activity);
      this.pageList.setFadingEdgeLength(0);
      this.pageList.setVerticalFadingEdgeEnabled(false);
      this.pageList.setHorizontalFadingEdgeEnabled(false);
      this.pageList.setId(1);
      this.pageList.setFocusable(true);
      this.listScroll.addView(this.pageList);
      this.listScroll.setFocusable(false);
      this.pagesScroll = new ObservableScrollView(this.activity, this);
      this.pagesScroll.setVerticalScrollBarEnabled(false);
      this.pagesScroll.setHorizontalFadingEdgeEnabled(false);
      this.pagesScroll.setVerticalFadingEdgeEnabled(false);
      this.pagesScroll.setSmoothScrollingEnabled(true);
      this.pagesScroll.setFocusable(false);
      this.outerScroll = new SingleTouchHorizontalScrollView(this.activity, this);
      this.outerScroll.setBackgroundColor(0xFF707070);
      this.outerScroll.setHorizontalFadingEdgeEnabled(false);
      this.outerScroll.setVerticalFadingEdgeEnabled(false);
      this.outerScroll.setHorizontalScrollBarEnabled(false);
      this.outerScroll.setSmoothScrollingEnabled(true);
      this.outerScroll.setFocusable(false);
      this.pages = new DayStripView(this.activity, this.source);
      this.pagesScroll.addView(this.pages);
      // Horizontal outside, vertical inside: the days move sideways as one block, while rows
      // scroll vertically within it.
      this.outerScroll.addView(this.pagesScroll);
      this.pagesScroll.setAlwaysDrawnWithCacheEnabled(true);
      this.pagesScroll.setDrawingCacheEnabled(true);
      this.outerScroll.setAlwaysDrawnWithCacheEnabled(true);
      this.outerScroll.setDrawingCacheEnabled(true);
      this.listScroll.setAlwaysDrawnWithCacheEnabled(true);
      this.listScroll.setDrawingCacheEnabled(true);
      this.pages.setDrawingCacheEnabled(true);
      this.pageList.setDrawingCacheEnabled(true);
      // Added before the label column, so the label column is drawn over it; reattachPages later
      // moves outerScroll to the end of the child order.
      this.addView(this.outerScroll);
      this.addView(this.listScroll);
   }

   @Override
   protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
      this.layoutChildren(pLeft, pTop, pRight, pBottom);
   }

   @Override
   protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
      final int totalWidth = MeasureSpec.getSize(pWidthMeasureSpec);
      final int totalHeight = MeasureSpec.getSize(pHeightMeasureSpec);
      // Read on each measure. For example, 30 days with buttonHeight 48 give a strip 1440 pixels
      // wide.
      final int dayCount = ((LogbookLayout) this.source).loadEntries();
      // Plain sizes go to measure, so the mode bits are zero and each child sees UNSPECIFIED with
      // that size. The horizontal scroller gets the width to the right of the label column.
      this.outerScroll.measure(totalWidth - ItemSizes.iconSize, totalHeight);
      this.listScroll.measure(ItemSizes.iconSize - 1, totalHeight - 1);
      this.pagesScroll.measure(dayCount * ItemSizes.buttonHeight, totalHeight - 1);
      int temp;
      // Content height is the larger of six rows plus a margin and the view height minus one. With
      // buttonHeight 48 and smallMargin 4 that is 292, so a 200-pixel view gets scrolling
      // 292-pixel content, while an 800-pixel view gets 799.
      temp = ItemSizes.buttonHeight * 6 + ItemSizes.smallMargin;
      if (ItemSizes.buttonHeight * 6 + ItemSizes.smallMargin < totalHeight - 1)
         temp = totalHeight - 1;
      this.pageList.measure((ItemSizes.iconSize - 1), temp);
      this.pages.measure(dayCount * ItemSizes.buttonHeight, temp);
      this.setMeasuredDimension(totalWidth, totalHeight);
   }

   private void layoutChildren(int pLeft, int pTop, int pRight, int pBottom) {
      final int dayCount = ((LogbookLayout) this.source).loadEntries();
      // Starts at iconSize, while the label column ends at iconSize - 1, leaving one background
      // pixel between them.
      outerScroll.layout(ItemSizes.iconSize, 0, pRight - pLeft, pBottom - pTop);
      int temp;
      // The scroll views are at most as high as the six rows, the content at least as high as the view
      temp = ItemSizes.buttonHeight * 6 + ItemSizes.smallMargin;
      // Viewport height is the smaller of the six rows and this view's height: 292 in an 800-pixel
      // view, 200 in a 200-pixel one.
      if (ItemSizes.buttonHeight * 6 + ItemSizes.smallMargin >= pBottom - pTop)
         temp = pBottom - pTop;
      // From y 1 to temp this is temp - 1 high, the same as pagesScroll; both panes also get the
      // same content height, so their scroll ranges match.
      listScroll.layout(0, 1, ItemSizes.iconSize - 1, temp);
      pagesScroll.layout(0, 0, dayCount * ItemSizes.buttonHeight, temp - 1);
      // Same rule as onMeasure: the larger of the six rows and the height minus one.
      temp = ItemSizes.buttonHeight * 6 + ItemSizes.smallMargin;
      if (ItemSizes.buttonHeight * 6 + ItemSizes.smallMargin < pBottom - pTop - 1)
         temp = pBottom - pTop - 1;
      pageList.layout(0, 0, ItemSizes.iconSize - 1, temp);
      pages.layout(0, 0, dayCount * ItemSizes.buttonHeight, temp);
   }

   // Keeps the row labels and the day columns scrolled to the same height
   @Override
   public void onValueChanged(ObservableScrollView pView, int pValue) {
      // Compared by identity, so a value from any other ObservableScrollView is ignored.
      if (pView == this.pagesScroll)
         this.listScroll.scrollTo(0, pValue);
      else if (pView == this.listScroll)
         this.pagesScroll.scrollTo(0, pValue);
   }

   @Override
   public void onProgressChanged(SingleTouchHorizontalScrollView pView, int pValue) {
      // Needs setScrollListener to have been called; the view and value pass through unchanged.
      this.listener.onProgressChanged(pView, pValue);
   }

   @Override
   public void onShow() {
      // The flag is read before the children refresh and is not cleared here. When it is set, the
      // children are laid out again with the current bounds, without waiting for a layout pass.
      boolean temp = AppSettings.getInstance().isLayoutChanged();
      this.pages.onShow();
      this.pageList.refresh();
      if (temp) {
         final int bottom = getBottom(), top = getTop();
         // layoutChildren uses only differences of these bounds, so parent-relative values give
         // the right sizes.
         layoutChildren(getLeft(), top, getRight(), bottom);
      }
   }

   public SingleTouchHorizontalScrollView getOuterScroll() {
      return outerScroll;
   }

   public void reattachPages() {
      // Detached from the inside out and rebuilt from the inside out, so each scroller holds its
      // child again before it rejoins its parent.
      this.pagesScroll.removeView(pages);
      this.outerScroll.removeView(this.pagesScroll);
      this.removeView(outerScroll);

      this.pagesScroll.addView(pages);
      this.outerScroll.addView(this.pagesScroll);
      this.addView(outerScroll);

      // requestLayout leads back to onMeasure and layoutChildren, which read the day count again
      // and resize the strip.
      this.invalidate();
      this.requestLayout();
   }

   public void resetScroll() {
      // Both vertical panes return to 0 together, so the mirrored rows stay aligned.
      outerScroll.scrollTo(0, 0);
      pagesScroll.scrollTo(0, 0);
      listScroll.scrollTo(0, 0);

   }

   public void setScrollListener(ProgressListener pListener) {
      listener = pListener;
   }
}
