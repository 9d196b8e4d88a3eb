/*
 * Horizontal scroll view that leaves touches to its ChartView child while that chart is selecting,
 * ignores multi-touch gestures and reports each horizontal scroll change to the listener.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.view.MotionEvent;

import com.fennenex.app.gui.lib.ProgressListener;
import com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView;

public class PagingScrollView extends SingleTouchHorizontalScrollView {

	public PagingScrollView(Context context, ProgressListener listener) {
		super(context, listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// This assumes the first child is a ChartView; returning false while the chart is
		// selecting keeps the gesture with the chart instead of scrolling.
		ChartView chartView = (ChartView)getChildAt(0);
		if (chartView.isSelecting() == true) {
			return false;
		}
		
		return super.onInterceptTouchEvent(ev);
	}
		
	@Override
	protected void onScrollChanged(int l, int t, int oL, int oT) {
		// Changes in vertical position alone are not reported.
		if (oL != l) {
			listener.onProgressChanged(this, l);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildAt(0) instanceof ChartView) {
			ChartView chartView = (ChartView)getChildAt(0);
			if (chartView.isSelecting() == true) {
				// The chart gets the event directly, and returning false tells the framework that
				// this view did not consume it.
				getChildAt(0).onTouchEvent(ev);
				return false;
			}
		}
		if (ev.getPointerCount() > 1) {
			return false;		
		}
		
		return super.onTouchEvent(ev);
	}
		
}
