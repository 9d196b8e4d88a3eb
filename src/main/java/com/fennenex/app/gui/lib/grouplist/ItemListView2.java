/*
 * Draws a vertical black-to-grey gradient strip, thumbWidth tall and as wide as the view, across
 * its top, with layout animation turned off.
 */
package com.fennenex.app.gui.lib.grouplist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.ListView;

import com.fennenex.app.dimens.CardSizes;

public class ItemListView2 extends ResultListView {

	/**
	 * Paint and bounds are static and shared by every instance; each constructor replaces the
	 * shader and each draw sets the width.
	 */
	private static final Paint paint;
	private static final Rect bounds;

	static {
		paint = new Paint();
		
		bounds = new Rect(0, 0, 0, CardSizes.thumbWidth);
	}
	
	public ItemListView2(Context context) {
		super(context);

		paint.setShader(new LinearGradient(0, 0, 0, CardSizes.thumbWidth, 0xFF000000, 0xFF333333, Shader.TileMode.MIRROR));

		this.setBackgroundColor(0xFF333333);
		this.setBackgroundDrawable(null);
		this.setFadingEdgeLength(0);
		this.setChoiceMode(ListView.CHOICE_MODE_NONE);
		this.setDividerHeight(0);
		this.setDrawSelectorOnTop(false);
	}

	@Override
	public boolean canAnimate() {
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		bounds.right = this.getWidth();
		canvas.drawRect(bounds, paint);
	}
}
