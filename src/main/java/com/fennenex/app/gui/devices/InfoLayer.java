/*
 * Draws and lays out the content of a DeviceCardView, reading and writing that card's fields,
 * paints and rectangles directly. onLayout fills the card's rectangles from this layer's size, and
 * onDraw then places text relative to them, so drawing assumes a layout pass has already happened.
 * The label child is pinned as a 50 px strip at the bottom. Text measurements share the card's
 * textBounds scratch rectangle.
 */
package com.fennenex.app.gui.devices;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

class InfoLayer extends ViewGroup
{
    final DeviceCardView owner;

    public InfoLayer(DeviceCardView owner, Context context)
    {
        super(context);
        this.owner = owner;
        // Giving this ViewGroup a background, even a transparent one, lets its onDraw run.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(owner.headerRect, owner.backgroundPaint);
        canvas.drawBitmap(owner.image, owner.sourceRect, owner.imageRect, owner.backgroundPaint);

        owner.namePaint.getTextBounds(owner.name, 0, owner.name.length(), owner.textBounds);
        // The name is centred in the area right of the image. Its baseline is half the bar height
        // plus exactCenterY of its bounds; with a 160 px bar and bounds from -30 to 0, that gives
        // 80 - 15 = 65.
        canvas.drawText(owner.name, owner.nameBounds.left + ((owner.nameBounds.right - owner.nameBounds.left) / 2), owner.headerRect.height() / 2 + owner.textBounds.exactCenterY(), owner.namePaint);

        owner.valuePaint.getTextBounds(owner.value, 0, owner.value.length(), owner.textBounds);
        canvas.drawText(owner.value, owner.valueRect.left + ((owner.valueRect.right - owner.valueRect.left) / 2), owner.headerRect.bottom + owner.textBounds.exactCenterY(), owner.valuePaint);

        owner.datePaint.getTextBounds(owner.date, 0, owner.date.length(), owner.textBounds);
        // summitY is the date's baseline, kept so the model and detail lines line up with the
        // date.
        float summitY = owner.detailRect.top + (owner.detailRect.bottom - owner.detailRect.top) / 2 + owner.textBounds.exactCenterY();
        // detailRect always starts at x 0, so half its width is the horizontal centre for the
        // centred date.
        canvas.drawText(owner.date, (owner.detailRect.right - owner.detailRect.left) / 2, owner.detailRect.top + (owner.detailRect.bottom - owner.detailRect.top) / 2 + owner.textBounds.exactCenterY(), owner.datePaint);

        // The model is drawn left-aligned, starting near the date's right edge: the centre plus
        // exactCenterX of the date's bounds, plus one horizontal gap.
        canvas.drawText(owner.model, (owner.detailRect.right - owner.detailRect.left) / 2 + owner.textBounds.exactCenterX() + DeviceCardView.horizontalGap, summitY, owner.labelPaint);

        owner.smallPaint.getTextBounds(owner.detail, 0, owner.detail.length(), owner.textBounds);
        // The detail line sits below the date by its own text height plus the vertical gap.
        canvas.drawText(owner.detail, (owner.detailRect.right - owner.detailRect.left) / 2, summitY + owner.textBounds.bottom - owner.textBounds.top + DeviceCardView.verticalGap, owner.smallPaint);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        owner.headerRect.set(0, 0, r - l, DeviceCardView.barHeight);
        owner.valueRect.set(owner.imageRect.right, DeviceCardView.barHeight - DeviceCardView.bottomGap, r - l, DeviceCardView.barHeight);
        owner.nameBounds.set(owner.imageRect.right, 0, r - l, DeviceCardView.barHeight);
        // The date card is centred in the space left below the bar after topGap. At density 1 with
        // a 400 px height, top = 80 + (400-80-30-80)/2 = 185. At a 150 px height, the result 60 is
        // raised to 80 so the card never overlaps the bar.
        int top = DeviceCardView.barHeight + (b - t - DeviceCardView.barHeight - DeviceCardView.topGap - DeviceCardView.cardHeight) / 2;
        if (top < DeviceCardView.barHeight)
        {
            top = DeviceCardView.barHeight;
        }
        owner.detailRect.set(0, top, r - l, top + DeviceCardView.cardHeight);
        owner.label.layout(0, b - 50, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The label is measured with a 50 px height, matching the strip onLayout gives it.
        owner.label.measure(width, 50);

        setMeasuredDimension(width, height);
    }
}
