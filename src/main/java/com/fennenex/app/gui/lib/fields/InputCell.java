/*
 * Wraps a single EditText in a row cell drawn over a background bitmap chosen by iconType; the
 * field is either a HintEditText or a plain transparent EditText. The constructor styles the field
 * with the settings font colour and a shared Helvetica typeface. The use*Input methods switch its
 * input type afterwards, and the other setters pass straight through to the EditText. Measuring
 * and layout inset the field by SpacingSizes.padding on both sides and give it the cell's full
 * height.
 */
package com.fennenex.app.gui.lib.fields;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.widget.EditText;

import com.fennenex.app.dimens.SpacingSizes;
import com.fennenex.app.gui.lib.HintEditText;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;

public class InputCell extends IconRowBase {
	
	/**
	 * Shared by every InputCell; style 0 is Typeface.NORMAL.
	 */
	private static Typeface typeface2 = Typeface.create("Helvetica", 0);
		
	private EditText editText;
	
	/**
	 * Static, so all instances share these rects; onDraw rewrites the fields it uses at the start
	 * of each draw.
	 */
	private static final Rect srcRect = new Rect(0, 0, 0, 0);
	private static final Rect dstRect = new Rect(0, 0, 0, 0);
	
	public InputCell(Activity activity, boolean hintEdit, boolean normalInput) {
		
		super(activity);
		
		setBackgroundColor(Color.TRANSPARENT);

		// Only the plain EditText is given a transparent background here, so a HintEditText keeps
		// its own background.
		if (hintEdit) {
			editText = new HintEditText(activity);
		} else {
			editText = new EditText(activity);
			editText.setBackgroundColor(Color.TRANSPARENT);
		}
		editText.setTextSize(16);
		editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		editText.setTextColor(AppSettings2.getInstance(activity).getFontColor());
		editText.setTypeface(typeface2);
		editText.setSingleLine();
		editText.setPadding(0, 0, 0, 0);

		// Installs the standard text key listener; without normalInput the field keeps its default
		// listener.
		if (normalInput) {
			editText.setKeyListener(TextKeyListener.getInstance());
		}

		addView(editText);
	}
	
	/**
	 * Each use*Input call replaces the whole input type rather than adding flags, so the last call
	 * wins.
	 */
	public void useNumberInput() {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	public void usePasswordInput() {
		editText.setInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	
	public void useTextInput() {
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
	}
	
	public EditText getEditText() {
		return editText;
	}

	public String getText() {
		return editText.getText().toString();
	}
	
	public void setHint(String hint) {
		editText.setHint(hint);
	}
	
	/**
	 * Registers a View.OnKeyListener for raw key events on the field, not a text KeyListener.
	 */
	public void setKeyListener(OnKeyListener listener) {
		editText.setOnKeyListener(listener);
	}
	
	public void setText(String text) {
		editText.setText(text);
	}
	
	public void setTransformationMethod(TransformationMethod method) {
		editText.setTransformationMethod(method);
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
		// An iconType outside 1..4 throws here instead of skipping the draw, so the cell cannot be
		// drawn until iconType holds one of those values.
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
			// The field starts padding pixels in from the left and ends padding pixels before the
			// right, e.g. width 320 and padding 12 give 12..308.
			int x1 = SpacingSizes.padding;
			int y1 = 0;
			int x2 = r - l - x1;
			int y2 = b - t;

			editText.layout(x1, y1, x2, y2);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);
	    
	    // Same width onLayout gives the field, e.g. 320 - 2 * 12 = 296.
	    int editWidth = width - (SpacingSizes.padding * 2);
	    editText.setWidth(editWidth);
	    editText.setHeight(height);
	    editText.measure(editWidth, height);
	    
	    setMeasuredDimension(width, height);
	}
	
}
