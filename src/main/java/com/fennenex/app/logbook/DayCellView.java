/*
 * Draws one day's column of the logbook grid and opens that day's editor on tap. bind supplies the
 * day's data and row positions, and onMeasure records the width. onDraw then paints alternating
 * row backgrounds, the day label, the fixed slot values and one row per selected measurement type.
 * The text paints and baseline are static, set up by the first constructor and shared by every
 * cell. On touch the click listener is cast to LogbookLayout, so it must be one.
 */
package com.fennenex.app.logbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorInfo;

import java.util.Vector;

public class DayCellView extends View {
    /**
     * Shared by all cells and created once by the first constructor; drawLabel picks one or the
     * other by the parity of a row index.
     */
    private static Paint titlePaint;
    private static Paint secondaryPaint;
    private int position;
    private com.fennenex.lib.obj.ItemPositions dayInfo;
    private com.fennenex.lib.measurement.SensorSlots dayData;
    private String dayLabel;
    private int rowCount;
    /**
     * Baseline of the first row's text, centring 16dp text in an item row: at density 2,
     * itemHeight 60 gives 60 - (60 - 32) / 2 = 46.
     */
    private static float textBaseline = 0f;
    /**
     * Shared fill paint whose colour onDraw resets before every row rectangle.
     */
    private final static Paint fillPaint = new Paint();
    /**
     * Width from the last measurement, used as the width of each row background.
     */
    private int viewWidth = 0;
    private Context context;
    private LogbookSource clickListener;

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until bind has supplied a positive row count.
        if (rowCount <= 0) {
            return;
        }

        // Draw row backgrounds
        float yOffset = 0;
        for (int i = 0; i < rowCount; i++) {
            // Rows alternate between two translucent greys, each itemHeight tall, stacked from the
            // top.
            if (i % 2 == 1) {
                fillPaint.setColor(0x66202020);
            } else {
                fillPaint.setColor(0xB3303030);
            }
            canvas.drawRect(0, yOffset, viewWidth, yOffset + com.fennenex.app.dimens.ItemSizes.itemHeight, fillPaint);
            yOffset += com.fennenex.app.dimens.ItemSizes.itemHeight;
        }

