/*
 * Paints HintEditText's content: while focused, the current text plus a vertical caret line
 * whenever cursorOn is set; while unfocused, the text, or the hint in hintPaint when the text is
 * empty. Position fields are read from the view and computed lazily through updateTextPosition
 * while baseline is negative. The draw also updates the view's dirty and redrawPending flags,
 * which with paused decide whether a rectangle in cursorPaint is drawn over the text.
 */
package com.fennenex.app.gui.lib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws the text, caret or hint for HintEditText.
 */
class CursorTextDrawable extends Drawable {

	final HintEditText view;

	CursorTextDrawable(HintEditText view) {
		this.view = view;
	}

	public void draw(Canvas canvas) {
		if (view.baseline < 0f) {
			view.updateTextPosition();
		}

		if (view.hasFocus()) {
			canvas.drawText(view.currentText, view.textLeft, view.baseline, view.textPaint);

			if (view.cursorOn) {
				// draw vertical cursor line
				canvas.drawLine(view.textRight, view.textTop, view.textRight,
						view.textBottom, view.textPaint);
			}

			// redrawPending is set only on the first focused draw after an unfocused one cleared
			// dirty, and only for non-empty text.
			if (!view.dirty && view.currentText.length() > 0) {
				view.redrawPending = true;
			}

			view.dirty = true;
		} else {
			if (view.currentText.length() > 0) {
				canvas.drawText(view.currentText, view.textLeft, view.baseline,
						view.textPaint);
			} else if (view.getHint() != null && view.getHint().length() > 0) {
				canvas.drawText(view.getHint().toString(), view.hintLeft, view.baseline,
						view.hintPaint);
			}

			view.dirty = false;
			view.redrawPending = false;
		}

		if (view.paused && view.redrawPending && view.currentText.length() > 0) {
			float width = view.textPaint.measureText(view.currentText);
			// The rectangle reaches 5 pixels past the measured text width on each side.
			canvas.drawRect(view.textLeft - 5f, view.textTop, view.textLeft + width + 5f,
					view.textBottom, view.cursorPaint);
		}
	}

	public void setAlpha(int alpha) {
	}

	public void setColorFilter(ColorFilter cf) {
	}

	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
