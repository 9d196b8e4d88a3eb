/*
 * Builds a black card that shows one device with a header bar, image, name, value, date, model and
 * detail text. Drawing and geometry live in InfoLayer, which reads this card's fields, paints and
 * rectangles directly. The card wraps that layer in a ScrollView, and the layer holds a TextView
 * carrying the same text as an accessibility description. Setters only replace stored values.
 */
package com.fennenex.app.gui.devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.text.Localizer;

public class DeviceCardView extends ViewGroup
{
    /**
     * Sizes are in dp scaled to pixels by screen density once, when the class loads; at density 2
     * the bar height 80 becomes 160 px.
     */
    static final int verticalGap = (int) (20 * BleUtils.getDisplayMetrics().density);
    static final int topGap = (int) (30 * BleUtils.getDisplayMetrics().density);
    static final int horizontalGap = (int) (10 * BleUtils.getDisplayMetrics().density);
    static final int barHeight = (int) (80 * BleUtils.getDisplayMetrics().density);
    static final int bottomGap = (int) (16 * BleUtils.getDisplayMetrics().density);
    private static final int subtitleSize = (int) (16 * BleUtils.getDisplayMetrics().density);
    private static final int titleSize = (int) (20 * BleUtils.getDisplayMetrics().density);
    static final int cardHeight = (int) (80 * BleUtils.getDisplayMetrics().density);
    /**
     * Scratch rectangle reused by InfoLayer.onDraw for each string it measures, so its contents
     * are only valid right after a getTextBounds call.
     */
    final Rect textBounds = new Rect();

    /**
     * Holds the overlay, which holds the label, giving the nesting scroll > overlay > label.
     */
    private ScrollView scroll;
    private InfoLayer overlay;

    private Context context;

    TextView label;

    Bitmap image;
    String name;
    String value;
    String detail;
    String date;
    String model;

    /**
     * sourceRect and imageRect are fixed here from the image; the other rectangles are filled in
     * by InfoLayer.onLayout.
     */
    Rect sourceRect;
    Rect imageRect;
    Rect headerRect;
    Rect nameBounds;
    Rect valueRect;
    Rect detailRect;

    Paint backgroundPaint;
    Paint namePaint;
    Paint valuePaint;
    Paint smallPaint;
    Paint datePaint;
    Paint labelPaint;

    public DeviceCardView(Context context,
                          Bitmap image,
                          String name,
                          String value,
                          String detail,
                          String date,
                          String model)
    {
        super(context);

        this.context = context;

        setBackgroundColor(Color.BLACK);

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setHorizontalFadingEdgeEnabled(false);
        scroll.setVerticalFadingEdgeEnabled(false);
        scroll.setSmoothScrollingEnabled(true);
        scroll.setAlwaysDrawnWithCacheEnabled(true);
        scroll.setDrawingCacheEnabled(true);

        label = new TextView(context);
        label.setTextColor(Color.BLACK);

        this.image = image;
        this.name = name;

        nameBounds = new Rect(0, 0, 0, 0);
        headerRect = new Rect(0, 0, 0, barHeight);
        imageRect = new Rect(0, 0, 0, 0);
        sourceRect = new Rect(0, 0, 0, 0);
        valueRect = new Rect(0, 0, 0, 0);
        detailRect = new Rect(0, 0, 0, 0);

        namePaint = new Paint();
        backgroundPaint = new Paint();
        valuePaint = new Paint();
        smallPaint = new Paint();
        datePaint = new Paint();
        labelPaint = new Paint();

        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // The image must be non-null because its size is read here. It is scaled to the bar height
        // with its aspect ratio kept: a 200x100 bitmap with a 160 px bar gives scale 1.6 and an
        // imageRect of 320x160.
        sourceRect.right = image.getWidth();
        sourceRect.bottom = image.getHeight();
        float scale = (float) barHeight / (float) image.getHeight();
        imageRect.bottom = barHeight;
        imageRect.right = (int) (scale * image.getWidth());

        // Every paint takes the font colour from the app settings. Name and value are centred, and
        // the label paint is left-aligned because the model text is drawn starting beside the
        // date.
        namePaint.setColor(AppSettings2.getInstance(context).getFontColor());
        namePaint.setTextSize(titleSize);
        namePaint.setTextAlign(Paint.Align.CENTER);

        valuePaint.setColor(AppSettings2.getInstance(context).getFontColor());
        valuePaint.setTextSize(subtitleSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        smallPaint.setColor(AppSettings2.getInstance(context).getFontColor());
        smallPaint.setTextSize(16 * BleUtils.getDisplayMetrics().density);
        smallPaint.setTextAlign(Paint.Align.CENTER);

        datePaint.setColor(AppSettings2.getInstance(context).getFontColor());
        datePaint.setTextSize(60 * BleUtils.getDisplayMetrics().density);
        // The date is the largest text on the card, at 60 dp and bold.
        datePaint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        datePaint.setTextAlign(Paint.Align.CENTER);

        labelPaint.setColor(AppSettings2.getInstance(context).getFontColor());
        labelPaint.setTextSize(16 * BleUtils.getDisplayMetrics().density);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        this.value = value;
        this.detail = detail;
        this.date = date;
        this.model = model;

        // The overlay must exist before updateDescription runs, because that method sets the
        // overlay's content description.
        overlay = new InfoLayer(this, context);

        overlay.setFocusable(true);
        updateDescription();

        overlay.addView(label);

        scroll.addView(overlay);
        addView(scroll);
    }

    // builds the accessibility text that is also shown in the label
    public void updateDescription()
    {
        StringBuilder s = new StringBuilder();
        // Joins, in order, a localized heading and the name, a heading and the date, the model,
        // then a heading and the detail. The value field is not part of this text.
        s.append(Localizer.getInstance(context).getText(context, "430"))
               .append(" ");
        // Name and model go through BleUtils helpers with a ", " suffix, while the date gets its
        // separator appended directly.
        s = BleUtils.chain(BleUtils.appendWithSuffix(s, name, ", "));

        s.append(Localizer.getInstance(context).getText(context, "939"))
               .append(" ");
        s.append(date)
               .append(", ");

        s = BleUtils.chain(BleUtils.appendWithSuffix(s, model, ", "));

        s.append(Localizer.getInstance(context).getText(context, "50"))
               .append(" ");
        s.append(detail);

        String text = s.toString();
        overlay.setContentDescription(text);
        label.setContentDescription(text);
        label.setText(text);
    }

    /**
     * These setters only store the value; neither the label text nor the drawn card is refreshed
     * here.
     */
    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public void setName(String n)
    {
        this.name = n;
    }

    /**
     * The new bitmap is still drawn into the sourceRect and imageRect computed from the
     * constructor's image, so a bitmap of another size is mapped into the old rectangles.
     */
    public void setImage(Bitmap b)
    {
        this.image = b;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The scroll view and the overlay are both given the card's full size, positioned at its
        // origin.
        scroll.layout(0, 0, r - l, b - t);
        overlay.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The children are measured with the card's full width and height.
        scroll.measure(width, height);
        overlay.measure(width, height);

        setMeasuredDimension(width, height);
    }
}
