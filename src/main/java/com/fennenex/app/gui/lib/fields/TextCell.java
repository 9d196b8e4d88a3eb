/*
 * Shows one single-line label filling a row cell, over a background bitmap chosen by iconType. An
 * optional class name, passed to the second constructor, is reported to accessibility services and
 * makes the node focusable; without it the default node info stands. Pressing turns the label
 * white and releasing restores the settings font colour. Both changes happen only on real
 * transitions of the inherited pressed flag.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class TextCell extends IconRowBase {
	
	private TextView label;
	private Context context;
	/**
	 * Null unless given to the constructor; when set, it replaces the class name that
	 * accessibility services see.
	 */
	private String className;
	
	/**
	 * Static, so all instances share these rects; onDraw rewrites the fields it uses before each
	 * draw.
	 */
	private static final Rect srcRect = new Rect(0, 0, 0, 0);
	private static final Rect dstRect = new Rect(0, 0, 0, 0);
	
	public TextCell(Context context) {
		super(context);
		
		className = null;
		
		this.context = context;
		
		setBackgroundColor(Color.TRANSPARENT);
		
		label = new TextView(context);
		label.setPadding(SpacingSizes.padding, 0, SpacingSizes.padding, 0);
		label.setTextColor(AppSettings2.getInstance(context).getFontColor());
		label.setTextSize(16);
		label.setTypeface(IconRowBase.typeface);
		label.setSingleLine();
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		addView(label);
	}
	
	/**
	 * Same setup as the one-argument constructor, plus the accessibility class name.
	 */
	public TextCell(Context context, String className) {
		
		super(context);
		
		this.context = context;
		this.className = className;
		
		setBackgroundColor(Color.TRANSPARENT);
		
		label = new TextView(context);
		label.setPadding(SpacingSizes.padding, 0, SpacingSizes.padding, 0);
		label.setTextColor(AppSettings2.getInstance(context).getFontColor());
		label.setTextSize(16);
		label.setTypeface(IconRowBase.typeface);
		label.setSingleLine();
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		addView(label);
	}
	
	public String getText() {
		return label.getText().toString();
	}

	public void setText(String text) {
		label.setText(text);
		// Fits against the label's current width, which is 0 until the first layout.
		UnitFormatter.shrinkTextSize(label, label.getWidth(), 16);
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
		// An iconType outside 1..4 skips drawing the background.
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
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		if (className != null) {
			info.setClassName(className);
	        info.setFocusable(true);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			int x1 = 0;
			int y1 = 0;
			int x2 = r-l;
			int y2 = b-t;
			// The label fills the whole cell, so the text starts and ends padding pixels in from
			// the edges.
			label.layout(x1, y1, x2, y2);
			UnitFormatter.shrinkTextSize(label, label.getWidth(), 16);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // Uses the label width from the previous layout, which is 0 before the first one.
	    UnitFormatter.shrinkTextSize(label, label.getWidth(), 16);
	    label.setWidth(width);
	    label.setHeight(height);
	    label.measure(width, height);
	    
	    setMeasuredDimension(width, height);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		// True only when the new value differs from the inherited flag, so repeated calls with the
		// same value neither reach View.setPressed nor recolour the label.
		if ((pressed && !this.pressed) || (!pressed && this.pressed)) {
			this.pressed = pressed;
			super.setPressed(pressed);
			
			// White while pressed; on release the colour is read from the settings again, so it
			// reflects the current font colour.
			label.setTextColor(pressed ? Color.WHITE : AppSettings2.getInstance(context).getFontColor());
		}
	}
	
}
