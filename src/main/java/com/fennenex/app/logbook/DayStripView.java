package com.fennenex.app.logbook;

import android.content.Context;
import android.view.View;

import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

/**
 * The strip of day items. This class also manages the individual items.
 */
public class DayStripView
    extends AbstractActionLayout {

    /**
     * Lower bound of the target range
     */
    private int leftBound;

    /**
     * Upper bound of the target range
     */
    private int rightBound;

    /**
     * Center of the target range
     */
    private int centerX;

    /**
     * The context
     */
    private Context context;

    /**
     * The host
     */
    private LogbookSource host;

    /**
     * Numbers of items currently visible in the view
     */
    private int visibleCount;

    /**
     * View list with the one views per day
     */
    private ValueCellView[] items;

    /**
     * Creates a new view.
     *
     * @param context
     *            The context
     * @param host
     *            The host view
     */
    public DayStripView(Context context, LogbookSource host) {
        super(context);

        this.context = context;
        this.host = host;

        // Initialize the list of item views
        setItemCount(30);

        visibleCount = 0;

        computeBounds();
    }

    /**
     * Sets the number of item views, replacing the existing ones.
     *
     * @param itemCount
     *            The number of items
     */
    private void setItemCount(int itemCount) {
        // The old views are detached before replacement, so the layout never holds stale children.
        if (items != null) {
            for (ValueCellView item : items) {
            	removeView(item);
            }
        }

        items = new ValueCellView[itemCount];

        for (int i = 0; i < itemCount; i++) {
            items[i] = new ValueCellView(context, host);
            addView(items[i]);
        }
    }

    /**
     * Calculates the bounds depending on the target range.
     */
    private void computeBounds() {
        leftBound = ProfileSettings.getInstance(context)
            .getBloodGlucoseTargetMin();
        rightBound = ProfileSettings.getInstance(context)
            .getBloodGlucoseTargetMax();

        // Integer division runs before Math.round, so the half-width is truncated; e.g. bounds 70
        // and 181 give 55, centre 125.
        centerX = Math
            .round((rightBound - leftBound) / 2);
        centerX += leftBound;
    }

    /**
     * Recomputes the bounds and redraws if requested.
     */
    @Override
    public void onShow() {
        // Each dirty flag is cleared only after it has been handled, so a pending request is never
        // lost.
        if (AppSettings.getInstance().isBoundsDirty()) {
            computeBounds();
            invalidate();

            AppSettings.getInstance().setBoundsDirty(false);
        }

        if (AppSettings.getInstance().isRedrawPending()) {
            invalidate();

            AppSettings.getInstance().setRedrawPending(false);
        }
    }

    /**
     * Lays out the item views.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
        int bottom) {
        // Entries are loaded during every layout, and the returned count sets how many cells get a
        // position.
        visibleCount = ((LogbookLayout) host).loadEntries();

        Vector<SensorSlots> summaryEntries = ((LogbookLayout) host)
            .getEntries();

        // The view set only grows; fewer visible entries leave the extra cells collapsed below.
        if (visibleCount > items.length) {
            setItemCount(visibleCount);
        }

        String meal;
        int i = 0;

        // Lay out items
        for (i = 0; i < summaryEntries.size(); i++) {
            // Entries without a reading of type 1 are bound with empty value texts but keep their
            // label and code.
            LightReading bgEntry = SensorSlots.findEntry(
                summaryEntries.elementAt(i), 1);

            if (bgEntry == null) {
                meal = "";

                // Store the value
                items[i].bind(i, "", "",
                		summaryEntries.elementAt(i).getLabel(),
                		androidx.core.app.AppHelpers.timeText(summaryEntries.elementAt(i).getCode(),
                        context));
            } else {
                // Eintrag
                meal = UnitFormatter.convertSingleValue(bgEntry.getValue(), context);

                // Shorten value
                if (meal.length() > 5) {
                    meal = meal.substring(0, 3) + "..";
                }

                items[i].bind(i, bgEntry.getValue(), meal,
                		summaryEntries.elementAt(i).getLabel(),
                		androidx.core.app.AppHelpers.timeText(summaryEntries.elementAt(i).getCode(),
                        context));
            }

            items[i].setThresholds(leftBound, centerX, rightBound);

            // Cells sit side by side: the x step uses buttonHeight and the height uses fieldWidth,
            // matching onMeasure.
            items[i].layout(left + i * ItemSizes.buttonHeight, top, left
                + (i + 1) * ItemSizes.buttonHeight,
                top + ItemSizes.fieldWidth);
        }

        // Slots counted as visible but lacking an entry are laid out as placeholders with a
        // localized text and index -1.
        for (; i < visibleCount; i++) {
            items[i].setThresholds(leftBound, centerX, rightBound);

            items[i].layout(left + i * ItemSizes.buttonHeight, top, left
                + (i + 1) * ItemSizes.buttonHeight,
                top + ItemSizes.fieldWidth);

            items[i].bind(-1,
                "",
                "",
                Localizer.getInstance(context).getText(
                    context, "97"),
                    "");
        }

        // Initialize remainder of the items
        for (i = visibleCount; i < items.length; i++) {
            items[i].layout(0, 0, 0, 0);
            items[i].bind(-1, "", "", "", "");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The strip always takes the full size it is offered; only the children get the fixed cell
        // size.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].measure(
                		ItemSizes.buttonHeight, ItemSizes.fieldWidth);
            }
        }

        setMeasuredDimension(width, height);
    }
}
