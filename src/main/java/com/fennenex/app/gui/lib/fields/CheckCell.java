/*
 * Draws a row cell with a single-line label and a background bitmap chosen by iconType, and adds a
 * green tick at the right edge while the row is highlighted. setSelected drives the visible state:
 * it sets both checked and highlight, recolours the label and requests a redraw. After a
 * setSelected call, setPressed may flip checked once, leaving highlight unchanged. checked feeds
 * the accessibility event and node info, which present the cell as a checkable CheckBox, while
 * highlight feeds drawing and isChecked. Measuring and layout reserve the tick's width plus
 * innerPadding on the right, so the label never runs under the tick.
 */
package com.fennenex.app.gui.lib.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.R;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class CheckCell extends IconRowBase {
	
	/**
	 * Public so callers can reach the label directly; it spans the full height, left of the tick
	 * column.
	 */
	public TextView label;
	
	private String description;
	/**
	 * highlight drives the drawn tick, the label colour and isChecked; checked is what
	 * accessibility services are told, and setPressed can make the two differ.
	 */
	private boolean highlight;
	private Context context;
	private boolean checked;

	/**
	 * Reused on every draw instead of allocating in onDraw; srcRect covers the whole background
	 * bitmap and dstRect is the inset target.
	 */
	private Rect srcRect;
	private Rect dstRect;

	private Rect tickDstRect;
		
	// Set by setSelected; the next press toggles the checked state
	private boolean pendingPress;
	/**
	 * Loaded once when the class initialises and shared by every cell; tickRect is its full source
	 * rectangle.
	 */
	private static final Bitmap tick = BleUtils.loadBitmap(R.drawable.green_tick);
	private static final Rect tickRect = new Rect(0, 0, tick.getWidth(), tick.getHeight());
	
	@Override
	public CharSequence getContentDescription() {
		// Returns what setDescription put on the label, so the cell is announced with that text.
		return (String) label.getContentDescription();
	}
	
	public CheckCell(Context context) {
		super(context);
		
		// Empty so that setSelected can re-apply it through setDescription before any description
		// has been given.
		description = "";
		
		checked = false;
		highlight = false;
		pendingPress = false;
		
		this.context = context;
		
		srcRect = new Rect(0, 0, 0, 0);
		dstRect = new Rect(0, 0, 0, 0);
		tickDstRect = new Rect(0, 0, 0, 0);
		
		setBackgroundColor(Color.TRANSPARENT);
		
		label = new TextView(context);
		label.setPadding(SpacingSizes.padding, 0, 10, 0);
		label.setTextColor(0xFF939393);
		label.setTextSize(16);
		label.setTypeface(IconRowBase.typeface);
		label.setSingleLine();
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		addView(label);
	}
	
	public String getText() {
		return label.getText().toString();
	}
	
	public boolean isChecked() {
		return highlight;
	}
	
	public void setDescription(String description) {
		this.description = description;
		label.setContentDescription(description);
	}
	
	public void setText(String text) {
		label.setText(text);
		// Ellipsizes against the label's current width, which is 0 until the first layout.
		UnitFormatter.ellipsizeView(label, label.getWidth());
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Bitmap background = null;
		
		// iconType, inherited from IconRowBase, picks top, middle, bottom or single-row artwork;
		// any other value draws nothing, not even the tick.
		if (iconType == 1) {
			background = DrawableCache.getBlackCellTopBlank();
		} else if (iconType == 2) {
			background = DrawableCache.getBlackCellMiddleBlank();
		} else if (iconType == 3) {
			background = DrawableCache.getBlackCellBottomBlank();
		} else if (iconType == 4) {
			background = DrawableCache.getBlackCellTopAndBottom();
		}
		if (background == null) {
			return;
		}
		
		int dx = getWidth();
		
		int safetyOffset = SpacingSizes.smallPadding;
	    
        srcRect.right = background.getWidth();
        srcRect.bottom = background.getHeight();
        dstRect.left = safetyOffset;
        // Stretches the background across the width less smallPadding on each side, e.g. width 320
        // and smallPadding 4 give 4..316; top stays 0 and bottom is the height.
        dstRect.right = safetyOffset + (dx - safetyOffset * 2);
        dstRect.bottom = getHeight();
        
        canvas.drawBitmap(background, srcRect, dstRect, null);
        
		if (highlight) {
			int x = getWidth() - tick.getWidth() - SpacingSizes.innerPadding;
			// Rounds to the vertical centre: height 44 and tick height 20 give 24 / 2 + 0.5 =
			// 12.5, truncated to 12.
			int y = (int) ((getHeight() - tick.getHeight()) / 2.0f + 0.5f);
			
			tickDstRect.left = x;
			tickDstRect.top = y;
			tickDstRect.right = x + tick.getWidth();
			tickDstRect.bottom = y + tick.getHeight();
			
			canvas.drawBitmap(tick, tickRect, tickDstRect, null);
		}
	}
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setChecked(checked);
    }
	
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Announced as a CheckBox so that accessibility services offer check semantics for this
        // custom view.
        info.setClassName(CheckBox.class.getName());
        info.setFocusable(true);
        info.setCheckable(true);
        info.setChecked(checked);
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Re-lays the label only when the bounds change; it runs from the left edge to the tick
		// column, e.g. width 320, tick 20 and innerPadding 10 give 0..290.
		if (changed) {
			int x1 = 0;
			int y1 = 0;
			int x2 = r - l - CheckCell.tick.getWidth() - SpacingSizes.innerPadding;
			int y2 = b - t;

			label.layout(x1, y1, x2, y2);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);

	    int w1 = width;
		w1 -= CheckCell.tick.getWidth();
		w1 -= SpacingSizes.innerPadding;
		
		// Gives the label the same width onLayout uses, the full width less the tick and
		// innerPadding; the cell takes the sizes from its specs unchanged.
		label.setWidth(w1);
		label.setHeight(height);
		label.measure(w1, height);
	    
	    setMeasuredDimension(width, height);
	}
	
	@Override
	public void setPressed(boolean pressed) {
		
		// Only the first press after setSelected counts; checked becomes the opposite of
		// highlight, while the tick and label colour stay as they were.
		if (pendingPress && pressed) {
			checked = !highlight;
		}
		
		// Cleared on every call, so a release also cancels a pending toggle.
		pendingPress = false;
		
		// Forwards only real changes of the inherited pressed flag to View.setPressed.
		if ((pressed && !this.pressed) || (!pressed && this.pressed)) {
			this.pressed = pressed;
			super.setPressed(pressed);
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		
		pendingPress = true;

		checked = selected;
		highlight = selected;

		// Selected rows use the font colour from the app settings; unselected rows return to the
		// constructor's grey.
		label.setTextColor(selected ? AppSettings2.getInstance(context).getFontColor() : 0xFF939393);
		
		setDescription(description);
		invalidate();
	}
	
}
