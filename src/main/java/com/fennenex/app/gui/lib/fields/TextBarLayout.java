/*
 * A header bar showing one line of white 17-point text over a stretched header cell background.
 * onMeasure takes exactly the size the parent offers and gives all of it to the text view.
 * onLayout makes the text view fill the whole bar on every pass, and onDraw paints the background
 * inset by smallPadding on both sides.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.DrawableCache;

public class TextBarLayout extends ViewGroup
{
	/**
	 * Created once for the class and shared by every bar.
	 */
	private static Typeface typeface = Typeface.create("Helvetica", Typeface.NORMAL);

	private TextView textView;

	/**
	 * Shared scratch rectangles: left and top remain 0, so only right and bottom are set while
	 * drawing.
	 */
	private static final Rect bgSrcRect = new Rect(0, 0, 0, 0);
	private static final Rect bgDstRect = new Rect(0, 0, 0, 0);

	public TextBarLayout(Context context)
	{
		super(context);
		
		setBackgroundColor(Color.TRANSPARENT);

		this.textView = new TextView(context);
		this.textView.setPadding(SpacingSizes.outerPadding, 0, 0, 0);
		this.textView.setTextColor(Color.WHITE);
		this.textView.setTextSize(17.0f);
		this.textView.setTypeface(typeface);
		this.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		addView(this.textView);
	}

	public void setText(final String text)
	{
		this.textView.setText(text);
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		final Bitmap bg = DrawableCache.getBlackCellHeader();
		final int canvasWidth = getWidth();
		final int smallPadding = SpacingSizes.smallPadding;

		Rect srcRect = TextBarLayout.bgSrcRect;
		srcRect.right = bg.getWidth();
		srcRect.bottom = bg.getHeight();
		Rect dstRect = TextBarLayout.bgDstRect;
		dstRect.left = smallPadding;
		// Same as the width minus smallPadding, giving equal insets left and right, with the
		// header stretched to the full height.
		dstRect.right = smallPadding + (canvasWidth - 2 * smallPadding);
		dstRect.bottom = getHeight();
		canvas.drawBitmap(bg, srcRect, dstRect, null);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		// Runs on every layout pass, not only when changed, so the text always spans the full bar.
		this.textView.layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.textView.setWidth(specWidth);
		this.textView.setHeight(specHeight);
		this.textView.measure(specWidth, specHeight);
		setMeasuredDimension(specWidth, specHeight);
	}
}
