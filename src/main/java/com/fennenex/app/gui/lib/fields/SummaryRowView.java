/*
 * Shows up to three centered text rows over a stretched cached bottom-cell bitmap, and setTexts
 * decides which rows carry text. The top and middle labels stack one under the other. The bottom
 * label is also laid out from y 0 and so overlaps them, which is why setTexts fills either the top
 * and middle pair or the bottom label, never both.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.DrawableCache;

public class SummaryRowView extends IconRowBase {

	/**
	 * Converted from dp once at class load with the system density and truncated, e.g. density 2.0
	 * gives 220, 70 and 270 pixels; shared by all instances.
	 */
	public final static int topRowHeight = (int) (110 * Resources.getSystem().getDisplayMetrics().density);
	public final static int middleRowHeight = (int) (35 * Resources.getSystem().getDisplayMetrics().density);
	public final static int bottomRowHeight = (int) (135 * Resources.getSystem().getDisplayMetrics().density);

	private final static Rect bitmapSourceRect = new Rect(0, 0, 0, 0);
	private final static Rect bitmapTargetRect = new Rect(0, 0, 0, 0);

	private TextView topLabel;
	private TextView middleLabel;
	private TextView bottomLabel;

	public SummaryRowView(Context context) {
		super(context);

		this.setBackgroundColor(Color.TRANSPARENT);

		topLabel = new TextView(context);
		topLabel.setPadding(SpacingSizes.padding, 0, SpacingSizes.innerPadding, 0);
		topLabel.setTextColor(Color.WHITE);
		topLabel.setBackgroundColor(Color.TRANSPARENT);
		topLabel.setTextSize(13);
		topLabel.setTypeface(typeface);
		topLabel.setGravity(Gravity.CENTER);

		middleLabel = new TextView(context);
		middleLabel.setPadding(SpacingSizes.padding, 0, SpacingSizes.innerPadding, 0);
		middleLabel.setBackgroundColor(Color.TRANSPARENT);
		middleLabel.setTextColor(Color.rgb(229, 0, 32));
		middleLabel.setTextSize(13);
		middleLabel.setTypeface(typeface);
		middleLabel.setGravity(Gravity.CENTER);

		bottomLabel = new TextView(context);
		bottomLabel.setBackgroundColor(Color.TRANSPARENT);
		bottomLabel.setPadding(SpacingSizes.padding, 0, SpacingSizes.innerPadding, 0);
		bottomLabel.setTextColor(Color.rgb(229, 0, 32));
		bottomLabel.setTextSize(13);
		bottomLabel.setTypeface(typeface);
		bottomLabel.setGravity(Gravity.CENTER);

		this.addView(topLabel);
		this.addView(middleLabel);
		this.addView(bottomLabel);
	}

	/**
	 * A null or empty array clears all rows. A non-empty first entry goes to the top row, with an
	 * optional second entry in the middle. An empty first entry with a non-empty second shows only
	 * the bottom label. texts[0] must not be null, and neither may texts[1] when it is present and
	 * the first entry is empty.
	 */
	public void setTexts(String[] texts) {
		if (texts == null || texts.length == 0) {
			topLabel.setText("");
			middleLabel.setText("");
			bottomLabel.setText("");
		} else {
			if (texts[0].length() > 0) {
				topLabel.setText(texts[0]);
				// The second entry is optional; the middle row is cleared when it is missing or
				// empty.
				if (texts.length > 1 && texts[1] != null && texts[1].length() > 0) {
					middleLabel.setText(texts[1]);
				} else {
					middleLabel.setText("");
				}
				bottomLabel.setText("");
			} else {
				if (texts.length > 1 && texts[1].length() > 0) {
					topLabel.setText("");
					middleLabel.setText("");
					bottomLabel.setText(texts[1]);
				} else {
					topLabel.setText("");
					middleLabel.setText("");
					bottomLabel.setText("");
				}
			}
		}
	}

	/**
	 * Same inset stretching as the input row, using the bottom-cell bitmap: smallPadding in from
	 * each side horizontally, full height vertically.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		/* draw background of the field */
		Bitmap resource = DrawableCache.getBolusRechnerBottomCell();
		final int width = this.getWidth();
		final int padding = SpacingSizes.smallPadding;
		bitmapSourceRect.right = resource.getWidth();
		bitmapSourceRect.bottom = resource.getHeight();
		bitmapTargetRect.left = padding;
		bitmapTargetRect.right = padding + (width - 2 * padding);
		bitmapTargetRect.bottom = getHeight();
		canvas.drawBitmap(resource, bitmapSourceRect, bitmapTargetRect, null);
	}

	/**
	 * Skips work when bounds are unchanged; widths follow the view and heights are the fixed
	 * constants, e.g. top 0–220 and middle 220–290 at density 2.0.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			int width = right - left;
			topLabel.layout(0, 0, width, topRowHeight);
			middleLabel.layout(0, topRowHeight, width, topRowHeight + middleRowHeight);
			bottomLabel.layout(0, 0, width, bottomRowHeight);
		}
	}

	/**
	 * Children get the full width and their fixed row heights; the view's own height is taken from
	 * the spec, not the sum of the rows.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		topLabel.setWidth(width);
		topLabel.setHeight(topRowHeight);
		topLabel.measure(width, topRowHeight);
		middleLabel.setWidth(width);
		middleLabel.setHeight(middleRowHeight);
		middleLabel.measure(width, middleRowHeight);
		bottomLabel.setWidth(width);
		bottomLabel.setHeight(bottomRowHeight);
		bottomLabel.measure(width, bottomRowHeight);

		setMeasuredDimension(width, height);
	}

}
