/*
 * A label and value row: light gray left text takes three fifths of the width, and a right-aligned
 * value in the configured font color takes the rest, both on a single line. After text is set, and
 * after each changed layout, each text's size is shrunk to its width, starting from 14. onDraw
 * paints a middle or bottom cell background for iconType 2 or 3 and nothing otherwise, and pressed
 * state changes are ignored.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class SplitTextRow extends IconRowBase
{
	private TextView leftText;
	private TextView rightText;

	private Context context;

	/**
	 * Left and top stay 0 from construction, and only right and bottom are refreshed on each draw;
	 * both rectangles are shared by all instances.
	 */
	private static final Rect bgSrcRect = new Rect(0, 0, 0, 0);
	private static final Rect bgDstRect = new Rect(0, 0, 0, 0);

	public SplitTextRow(Context context)
	{
		super(context);
		
		this.context = context;
		
		setBackgroundColor(Color.TRANSPARENT);

		this.leftText = new TextView(context);
		
		int padding = SpacingSizes.padding;
		this.leftText.setPadding(padding, 0, 5, 0);
		this.leftText.setTextColor(Color.LTGRAY);
		this.leftText.setTextSize(14f);
		this.leftText.setTypeface(typeface);
		this.leftText.setSingleLine();
		this.leftText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		this.rightText = new TextView(context);
		this.rightText.setPadding(0, 0, padding, 0);
		this.rightText.setTextColor(AppSettings2.getInstance(context).getFontColor());
		this.rightText.setTextSize(14f);
		this.rightText.setTypeface(typeface);
		this.rightText.setSingleLine();
		this.rightText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		addView(this.leftText);
		addView(this.rightText);
	}

	public void setLeftText(String text)
	{
		leftText.setText(text);
		
		// Uses the width from the last layout, so onLayout repeats the shrink once the real widths
		// are set.
		UnitFormatter.shrinkTextSize(leftText, leftText.getWidth(), 14.0f);
	}

	public void setRightText(String text)
	{
		rightText.setText(text);
		
		UnitFormatter.shrinkTextSize(rightText, rightText.getWidth(), 14.0f);
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		// get the correct background
		final Bitmap bg;
		if (this.iconType == 2) //middle cell
		{
			bg = DrawableCache.getBlackCellMiddleBlank();
		}
		else if (this.iconType == 3) //bottom cell
		{
			bg = DrawableCache.getBlackCellBottomBlank();
		}
		else //iconType = invalid ==> don't draw background
		{
			bg = null;
		}
		
		//null means: no background needed
		if (bg == null)
			return;
		
		final int canvasWidth = getWidth();
		final int smallPadding = SpacingSizes.smallPadding;

		Rect srcRect = SplitTextRow.bgSrcRect;
		// The source covers the whole bitmap; the destination stretches it to the view's height
		// and to the width minus smallPadding on each side.
		srcRect.right = bg.getWidth();
		srcRect.bottom = bg.getHeight();
		
		Rect dstRect = SplitTextRow.bgDstRect;
		dstRect.left = smallPadding;
		dstRect.right = smallPadding + (canvasWidth - 2 * smallPadding);
		dstRect.bottom = getHeight();
		
		canvas.drawBitmap(bg, srcRect, dstRect, null);

	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		if (changed)
		{
			final int fullWidth = r - l;
			// Multiplication comes before division, so a 501-pixel row splits into 300 and 201
			// pixels; the right column takes whatever the left one leaves.
			final int leftWidth = fullWidth * 3/5;
			
			this.leftText.layout(0, 0, leftWidth, b - t);
			this.rightText.layout(leftWidth, 0, fullWidth, b - t);
			// Run again after layout because the text sizes depend on the widths just assigned.
			UnitFormatter.shrinkTextSize(this.leftText, this.leftText.getWidth(), 14.0f);
			UnitFormatter.shrinkTextSize(this.rightText, this.rightText.getWidth(), 14.0f);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int specFullWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int specLeftWidth = specFullWidth * 3/5;
		final int specRightWidth = specFullWidth - specLeftWidth;
		// These calls use the widths from the previous layout, before the new widths below are
		// set.
		UnitFormatter.shrinkTextSize(this.leftText, this.leftText.getWidth(), 14.0f);
		UnitFormatter.shrinkTextSize(this.rightText, this.rightText.getWidth(), 14.0f);
		this.leftText.setWidth(specLeftWidth);
		this.leftText.setHeight(specHeight);
		this.rightText.setWidth(specRightWidth);
		this.rightText.setHeight(specHeight);
		this.leftText.measure(specLeftWidth, specHeight);
		this.rightText.measure(specRightWidth, specHeight);
		
		setMeasuredDimension(specFullWidth, specHeight);
	}
	
	@Override
	public void setPressed(final boolean pressed)
	{
		if (pressed && this.pressed)
			return;
		if (!pressed && !this.pressed)
			return;
		
		//NOTE: the pressed state is never applied to a SplitTextRow
	}
}
