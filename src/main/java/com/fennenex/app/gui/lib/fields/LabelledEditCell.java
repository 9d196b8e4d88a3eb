/*
 * Splits a row cell between a label on the left two-thirds and an EditText on the right, over a
 * background bitmap chosen by iconType. The label takes the settings font colour and the field is
 * light grey, and both use a shared Helvetica typeface. The field's right end leaves room for
 * innerPadding, a 10-pixel gap and the width of the disclosure arrow bitmap; this class itself
 * does not draw the arrow. setDescription moves the spoken description onto the field, combined
 * with the field's current text, and blanks the label's description.
 */
package com.fennenex.app.gui.lib.fields;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.app.gui.lib.HintEditText;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;

public class LabelledEditCell extends IconRowBase {
	
	/**
	 * Shared by every LabelledEditCell; style 0 is Typeface.NORMAL.
	 */
	private static Typeface typeface3 = Typeface.create("Helvetica", 0);

	private TextView label;
	private EditText editText;
	
	/**
	 * Static, so all instances share these rects; onDraw rewrites the fields it uses before each
	 * draw.
	 */
	private static final Rect srcRect = new Rect(0, 0, 0, 0);
	private static final Rect dstRect = new Rect(0, 0, 0, 0);
	
	private Activity activity;
	
	public LabelledEditCell(Activity activity, boolean hintEdit) {
		
		super(activity);
		
		this.activity = activity;
		
		setBackgroundColor(Color.TRANSPARENT);

		label = new TextView(activity);
		label.setPadding(SpacingSizes.padding, 0, 10, 0);
		label.setTextColor(AppSettings2.getInstance(activity).getFontColor());
		label.setTextSize(16);
		label.setTypeface(typeface3);
		label.setSingleLine();
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		// The hint variant is made non-long-clickable; the plain variant keeps the default and
		// gets a transparent background instead.
		if (hintEdit) {
			editText = new HintEditText(activity);
			
			editText.setLongClickable(false);
		} else {
			editText = new EditText(activity);
			editText.setBackgroundColor(Color.TRANSPARENT);
		}
		editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		editText.setTextSize(16);
		editText.setTypeface(typeface3);
		editText.setTextColor(Color.LTGRAY);
		editText.setSingleLine();
		editText.setPadding(0, 0, 0, 0);
		
		addView(label);
		addView(editText);
	}
	
	/**
	 * Watchers are added, not replaced, so each call registers one more listener.
	 */
	public void addTextWatcher(TextWatcher watcher) {
		editText.addTextChangedListener(watcher);
	}
	
	public EditText getEditText() {
		return editText;
	}

	public String getText() {
		return editText.getText().toString();
	}
	
	public void setDescription(String description) {
		// Blanks the label's description so that only the field is announced. The field's text is
		// read once here, so call this again after the text changes to keep the announcement
		// current.
		label.setContentDescription("");
		editText.setContentDescription(BleUtils.startBuilder(description, "; ").append(getText()).toString());
	}
	
	public void setHint(String hint) {
		editText.setHint(hint);
	}
	
	public void setLabel(String labelText) {
		label.setText(labelText);
	}
	
	public void setLabelFocusable(boolean isFocusable) {
		// Sets focus for key and touch modes together so the label behaves the same in both.
		label.setFocusable(isFocusable);
		label.setFocusableInTouchMode(isFocusable);
	}
	
	public void setText(String text) {
		editText.setText(text);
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
		// An iconType outside 1..4 throws instead of skipping the draw.
		if (background == null) {
			throw new RuntimeException();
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
			int width = r - l;
			// The label gets two-thirds of the width, e.g. width 300 gives a label spanning
			// 0..200, and the field starts at 200.
			width = (width * 2) / 3;
			int x2 = x1 + width;
			int y2 = b - t;
			label.layout(x1, 0, x2, y2);
			// Fits the label text to the width just laid out, with 16 passed as the size.
			UnitFormatter.shrinkTextSize(label, label.getWidth(), 16);
			
			int x3 = x2;
			int y1 = 0;
			// The field stops before innerPadding, the 10-pixel gap and the arrow width, e.g.
			// width 300, innerPadding 10 and arrow 15 give 200..265.
			int x4 = r - l - SpacingSizes.innerPadding - 10 - DrawableCache.getDisclosureArrow().getWidth();
			int y4 = b - t;
			
			editText.layout(x3, y1, x4, y4);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
		
		int w1 = (width * 2) / 3;
		int h1 = height;
		
		// Uses the label width from the previous layout, which is 0 before the first one.
		UnitFormatter.shrinkTextSize(label, label.getWidth(), 16);
		label.setWidth(w1);
		label.setHeight(h1);
		label.measure(w1, h1);
		
	    // Matches the field span from onLayout, e.g. 300 - 200 - 10 - 10 - 15 = 65.
	    int editWidth = width;
	    editWidth -= w1;
	    editWidth -= SpacingSizes.innerPadding;
	    editWidth -= 10;
	    editWidth -= DrawableCache.getDisclosureArrow().getWidth();
	    editText.setWidth(editWidth);
	    editText.setHeight(h1);
	    editText.measure(editWidth, h1);
	    
	    setMeasuredDimension(width, height);
	}
	
}
