/*
 * A tappable list row that shows up to two lines of text on the left and a disclosure arrow on the
 * right, over a cell background picked by the inherited iconType. onMeasure and onLayout both give
 * the text view the full width minus the arrow and its inner padding. onDraw paints the stretched
 * background and then the arrow, centred vertically at the right edge. setPressed turns the text
 * white while pressed and restores the configured font color on release.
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

public class IconTextRow extends IconRowBase
{
	private TextView textView;

	private Context context;

	/**
	 * Shared by every instance and refilled on each draw, so onDraw creates no new rectangles.
	 */
	private static final Rect srcRect = new Rect();
	private static final Rect dstRect = new Rect();
	
	/**
	 * Source rectangle covering the whole disclosure arrow bitmap, sized once when the class loads
	 * from the arrow's dimensions at that time.
	 */
	private static final Rect iconRect = new Rect(0, 0, DrawableCache.getDisclosureArrow().getWidth(), DrawableCache.getDisclosureArrow().getHeight());
	private static final Rect iconDstRect = new Rect();

	public IconTextRow(Context context)
	{
		super(context);
		
		this.context = context;

		setBackgroundColor(Color.TRANSPARENT);

		this.textView = new TextView(context);
		this.textView.setPadding(SpacingSizes.padding, 0, 0, 0);
		this.textView.setTextColor(AppSettings2.getInstance(context).getFontColor());
		this.textView.setTextSize(13f);
		this.textView.setTypeface(typeface);
		this.textView.setLines(2);
		this.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		addView(this.textView);
	}

	public void setText(String text)
	{
		this.textView.setText(text);
		// The same text is set as the content description, so accessibility services read it
		// aloud.
		this.textView.setContentDescription(text);
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		// get the correct background
		final Bitmap bg;
		// Values 1 to 4 pick a cell shape; any other value returns before drawing, so neither the
		// background nor the arrow is painted.
		if (this.iconType == 1) //top cell
		{
			bg = DrawableCache.getBlackCellTopBlank();
		}
		else if (this.iconType == 2) //middle cell
		{
			bg = DrawableCache.getBlackCellMiddleBlank();
		}
		else if (this.iconType == 3) //bottom cell
		{
			bg = DrawableCache.getBlackCellBottomBlank();
		}
		else if (this.iconType == 4) //single cell, top and bottom
		{
			bg = DrawableCache.getBlackCellTopAndBottom();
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

		Rect srcRect = IconTextRow.srcRect;
		srcRect.left = 0;
		srcRect.right = bg.getWidth();
		srcRect.top = 0;
		srcRect.bottom = bg.getHeight();
		
		Rect dstRect = IconTextRow.dstRect;
		dstRect.left = smallPadding;
		// Equals canvasWidth minus smallPadding, which leaves an equal inset on both sides; width
		// 320 and smallPadding 4 give 4 to 316, and the bitmap is stretched over that span and the
		// full height.
		dstRect.right = smallPadding + (canvasWidth - 2 * smallPadding);
		dstRect.top = 0;
		dstRect.bottom = getHeight();
		
		canvas.drawBitmap(bg, srcRect, dstRect, null);

		final Bitmap icon = DrawableCache.getDisclosureArrow();
		// The arrow's right edge sits innerPadding in from the view's right edge.
		final int iconStartX = getWidth() - icon.getWidth() - SpacingSizes.innerPadding;
		// Centres the arrow vertically, rounded to the nearest pixel: height 50 and arrow height
		// 21 give 14.5 + 0.5, truncated to 15.
		final int iconStartY = (int) ((getHeight() - icon.getHeight()) / 2.0f + 0.5f);
		
		Rect iconDstRect = IconTextRow.iconDstRect;
		iconDstRect.left = iconStartX;
		iconDstRect.top = iconStartY;
		iconDstRect.right = iconStartX + icon.getWidth();
		iconDstRect.bottom = iconStartY + icon.getHeight();
		
		canvas.drawBitmap(icon, iconRect, iconDstRect, null);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		if (changed)
		{	
			final Bitmap icon = DrawableCache.getDisclosureArrow();
			
			// The text view ends where the arrow and its padding begin, the same width onMeasure
			// uses; when the layout is unchanged, the previous child bounds are kept.
			final int ICONS_WIDTH = (r - l) - (icon.getWidth() + SpacingSizes.innerPadding);

			this.textView.layout(0, 0, ICONS_WIDTH, b - t);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int specFullWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		final Bitmap icon = DrawableCache.getDisclosureArrow();
		final int specTextWidth = specFullWidth - icon.getWidth() - SpacingSizes.innerPadding;
		
		this.textView.setWidth(specTextWidth);
		// The height is taken from the spec as is, so the row is exactly as tall as its parent
		// offers.
		this.textView.setHeight(specHeight);
		this.textView.measure(specTextWidth, specHeight);
		setMeasuredDimension(specFullWidth, specHeight);
	}
	
	@Override
	public void setPressed(final boolean pressed)
	{
		//if we are already pressed, we don't need to set that state again
		if (pressed && this.pressed)
			return;
		//if we are already unpressed, we also don't need to set that state again
		if (!pressed && !this.pressed)
			return;
		
		//store the new state and let the base class update the pressed look
		this.pressed = pressed;
		super.setPressed(pressed);
		
		//switch the text color to match the pressed state
		if (pressed)
		{
			this.textView.setTextColor(Color.WHITE);
		}
		else
		{
			// The font color is read from the settings again on each release, so a changed setting
			// takes effect here.
			this.textView.setTextColor(AppSettings2.getInstance(context).getFontColor());
		}
	}
}
