/*
 * Lays out a two-row cell over one fixed bottom-cell background bitmap. The upper half holds a
 * label in the left third and a SeekBar across the rest; the lower half holds a second label
 * spanning the full width. The SeekBar ranges from 0 to 15, and getProgress, setProgress and
 * setSeekListener forward to it. Label sizes are set both when measuring and when laying out.
 * Their text goes through UnitFormatter.shrinkTextSize with size 16 after each layout and each
 * second-label text change.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class SeekBarCell extends IconRowBase {

	/**
	 * Public so callers can set both label texts directly; setSecondLabelText also refits the text
	 * to the second label's width.
	 */
	public TextView label;
	public TextView secondLabel;
	private SeekBar seekBar;
	private Context context;

	/**
	 * Static, so all instances share these rects; onDraw rewrites the fields it uses before each
	 * draw.
	 */
	private static final Rect srcRect = new Rect(0, 0, 0, 0);
	private static final Rect dstRect = new Rect(0, 0, 0, 0);

	public SeekBarCell(Context context) {

		super(context);

		this.context = context;
		
		setBackgroundColor(Color.TRANSPARENT);

		label = new TextView(context);
		label.setPadding(SpacingSizes.padding, 0, 10, 0);
		label.setTextColor(AppSettings2.getInstance(context).getFontColor());
		label.setTextSize(16);
		label.setTypeface(IconRowBase.typeface);
		label.setSingleLine();
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		secondLabel = new TextView(context);
		secondLabel.setPadding(SpacingSizes.padding, 0, 10, 0);
		secondLabel.setTextColor(AppSettings2.getInstance(context).getFontColor());
		secondLabel.setTextSize(16);
		secondLabel.setTypeface(IconRowBase.typeface);
		secondLabel.setSingleLine();
		secondLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		seekBar = new SeekBar(context);
		// Progress runs from 0 to 15 in steps of one, giving 16 positions.
		seekBar.setMax(15);

		// Added before the labels, so the labels draw above the SeekBar wherever they overlap.
		addView(seekBar);
		addView(label);
		addView(secondLabel);
	}

	public int getProgress() {
		return seekBar.getProgress();
	}

	public void setSecondLabelText(String text) {
		secondLabel.setText(text);
		UnitFormatter.shrinkTextSize(secondLabel, secondLabel.getWidth(), 16);
	}

	public void setSeekListener(SeekBar.OnSeekBarChangeListener listener) {
		seekBar.setOnSeekBarChangeListener(listener);
	}
	
	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Ignores iconType and always uses the bottom-cell artwork; if the bitmap is null, nothing
		// is drawn.
		Bitmap background = DrawableCache.getTrendPpBlackCellBottomBlank();
		if (background == null) {
			return;
		}

		int dx = getWidth();

		int safetyOffset = SpacingSizes.smallPadding;

		srcRect.right = background.getWidth();
		srcRect.bottom = background.getHeight();
		dstRect.left = safetyOffset;
		dstRect.right = safetyOffset + (dx - safetyOffset * 2);
		dstRect.bottom = getHeight();

		canvas.drawBitmap(background, srcRect, dstRect, null);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			int padding = SpacingSizes.padding;
			int x1 = 0;
			int y1 = 0;
			int x2 = r - l;
			// y2 is half the height, e.g. a 300 x 88 cell puts the label at 0..100 across and
			// 0..44 down.
			int y2 = (b - t)/2;
			label.layout(x1, y1, x2/3, y2);
			UnitFormatter.shrinkTextSize(label, label.getWidth(), 16);
			// Width and height are set after layout so that the next measure keeps the same label
			// size.
			label.setWidth(x2/3);
			label.setHeight(y2);
			
			int x3 = x1;
			int y3 = y2;
			int x4 = x2;
			int y4 = b - t;
			// The second label spans the full width of the lower half, e.g. 0..300 by 44..88.
			secondLabel.layout(x3, y3, x4, y4);
			UnitFormatter.shrinkTextSize(secondLabel, secondLabel.getWidth(), 16);
			secondLabel.setWidth(x4);
			secondLabel.setHeight(y2);
			
			// Seek bar takes three quarters of the upper half, vertically centred
			int sbh = (y2*3)/4;
			// e.g. y2 44 gives sbh 33 and sby 5, so the bar spans 5..38.
			int sby = (y2-sbh)/2;

			// Uses the width left after the label third and padding, e.g. 300 with padding 12
			// gives 188, so the bar spans 100..288.
			int sbw = x2-x2/3-padding;
			seekBar.layout(x2/3, sby, x2/3+sbw, sby+sbh);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int padding = SpacingSizes.padding;
		
		// Same thirds and halves that onLayout uses.
		int w1 = width/3;
		int h1 = height/2;
		
		UnitFormatter.shrinkTextSize(label, label.getWidth(), 16);
		label.setWidth(w1);
		label.setHeight(h1);
		label.measure(w1, h1);
		
		UnitFormatter.shrinkTextSize(secondLabel, secondLabel.getWidth(), 16);
		secondLabel.setWidth(width);
		secondLabel.setHeight(h1);
		secondLabel.measure(w1, h1);
		
		// Measured at the same width onLayout gives the bar.
		seekBar.measure(width-w1-padding, h1);

		setMeasuredDimension(width, height);
	}
	
}
