/*
 * Shows a StatsReport as a list of four sections, each a header row followed by one entry that
 * carries a text, a trend level and a level. setData only stores the report. populate rebuilds the
 * adapter from it and marks the view updated in AppSettings, and onShow repeats that only when
 * AppSettings reports the view as stale. Header rows use the click listener passed in, which
 * TrendController supplies as itself.
 */
package com.fennenex.app.trend;

import android.app.Activity;

import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.PlainListView;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.items.ButtonItem;
import com.fennenex.lib.items.ExtendedMixedItem;
import com.fennenex.lib.items.MixedItem;
import com.fennenex.lib.stats.StatsReport;
import com.fennenex.lib.text.Localizer;

public class TrendView extends AbstractActionLayout {

    /**
     * Public so callers can reach the list directly; it shows nothing until the first populate
     * with data sets the adapter.
     */
    public PlainListView listView;

    private StatsReport data;
    private Activity activity;
    private OnClickListener listener;
    private ItemAdapter adapter;

    public TrendView(Activity activity, OnClickListener l) {
        super(activity);

        this.activity = activity;
        listener = l;

        listView = new PlainListView(activity);
        // The adapter is kept across populate calls and is cleared and refilled each time rather
        // than replaced.
        adapter = new ItemAdapter(activity);

        addView(listView);
    }

    @Override
    public void onShow() {
        // Skipped when nothing has changed, so showing the view again does not rebuild its rows.
        if (AppSettings.getInstance().needsUpdate(this)) {
            populate();
            AppSettings.getInstance().setUpdated(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // The list fills the whole view; TrendController has already taken any banner row out of
        // this view's bounds.
        listView.layout(0, 0, right - left, bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        listView.measure(width, height);

        setMeasuredDimension(width, height);
    }

    public void populate() {

        // Without a report nothing is touched: old rows stay and populate does not mark the view
        // updated.
        if (data == null)
            return;

        ButtonItem newItem;
        MixedItem newEntry3;
        // Clearing first keeps repeated calls from appending a second copy of every section.
        adapter.clearItems();

        // Header
        newItem = new ButtonItem(listener);
        ((ButtonItem) newItem)
                .setCaption(Localizer.getInstance(activity).getText(
                        activity, "195"));
        ((ButtonItem) newItem).setSubtitle(Localizer
                .getInstance(activity).getText(activity, "195"));
        ((ButtonItem) newItem).setDescription(Localizer
                .getInstance(activity).getText(activity, "199"));
        // Each header takes its caption and subtitle from the same text key, and all four headers
        // share description key 199.
        adapter.addHeader(newItem);

        // Entry
        newEntry3 = new MixedItem();

        // The same summary text serves as title and subtitle; index takes the trend level and
        // count takes the level.
        newEntry3.setTitle(data.getSummaryText());

        ((MixedItem) newEntry3).setIndex(data
                .getAverageTrendLevel());
        ((MixedItem) newEntry3).setCount(data
                .getAverageLevel());

        newEntry3.setSubtitle(data.getSummaryText());

        // The second argument is the section number, 0 to 3 in the order the sections are added.
        adapter.addItem(newEntry3, 0);

        // Header
        newItem = new ButtonItem(listener);
        ((ButtonItem) newItem)
                .setCaption(Localizer.getInstance(activity).getText(
                        activity, "159"));
        ((ButtonItem) newItem).setSubtitle(Localizer
                .getInstance(activity).getText(activity, "159"));
        ((ButtonItem) newItem).setDescription(Localizer
                .getInstance(activity).getText(activity, "199"));
        adapter.addHeader(newItem);

        // Entry
        newEntry3 = new MixedItem();

        newEntry3.setTitle(data.getPeakText());

        ((MixedItem) newEntry3).setIndex(data.getPeakTrendLevel());
        ((MixedItem) newEntry3).setCount(data.getPeakLevel());

        newEntry3.setSubtitle(data.getPeakText());

        adapter.addItem(newEntry3, 1);

        // Header
        newItem = new ButtonItem(listener);
        ((ButtonItem) newItem)
                .setCaption(Localizer.getInstance(activity).getText(
                        activity, "160"));
        ((ButtonItem) newItem).setSubtitle(Localizer
                .getInstance(activity).getText(activity, "160"));
        ((ButtonItem) newItem).setDescription(Localizer
                .getInstance(activity).getText(activity, "199"));
        adapter.addHeader(newItem);

        // Entry
        newEntry3 = new MixedItem();

        newEntry3.setTitle(data.getSpreadText());

        ((MixedItem) newEntry3).setIndex(data
                .getSpreadTrendLevel());
        ((MixedItem) newEntry3).setCount(data.getSpreadLevel());

        newEntry3.setSubtitle(data.getSpreadText());

        adapter.addItem(newEntry3, 2);

        // Header
        newItem = new ButtonItem(listener);
        ((ButtonItem) newItem)
                .setCaption(Localizer.getInstance(activity).getText(
                        activity, "196"));
        ((ButtonItem) newItem).setSubtitle(Localizer
                .getInstance(activity).getText(activity, "196"));
        ((ButtonItem) newItem).setDescription(Localizer
                .getInstance(activity).getText(activity, "199"));
        adapter.addHeader(newItem);

        // Entry
        newEntry3 = new ExtendedMixedItem();

        // The last section uses ExtendedMixedItem, still filled through the MixedItem casts below.
        newEntry3.setTitle(data.getExtraText());

        ((MixedItem) newEntry3).setIndex(data
                .getExtraTrendLevel());
        ((MixedItem) newEntry3).setCount(data.getExtraLevel());

        // Every Ø in the subtitle is replaced by the text for key 89 with its colons removed; the
        // title keeps the raw text.
        newEntry3.setSubtitle(data.getExtraText().replaceAll(
                "Ø",
                Localizer.getInstance(activity).getText(activity,
                        "89").replace(":", "")));

        adapter.addItem(newEntry3, 3);

        // The adapter is set again and told to refresh, so the list redraws the new rows.
        listView.setAdapter(adapter);
        adapter.refreshItems();

        AppSettings.getInstance().setUpdated(this);
    }

    public void setData(StatsReport data) {
        this.data = data;
    }
}
