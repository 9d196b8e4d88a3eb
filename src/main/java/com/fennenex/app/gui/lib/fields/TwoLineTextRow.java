/*
 * A row with up to two lines of light gray text beside two status icons: a trend arrow chosen by
 * leftIcon and a smiley chosen by rightIcon, over a bottom cell background. The text width is the
 * full width minus two icon widths and 25 pixels, which is exactly where onDraw places the first
 * icon. setText and onMeasure both rewrap the text to two lines at size 14. Drawing goes
 * background, left icon, right icon, and stops early for an unknown smiley value.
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
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class TwoLineTextRow extends IconRowBase
{
	private TextView textView;

	/**
	 * Both default to 0 until set, which picks the better arrow and the first smiley.
	 */
	private int leftIcon;
	private int rightIcon;

	private Context context;

	private static final Rect bgSrcRect = new Rect(0, 0, 0, 0);
	private static final Rect bgDstRect = new Rect(0, 0, 0, 0);

	private static final Rect leftIconSrcRect = new Rect(0, 0, 0, 0);
	private static final Rect leftIconDstRect = new Rect(0, 0, 0, 0);

	private static final Rect rightIconSrcRect = new Rect(0, 0, 0, 0);
	private static final Rect rightIconDstRect = new Rect(0, 0, 0, 0);

	public TwoLineTextRow(Context context)
	{
		super(context);
		
		this.context = context;
		
		setBackgroundColor(Color.TRANSPARENT);

		this.textView = new TextView(context);
		this.textView.setPadding(SpacingSizes.padding, 0, 5, 0);
		this.textView.setTextColor(Color.LTGRAY);
		this.textView.setTextSize(14f);
		this.textView.setTypeface(typeface);
		this.textView.setLines(2);
		this.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		addView(this.textView);
	}

	public void setText(String text)
	{
		textView.setText(text);
		
		UnitFormatter.wrapTextToLines(textView, 2, 14);
	}
	
	public void setRightIcon(int icon)
	{
		this.rightIcon = icon;
	}

	public void setLeftIcon(int icon)
	{
		this.leftIcon = icon;
	}

	@Override
	public void onDraw(final Canvas canvas)
	{
		// background
		final Bitmap bg = DrawableCache.getBlackCellBottomBlank();
		
		final int canvasWidth = getWidth();
		final int smallPadding = SpacingSizes.smallPadding;

		Rect srcRect = TwoLineTextRow.bgSrcRect;
		srcRect.right = bg.getWidth();
		srcRect.bottom = bg.getHeight();
		
		Rect dstRect = TwoLineTextRow.bgDstRect;
		dstRect.left = smallPadding;
		// This is the width minus smallPadding, so the background keeps the same inset on each
		// side and is stretched to the full height.
		dstRect.right = smallPadding + (canvasWidth - 2 * smallPadding);
		dstRect.bottom = getHeight();
		
		canvas.drawBitmap(bg, srcRect, dstRect, null);

		// icons
		final Bitmap better = DrawableCache.getDiagBetter();
		// For width 360 and a 32-pixel icon, the left icon starts at 271 and the right one at 271
		// + 32 + 5 = 308, ending 20 pixels before the edge.
		final int left = getWidth() - 2 * (better.getWidth()) - 25;
		final int space = getHeight() - better.getHeight();
		final int top;
		final int width;
		final int height;
		// A row shorter than the icon gets square icons 4 pixels shorter than itself at top 2:
		// height 30 with a 32-pixel icon gives 26 by 26. Otherwise the icons are centred with
		// space / 2.
		if (space < 0)
		{
			width = getHeight() - 4;
			height = width;
			top = 2;
		}
		else
		{
			height = better.getHeight();
			width = better.getWidth();
			top = space / 2;
		}

		Rect leftSrcRect = TwoLineTextRow.leftIconSrcRect;
		// The source and destination share width and height, so the bitmaps are copied without
		// scaling, all at the better arrow's size.
		leftSrcRect.right = width;
		leftSrcRect.bottom = height;
		
		Rect leftDstRect = TwoLineTextRow.leftIconDstRect;
		leftDstRect.left = left;
		leftDstRect.top = top;
		leftDstRect.right = left + width;
		leftDstRect.bottom = top + height;
		
		final Bitmap leftBitmap;
		// Values outside 0 to 3 fall through without drawing, and the right icon is still handled
		// afterwards.
		switch (this.leftIcon)
		{
			case 0: //better...
			{
				leftBitmap = DrawableCache.getDiagBetter();
				canvas.drawBitmap(leftBitmap, leftSrcRect, leftDstRect, null);
				
				break;
			}
			case 1: //same
			{
				leftBitmap = DrawableCache.getDiagSame();
				canvas.drawBitmap(leftBitmap, leftSrcRect, leftDstRect, null);
				
				break;
			}
			case 2: //worse
			{
				leftBitmap = DrawableCache.getDiagWorse();
				canvas.drawBitmap(leftBitmap, leftSrcRect, leftDstRect, null);
				
				break;
			}
			case 3: //unknown
			{
				leftBitmap = DrawableCache.getDiagUnknown();
				canvas.drawBitmap(leftBitmap, leftSrcRect, leftDstRect, null);
				
				break;
			}
		}

		// Based on the full icon width plus a 5-pixel gap, regardless of any shrinking above.
		final int diffLeft = DrawableCache.getDiagBetter().getWidth() + 5 + left;

		Rect rightSrcRect = TwoLineTextRow.rightIconSrcRect;
		rightSrcRect.right = width;
		rightSrcRect.bottom = height;
		
		Rect rightDstRect = TwoLineTextRow.rightIconDstRect;
		rightDstRect.left = diffLeft;
		rightDstRect.top = top;
		rightDstRect.right = diffLeft + width;
		rightDstRect.bottom = top + height;
		
		final Bitmap rightBitmap;
		switch (this.rightIcon)
		{
			case 0: //Sehr Gut
			{
				rightBitmap = DrawableCache.getSmileySehrgut();
				break;
			}
			case 1: //Gut
			{
				rightBitmap = DrawableCache.getSmileyGut();
				break;
			}
			case 2: //Befriedigend
			{
				rightBitmap = DrawableCache.getSmileyBefriedigend();
				break;
			}
			case 3: //Schlecht
			{
				rightBitmap = DrawableCache.getSmileySchlecht();
				break;
			}
			case 4: //Unbekannt
			{
				rightBitmap = DrawableCache.getSmileyUnbekannt();
				break;
			}
			// An unknown value ends drawing here, so only the background and left icon remain.
			default: return;
		}

		canvas.drawBitmap(rightBitmap, rightSrcRect, rightDstRect, null);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		if (changed)
		{	
			final Bitmap better = DrawableCache.getDiagBetter();
			
			final int ICON_SIZE = better.getWidth();
			final int MAX_ICONS = 2;
			// This matches the x position of the left icon in onDraw, so the text never runs under
			// the icons.
			final int ICONS_WIDTH = (r - l) - ICON_SIZE * MAX_ICONS - 25;

			this.textView.layout(0, 0, ICONS_WIDTH, b - t);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int specFullWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		final Bitmap better = DrawableCache.getDiagBetter();

		final int specTextWidth = specFullWidth - better.getWidth() * 2 - 25;

		this.textView.setWidth(specTextWidth);
		this.textView.setHeight(specHeight);
		this.textView.measure(specTextWidth, specHeight);
		
		// Rewrapping follows the measure call, so it sees the width just assigned.
		UnitFormatter.wrapTextToLines(textView, 2, 14);

		setMeasuredDimension(specFullWidth, specHeight);
	}
}
