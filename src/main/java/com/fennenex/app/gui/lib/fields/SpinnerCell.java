/*
 * Builds a row cell with a label on the left half and an OptionSelector built from the given
 * entries on the right, over a background bitmap chosen by iconType. getSelectedIndex and
 * setSelectedIndex forward to the selector. The selector is ToggleButton.DEFAULT_SIZE tall and is
 * centred within ButtonSizes.titleHeight rather than within the cell's own height.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.app.gui.lib.OptionSelector;
import com.fennenex.app.gui.lib.ToggleButton;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class SpinnerCell extends IconRowBase {
	
	private OptionSelector spinner;
	private TextView label;
	private Context context;
	
	/**
	 * Static, so all instances share these rects; onDraw rewrites the fields it uses before each
	 * draw.
	 */
	private static final Rect srcRect = new Rect(0, 0, 0, 0);
	private static final Rect dstRect = new Rect(0, 0, 0, 0);
	
	public SpinnerCell(Context context, String[] entries) {
		super(context);
		
		this.context = context;
		
		setBackgroundColor(Color.TRANSPARENT);
		
		label = new TextView(context);
		label.setPadding(SpacingSizes.padding, 0, 5, 0);
		// Lighter grey and a smaller size than the other cells; 14 is also the size passed when
		// the text is fitted.
		label.setTextColor(0xFFCCCCCC);
		label.setTextSize(14);
		label.setTypeface(IconRowBase.typeface);
		label.setSingleLine();
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		spinner = new OptionSelector(context, entries);
		// The selector is added first, so the label draws on top of it where they overlap.
		addView(spinner);
		addView(label);
	}
	
	public int getSelectedIndex() {
		return spinner.getSelectedIndex();
	}
	
	public void setSelectedIndex(int index1) {
		spinner.setSelectedIndex(index1);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Bitmap background = null;
		
		if (iconType == 1) {
			background = DrawableCache.getBlackCellTopBlank();
		} else if (iconType == 2) {
			background = DrawableCache.getBlackCellMiddleBlank();
		} else if (iconType == 3) {
			background = DrawableCache.getBlackCellBottomBlank();
		} else if (iconType == 4) {
			background = DrawableCache.getBlackCellTopAndBottom();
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
			
			int x1 = 0;
			int y1 = 0;
			// x2 is the midpoint; the label ends 10 pixels short of it, e.g. width 300 gives a
			// label spanning 0..140.
			int x2 = (r-l)/2;
			int y2 = b - t;

			label.layout(x1, y1, x2-10, y2);
			UnitFormatter.shrinkTextSize(label, label.getWidth(), 14);
			
			// The selector starts 5 pixels left of the midpoint and ends 5 pixels short of the
			// right edge, e.g. width 300 gives 145..295.
			int x3 = x2-5;
			// Centres a DEFAULT_SIZE-tall selector in titleHeight, e.g. titleHeight 44 and size 30
			// give 7..37.
			int y3 = (ButtonSizes.titleHeight-ToggleButton.DEFAULT_SIZE)/2;
			int x4 = (r-l)-5;
			int y4 = y3+ToggleButton.DEFAULT_SIZE;
			spinner.layout(x3, y3, x4, y4);
					
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
		
	    int w1 = width/2;
	    int h1 = height;
	    
		UnitFormatter.shrinkTextSize(label, label.getWidth(), 14);
		// Matches the label width from onLayout: half the cell less 10.
		label.setWidth(w1-10);
		label.setHeight(h1);
		label.measure(w1-10, h1);
		
		// Half the width, which equals the span onLayout gives the selector when the width is
		// even.
		spinner.measure(w1, ToggleButton.DEFAULT_SIZE);
		
	    setMeasuredDimension(width, height);
	}
	
}
