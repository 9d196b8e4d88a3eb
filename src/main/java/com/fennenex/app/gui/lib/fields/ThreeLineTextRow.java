/*
 * A row with up to three lines of light gray text on the left and two status icons on the right: a
 * trend arrow chosen by leftIcon and a smiley chosen by rightIcon. The text width is the full
 * width minus two icon widths and a 25-pixel gap, the same offset onDraw uses to place the first
 * icon, so text and icons do not overlap. setText and onMeasure both rewrap the text to three
 * lines at size 14. onDraw paints the background, then the left icon, then the right icon.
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

public class ThreeLineTextRow extends IconRowBase
{
	private TextView textView;

	/**
	 * When never set, these stay 0, which selects the first icon in each switch.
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

	public ThreeLineTextRow(Context context)
	{
		super(context);
		
		this.context = context;
		
		setBackgroundColor(Color.TRANSPARENT);

		this.textView = new TextView(context);
		this.textView.setPadding(SpacingSizes.padding, 0, 5, 0);
		this.textView.setTextColor(Color.LTGRAY);
		this.textView.setTextSize(14f);
		this.textView.setTypeface(typeface);
		this.textView.setLines(3);
		this.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		addView(this.textView);
	}

	public void setText(String text)
	{
		textView.setText(text);
		
		UnitFormatter.wrapTextToLines(textView, 3, 14);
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
		final Bitmap bg = DrawableCache.getTrendPpBlackCellBottomBlank();
		
		final int canvasWidth = getWidth();
		final int smallPadding = SpacingSizes.smallPadding;

		Rect srcRect = ThreeLineTextRow.bgSrcRect;
		srcRect.right = bg.getWidth();
		srcRect.bottom = bg.getHeight();
		
		Rect dstRect = ThreeLineTextRow.bgDstRect;
		dstRect.left = smallPadding;
		dstRect.right = smallPadding + (canvasWidth - 2 * smallPadding);
		dstRect.bottom = getHeight();
		
		canvas.drawBitmap(bg, srcRect, dstRect, null);

		// icons
		final Bitmap better = DrawableCache.getDiagBetter();
		// For width 480 and a 40-pixel icon, the left icon starts at 375 and the right one at 375
		// + 40 + 5 = 420, ending at 460.
		final int left = getWidth() - 2 * (better.getWidth()) - 25;
		final int space = getHeight() - better.getHeight();
		final int top;
		final int width;
		final int height;
		// If the row is shorter than the icon, both icons become squares 4 pixels shorter than the
		// row, placed 2 pixels from the top: height 36 with a 40-pixel icon gives 32 by 32 at top
		// 2. Otherwise space / 2 centres them.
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

		Rect leftSrcRect = ThreeLineTextRow.leftIconSrcRect;
		// Every icon uses the size of the better arrow, and the source and destination sizes
		// match, so bitmaps are drawn without scaling.
		leftSrcRect.right = width;
		leftSrcRect.bottom = height;
		
		Rect leftDstRect = ThreeLineTextRow.leftIconDstRect;
		leftDstRect.left = left;
		leftDstRect.top = top;
		leftDstRect.right = left + width;
		leftDstRect.bottom = top + height;
		
		final Bitmap leftBitmap;
		// There is no default branch, so any other value skips the left icon but still goes on to
		// draw the right one.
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

		// The offset uses the unshrunk icon width, so the gap between the icons grows beyond 5
		// pixels when they are shrunk.
		final int diffLeft = DrawableCache.getDiagBetter().getWidth() + 5 + left;

		Rect rightSrcRect = ThreeLineTextRow.rightIconSrcRect;
		rightSrcRect.right = width;
		rightSrcRect.bottom = height;
		
		Rect rightDstRect = ThreeLineTextRow.rightIconDstRect;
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
			// Any value outside 0 to 4 returns without drawing a right icon.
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
			// For width 480 and a 40-pixel icon this gives 375, ending the text exactly where the
			// left icon starts.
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
		
		// Rewraps after measuring, with the width just assigned to the text view.
		UnitFormatter.wrapTextToLines(textView, 3, 14);

		setMeasuredDimension(specFullWidth, specHeight);
	}
}
