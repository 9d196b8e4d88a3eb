package com.fennenex.app.logbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.fennenex.app.dimens.ItemSizes;

/**
 * Full-width row below the day columns of the logbook grid (weight, remark, photos): one line of
 * text on a striped background. The comment is the accessibility text.
 */
public class HighlightView extends View {

	/**
	 * The paint is shared and created by the first instance, so the density of that context
	 * applies to all later ones.
	 */
	public static Paint normalPaint;
	private static final Paint fillPaint = new Paint();
	private String text;
	private boolean odd;

	public HighlightView(Context context) {
		super(context);
		if (normalPaint == null) {
			float dens = context.getResources().getDisplayMetrics().density;
			normalPaint = new Paint();
			normalPaint.setTextSize(16 * dens);
			normalPaint.setColor(0xFFE5E5E5);
			normalPaint.setAntiAlias(true);
			fillPaint.setStyle(Paint.Style.FILL);
		}
		// The row is focusable so accessibility services can reach it and read the comment.
		setFocusable(true);
	}

	/**
	 * A null text draws only the background.
	 */
	public void bind(String text, String comment, boolean odd) {
		this.text = text;
		this.odd = odd;
		setContentDescription(comment);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		fillPaint.setColor(odd ? 0x66202020 : 0xB3303030);
		canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
		if (text != null) {
			float dens = getResources().getDisplayMetrics().density;
			// This centres 16 dp text in one row. For example, 48 px at density 2 gives 48 - (48 -
			// 32) / 2 = 40.
			float baseline = ItemSizes.itemHeight - (ItemSizes.itemHeight - 16 * dens) / 2;
			canvas.drawText(text, 5 * dens, baseline, normalPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is always one row, whatever the parent offers.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ItemSizes.itemHeight);
	}
}
