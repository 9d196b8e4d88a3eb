/*
 * Each cell draws the shared column bitmap, then places its label at one of six heights and its
 * subtitle at a fixed y. A tap release asks the LogbookLayout source to open the entry editor at
 * the cell's index. bind must run before the first draw, because onDraw reads label and subLabel.
 */
package com.fennenex.app.logbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.fennenex.app.R;
import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.lib.UnitFormatter;

/**
 * Column cell that draws a value at a height chosen by its limits.
 */
public class ValueCellView extends View {

	// column bitmap and its drawing rects
	private static Bitmap columnBitmap;
	private static Rect bitmapSrcRect;
	private static final Rect destRect = new Rect(0, 0, ItemSizes.buttonHeight,
			ItemSizes.fieldWidth);
	private static final float textCenterX = ItemSizes.buttonHeight/2.0f;
	private static float topPadding = 0;
	private static float bottomTextY = 0;
	private static final Paint bitmapPaint = new Paint();
	// painters
	private static final Paint titlePaint = new Paint();
	private static final Paint subtitlePaint = new Paint();

	public ValueCellView(Context c, LogbookSource lis) {
		super(c);
		listener = lis;

		setBackgroundColor(-1509949440);
		setFocusable(true);

		// The bitmap, rectangles and paints are static and shared by every cell. They are set up
		// once, using the first cell's display density. With rowSpacing 40 and density 2,
		// topPadding = 40 - (40 - 32) / 2 = 36.
		if (columnBitmap == null) {
			// create bitmaps and rects for bitmap positioning
			topPadding = ItemSizes.rowSpacing- (ItemSizes.rowSpacing -16*c.getResources().getDisplayMetrics().density) / 2;		
			bottomTextY = (ItemSizes.smallMargin
					+ 12 * c.getResources().getDisplayMetrics().density)/2;
			columnBitmap = (Bitmap) BitmapFactory.decodeResource(getResources(),
					R.drawable.data_column);
			bitmapSrcRect = new Rect(0, 0, columnBitmap.getWidth(),
					columnBitmap.getHeight());
			// configure the painters
			titlePaint.setTextSize(16 * c.getResources().getDisplayMetrics().density);
			titlePaint.setTextAlign(Paint.Align.CENTER);
			subtitlePaint.setColor(0xBFFFFFFF);
			subtitlePaint.setTextAlign(Paint.Align.CENTER);
			subtitlePaint.setTextSize(12 * c.getResources().getDisplayMetrics().density);
		}
	}

	public void setThresholds(int low, int mid, int high) {
		this.lowLimit = low;
		this.midLimit = mid;
		this.highLimit = high;
	}

	public void bind(int index, String displayText, String normalizedText,
			String audioText, String subTitle) {
		this.index = index;
		this.label = normalizedText;
		this.valueText = displayText;
		this.subLabel = subTitle;
		this.setContentDescription(audioText);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int fillLevel = 0;
		canvas.drawBitmap(columnBitmap, bitmapSrcRect, destRect, bitmapPaint);
		try {
			// A lower value gives a higher level and a lower position. With limits 80, 120 and
			// 180, a parsed 150 gives level 3, so the label is drawn at smallMargin + 3 *
			// rowSpacing + topPadding. Any parse exception places the label at the bottom level,
			// 5.
			int result = UnitFormatter.parseLeadingInt(valueText);
			// low count
			if (result <= lowLimit) {
				fillLevel = 5;
			} else if (result <= midLimit) {
				fillLevel = 4;
			} else if (result <= highLimit) {
				fillLevel = 3;
			} else if (result <= 200) {
				fillLevel = 2;
			} else if (result <= 260) {
				fillLevel = 1;
			} else {
				fillLevel = 0;
			}
		} catch (Exception e) {
			fillLevel = 5;
		}
		// This overwrites the field, so the shortening persists. For example, "123456" becomes
		// "123..".
		if (label.length() > 5) {
			label = label.substring(0, 3) + "..";
		}

		float titleY = ItemSizes.smallMargin +fillLevel*ItemSizes.rowSpacing+ topPadding ;
		// draw the value and its subtitle
		canvas.drawText(label, textCenterX, titleY, titlePaint);
		canvas.drawText(subLabel, textCenterX, bottomTextY, subtitlePaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	// source that opens the entry editor on click
	private LogbookSource listener;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// handle click event
		if (event.getAction() == MotionEvent.ACTION_UP) {
			((LogbookLayout) listener).openEntryEditor(index);
			return false;
		} else {
			return true;
		}
	}

	// application specific properties
	private int lowLimit;
	private int midLimit;
	private int highLimit;
	private int index;
	private String label;
	private String valueText;
	private String subLabel;
}
