/*
 * Draws a white bar with the navigation-bar bitmap stretched over the view's bounds and one
 * paging-dot bitmap on top, centred horizontally. selectedDot picks which DrawableCache paging
 * bitmap is drawn. advance and retreat step it by one and repaint, and onLayout recomputes the
 * horizontal offset at which the dot is drawn.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.fennenex.app.R;
import com.fennenex.lib.DrawableCache;

import com.fennenex.lib.BleUtils;

public class PageIndicator extends ViewGroup {

	private static final Bitmap navBarBitmap = BleUtils.loadBitmap(R.drawable.grid_navigation_bar);
	/**
	 * The source rectangle covers the whole bitmap, so onDraw scales the full image to the view's
	 * current size.
	 */
	private static final Rect srcRect = new Rect(0, 0, 
			navBarBitmap.getWidth(), 
			navBarBitmap.getHeight());
	private static final Rect dstRect = new Rect(0, 0, 0, 0);		

	private static final Rect dotSrcRect = new Rect(0, 0, 
			DrawableCache.getPagingBitmap(0).getWidth(), 
			DrawableCache.getPagingBitmap(0).getHeight());
	/**
	 * Its left and right edges are set in onDraw from dotOffsetX. Its height stays fixed at the
	 * bitmap height, so the dot is drawn unscaled at the top.
	 */
	private static final Rect dotDstRect = new Rect(0, 0, 0, 
			DrawableCache.getPagingBitmap(0).getHeight());	
	
	/**
	 * 44 dp converted to pixels; for example, density 2.0 gives 88 px.
	 */
	public static final int barHeight = (int)(
			BleUtils.getDisplayMetrics().density * 44);
	
	private int selectedDot = 0;
	private int dotOffsetX = 0;
	
	public PageIndicator(Context context) {
		super(context);		
		
		setBackgroundColor(Color.WHITE);
	}	
	
	public void advance() {
		// There is no bounds check here; StatisticView calls advance and retreat only when its own
		// page counter moves, so the dot index follows that counter.
		selectedDot++;
		invalidate();
	}
	
	public void retreat() {
		selectedDot--;
		invalidate();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		if (canvas == null) {
			return;
		}
		
		super.onDraw(canvas);
		
		dstRect.right = getWidth();
		dstRect.bottom = getHeight();
		canvas.drawBitmap(navBarBitmap, srcRect, dstRect, null);
		
		dotDstRect.left = dotOffsetX;
		dotDstRect.right = dotOffsetX + DrawableCache.getPagingBitmap(0).getWidth();
		canvas.drawBitmap(DrawableCache.getPagingBitmap(selectedDot), dotSrcRect, 
				dotDstRect, null);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Centres the dot; a 480 px wide view with a 40 px bitmap gives an offset of (480 - 40) /
		// 2 = 220.
		dotOffsetX = (r - l - DrawableCache.getPagingBitmap(0).getWidth()) / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// take the full size offered by the parent
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 
				MeasureSpec.getSize(heightMeasureSpec));
	}
	
}
