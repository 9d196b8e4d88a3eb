/*
 * A HorizontalScrollView that ignores gestures with more than one finger and reports horizontal
 * scroll changes to a ProgressListener. scrollToSilently sets the flag that onScrollChanged
 * checks, so scrolls done in code can move without calling back.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class SingleTouchHorizontalScrollView extends HorizontalScrollView {
    /**
     * Stays as set by the last scrollToSilently; scrollToPosition leaves it unchanged.
     */
    protected boolean suppressCallback = false;

    protected ProgressListener listener;

    public void scrollToPosition(int position) {
        super.scrollTo(position, 0);
    }

    public void scrollToSilently(int position, boolean suppressCallback) {
        this.suppressCallback = suppressCallback;
        super.scrollTo(position, 0);
    }

    public SingleTouchHorizontalScrollView(Context context, ProgressListener listener) {
        super(context);

        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With two or more pointers the gesture is neither intercepted nor handled, so scrolling
        // follows a single finger only.
        if (event.getPointerCount() > 1) {
            return false;
        }

        // If pointer id 0 is not in the event, the view takes the gesture itself.
        if (event.findPointerIndex(0) < 0) {
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (oldl != l) {
            if (!suppressCallback) {
                listener.onProgressChanged(this, l);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return false;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }
}
