package com.fennenex.app.gui.lib;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.fennenex.app.dimens.ButtonSizes;

/**
 * Scrollable form with a title, a message and a numeric input field.
 */
public class ScrollFormView extends ViewGroup {

    /**
     * The activity to display the form in.
     */
    Activity activity;

    /**
     * The view that scrolls the content.
     */
    private ScrollView scrollView;

    /**
     * The view holding the numeric input field.
     */
    private NumericFieldView content;

    /**
     * Create a new form view.
     * 
     * @param context
     */
    public ScrollFormView(Activity context) {
        super(context);

        activity = context;

        setBackgroundColor(Color.BLACK);

        // Create the scroll view.
        scrollView = new ScrollView(context);

        // Turn off the scroll bar and the fading edges.
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);

        // Enable smooth scrolling.
        scrollView.setSmoothScrollingEnabled(true);
        // The drawing cache keeps scrolling of the fixed-height content smooth.
        scrollView.setAlwaysDrawnWithCacheEnabled(true);
        scrollView.setDrawingCacheEnabled(true);

        // Create the content view.
        content = new NumericFieldView(this, context);
        scrollView.addView(content);

        this.addView(scrollView);
    }

    /**
     * Set the title of the form.
     * 
     * @param title
     *            the title to set.
     */
    public void setTitle(String title) {
        content.setTitle(title);
    }

    /**
     * Set the message of the form.
     * 
     * @param message
     *            the message to set.
     */
    public void setMessage(String message) {
        content.setMessage(message);
    }

    /**
     * Add a watcher that listens to the input.
     * 
     * @param watcher
     *            the watcher to add.
     */
    public void addInputWatcher(TextWatcher watcher) {
        content.addInputWatcher(watcher);
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        scrollView.layout(0, 0, r - l, b - t);

        // Content gets at least its full form height laid out directly rather than by the scroll view.
        content.layout(0, 0, r - l, Math.max(b - t, 6 * ButtonSizes.titleHeight));
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.ViewGroup#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the max width.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The content height is always six title heights, the space NumericFieldView lays out for title,
        // field and message.
        int h = 6 * ButtonSizes.titleHeight;
        // The visible height is limited to the space given, so the content can scroll.
        int viewHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? h
                : Math.min(h, MeasureSpec.getSize(heightMeasureSpec));

        content.measure(w, h);

        scrollView.measure(w, viewHeight);

        setMeasuredDimension(w, viewHeight);
    }
}