        if (dayData != null) {
            // Text is centred at half a buttonHeight, the column width the month grid gives each
            // day.
            int centerX = com.fennenex.app.dimens.ItemSizes.buttonHeight / 2;
            String displayVal;
            Vector<SensorInfo> selectedMeasurements = UnitFormatter.getSelectedTypes(context);
            float textY = textBaseline;

            // Day label
            int slot1Col = dayInfo.header;
            // A slot field below 0 means the slot has no row. Otherwise its value only picks the
            // paint by parity, while textY moves down one row for each present slot, whether or
            // not that slot holds a value.
            if (slot1Col > -1) {
                // The day label is drawn only for a positive code; a label longer than five
                // characters keeps its first three plus two dots, so abcdef shows as abc..
                if (dayData.getCode() > 0) {
                    String label = dayLabel;
                    if (label.length() > 5) {
                        label = label.substring(0, 3) + "..";
                    }
                    if (slot1Col % 2 == 1) {
                        canvas.drawText(label, centerX, textY, titlePaint);
                    } else {
                        canvas.drawText(label, centerX, textY, secondaryPaint);
                    }
                }
                textY += com.fennenex.app.dimens.ItemSizes.itemHeight;
            }

            int slot2Col = dayInfo.event;
            if (slot2Col > -1) {
                LightReading entry = com.fennenex.lib.measurement.SensorSlots.getSlot2(dayData);
                if (entry != null) {
                    displayVal = entry.getValue();
                    drawLabel(canvas, displayVal, slot2Col, centerX, textY);
                }
                textY += com.fennenex.app.dimens.ItemSizes.itemHeight;
            }

            int slot3Col = dayInfo.beKhe;
            if (slot3Col > -1) {
                LightReading entry = com.fennenex.lib.measurement.SensorSlots.getSlot3(dayData);
                if (entry != null) {
                    // This slot goes through UnitFormatter.formatRange instead of being shown as
                    // stored.
                    displayVal = UnitFormatter.formatRange(entry.getValue(), 1, context);
                    drawLabel(canvas, displayVal, slot3Col, centerX, textY);
                }
                textY += com.fennenex.app.dimens.ItemSizes.itemHeight;
            }

            int slot4Col = dayInfo.bolus;
            if (slot4Col > -1) {
                LightReading entry = com.fennenex.lib.measurement.SensorSlots.getSlot4(dayData);
                if (entry != null) {
                    displayVal = entry.getValue();
                    drawLabel(canvas, displayVal, slot4Col, centerX, textY);
                }
                textY += com.fennenex.app.dimens.ItemSizes.itemHeight;
            }

            int slot5Col = dayInfo.basal;
            if (slot5Col > -1) {
                LightReading entry = com.fennenex.lib.measurement.SensorSlots.getSlot5(dayData);
                if (entry != null) {
                    displayVal = entry.getValue();
                    drawLabel(canvas, displayVal, slot5Col, centerX, textY);
                }
                textY += com.fennenex.app.dimens.ItemSizes.itemHeight;
            }

            int slot6Col = dayInfo.bloodPressure;
            if (slot6Col > -1) {
                LightReading entry = com.fennenex.lib.measurement.SensorSlots.getSlot6(dayData);
                if (entry != null) {
                    displayVal = entry.getValue();
                    drawLabel(canvas, displayVal, slot6Col, centerX, textY);
                }
                textY += com.fennenex.app.dimens.ItemSizes.itemHeight;
            }

            // This is the last fixed slot, so textY is not advanced; the measurement rows below
            // reposition it from measurementStart.
            int slot8Col = dayInfo.sport;
            if (slot8Col > -1) {
                LightReading entry = com.fennenex.lib.measurement.SensorSlots.getSlot8(dayData);
                if (entry != null) {
                    displayVal = entry.getValue();
                    drawLabel(canvas, displayVal, slot8Col, centerX, textY);
                }
            }

            // Selected measurement types, one row each starting at measurementStart
            int measIdx = dayInfo.measurementStart;
            // Measurement rows start at row measurementStart, so the baseline is offset by that many
            // row heights.
            textY = textBaseline + com.fennenex.app.dimens.ItemSizes.itemHeight * measIdx;

            // measIdx and textY advance for every selected type, even one without an entry, so
            // each type keeps its own row; measIdx also picks the paint.
            for (SensorInfo measurement : selectedMeasurements) {
                LightReading entry = com.fennenex.lib.measurement.SensorSlots.findEntry(dayData, measurement.getId());
                if (entry != null) {
                    displayVal = entry.getValue();
                    // Kind 3 values are replaced by one of two localized texts: the value "1"
                    // selects one and any other value selects the other.
                    if (measurement.getKind() == 3) {
                        if (displayVal.equals("1")) {
                            displayVal = com.fennenex.lib.text.Localizer.getInstance(context).getText(context, "926");
                        } else {
                            displayVal = com.fennenex.lib.text.Localizer.getInstance(context).getText(context, "927");
                        }
                    }
                    drawLabel(canvas, displayVal, measIdx, centerX, textY);
                }
                measIdx++;
                textY += com.fennenex.app.dimens.ItemSizes.itemHeight;
            }
        }
    }

    /**
     * Draws a value on the given baseline with the same rule as the day label: a value longer than
     * five characters is cut to three plus two dots, and an odd col uses titlePaint. val must not
     * be null.
     */
    private static void drawLabel(Canvas canvas, String val, int col, int centerX, float textY) {
        if (val.length() > 5) {
            val = val.substring(0, 3) + "..";
        }
        if (col % 2 == 1) {
            canvas.drawText(val, centerX, textY, titlePaint);
        } else {
            canvas.drawText(val, centerX, textY, secondaryPaint);
        }
    }

    /**
     * Only the first cell creates the shared paints and baseline, using this context's density;
     * later cells reuse them.
     */
    public DayCellView(Context context, LogbookSource clickListener) {
        super(context);
        this.context = context;
        this.clickListener = clickListener;

        this.setBackgroundColor(0xA6000000);

        if (titlePaint == null) {
            titlePaint = new Paint();
            secondaryPaint = new Paint();

            float dens = context.getResources().getDisplayMetrics().density;
            titlePaint.setTextSize(16 * dens);
            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setColor(0xFFE5E5E5);

            secondaryPaint.setTextSize(16 * dens);
            secondaryPaint.setTextAlign(Paint.Align.CENTER);
            secondaryPaint.setColor(0xFFE5E5E5);

            fillPaint.setStyle(Paint.Style.FILL);

            textBaseline = com.fennenex.app.dimens.ItemSizes.itemHeight - (com.fennenex.app.dimens.ItemSizes.itemHeight - 16 * dens) / 2;
        }

        this.setFocusable(true);
    }

    /**
     * Stores the day to draw; title becomes the accessibility description and dayNumber the drawn
     * label. It does not invalidate the view, and onDraw reads dayInfo whenever dayData is
     * non-null.
     */
    public void bind(int position, int rowCount, com.fennenex.lib.obj.ItemPositions dayInfo, com.fennenex.lib.measurement.SensorSlots dayData, String title, String dayNumber) {
        this.position = position;
        this.rowCount = rowCount;
        this.dayData = dayData;
        this.dayLabel = dayNumber;
        this.dayInfo = dayInfo;
        this.setContentDescription(title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width and height as given, whatever the spec mode, and keeps the width
        // for onDraw.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = width;
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for other actions keeps the gesture coming to this view; on release it
        // asks the LogbookLayout to open the editor for this cell's position.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((LogbookLayout) clickListener).openEntryEditor(position);
            return false;
        }
        return true;
    }
}
