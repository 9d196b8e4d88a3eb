/*
 * Draws one day of glucose readings as colored dots over a background bitmap stretched to the view
 * size. GlucoseSummaryPanel supplies the readings, the value that maps to the view top through
 * setScale, and the x positions of vertical grid lines. onDraw draws the bitmap, the grid lines,
 * two lines at the profile's target minimum and maximum, and one dot per reading placed by its
 * time of day. The paints and the destination rectangle are static, so every instance shares and
 * rewrites them.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.readings.ReadingsSummary;

import java.util.Vector;

public class GraphView2 extends View {
	/**
	 * These sizes are in source-bitmap pixels. onDraw and GlucoseSummaryPanel multiply them by the
	 * bitmap-to-view scale before use.
	 */
	public static final int PLOT_LEFT = (int) (BleUtils.getDisplayMetrics().density * 30.0F);
	public static final int BOTTOM_MARGIN = (int) (BleUtils.getDisplayMetrics().density * 18.0F);
	private static final float LINE_TOP = BleUtils.getDisplayMetrics().density * 2.0F;
	/**
	 * The bitmap size is read once when the class loads, so the cached bitmap must be available by
	 * then.
	 */
	protected static final Rect SOURCE_RECT = new Rect(0, 0, DrawableCache.getStatGraph().getWidth(), DrawableCache.getStatGraph().getHeight());
	protected static final Rect DEST_RECT = new Rect();;// used on draw method
	private static final Paint gridPaint;
	private static final Paint thresholdPaint;
	private static final Paint pointPaint;
	
	private Context context;
	
	static {
		gridPaint = new Paint();
		thresholdPaint = new Paint();
		pointPaint = new Paint();
	}
	
	private ReadingsSummary data;
	
	// f¸r Markierungslinien
	private Vector gridPositions;
	
	// skalierungsfaktor
	private float scale;
	
	public GraphView2(Context context) {
		super(context);
		
		this.context = context;
		this.setBackgroundColor(0xFF333333);
		// Colors are set on the shared static paints at every construction.
		gridPaint.setColor(0xFF3C3C3C);
		thresholdPaint.setColor(0x4000FF80);
		thresholdPaint.setStrokeWidth(1);
	}
	
	/**
	 * Set the positions for the grid lines on the x axis
	 * @param positions the positions
	 */
	public void setGridPositions(Vector positions) {
		this.gridPositions = positions;
	}
	
	public void setData(ReadingsSummary data) {
		this.data = data;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		Bitmap background = DrawableCache.getStatGraph();
		Rect destRect = DEST_RECT;
		// left and top stay 0, so the bitmap is stretched over the whole view.
		destRect.right = getWidth();
		destRect.bottom = getHeight();
		canvas.drawBitmap(background, SOURCE_RECT, destRect, null);
		
		Rect sourceRect = SOURCE_RECT;
		// Source-to-view ratios. bottom is the baseline sitting above the scaled bottom margin.
		float scaleY = (float)getHeight() / (float)sourceRect.bottom;
		float scaleX = (float)getWidth() / (float)sourceRect.right;
		float bottom = (float) getHeight() - BOTTOM_MARGIN * scaleY;
		float plotLeft = PLOT_LEFT * scaleX;
		
		// The background is drawn even without data.
		if (this.data == null) {
			return;
		}
		
		// zuerst die Markierungslinien auf der X-Achse zeichnen
		for (int i = 1; i < this.gridPositions.size(); i++) {
			float xPos = ((Float) this.gridPositions.elementAt(i))
					.floatValue();
			canvas.drawLine(xPos, bottom, xPos, LINE_TOP, gridPaint);
		}
		if ((this.data == null) || (this.data.getValues().size() <= 0)) {
			return;
		}
		
		// Messwerte setzen
		float top = (float) getHeight() - BOTTOM_MARGIN * scaleY;
		
		// one day is spread over 1440 minutes
		float widthPerMinute = ((float)getWidth() - plotLeft ) / 1440.0F;
		// A reading equal to scale lands at y 0, the view top. For example, with top 328 and scale
		// 300, a value of 150 is drawn at 328 - 150 * 328 / 300 = 164.
		float heightPerMBG = top / this.scale;
		
		// zuerst Schwellenwerte
		float mbgSchwelle = top - ProfileSettings.getInstance(
						this.context).getBloodGlucoseTargetMin()
						* heightPerMBG;
		float screenLeft = plotLeft;
		float screenRight = getWidth();

		canvas.drawLine(screenLeft, mbgSchwelle, screenRight,
				mbgSchwelle, thresholdPaint);
		mbgSchwelle = top
				- ProfileSettings.getInstance(
						this.context).getBloodGlucoseTargetMax()
				* heightPerMBG;
		canvas.drawLine(screenLeft, mbgSchwelle, screenRight,
				mbgSchwelle, thresholdPaint);

		int colorType = 0;
		Vector values = this.data.getValues();
		Vector times = this.data.getTimestamps();
		Paint paint = pointPaint;
		for (int i = 0; i < values.size(); i++) {
			// time of day as hhmm
			int timeValue = (int) ((Long) times.elementAt(i) % 10000L);
			float xPos = plotLeft
					+ ((timeValue / 100 * 60) + (timeValue % 100)) * widthPerMinute;

			float value = ((Float) values.elementAt(i)).floatValue();
			float y = top - value * heightPerMBG;

			// The reading is truncated to int for coloring: at or below the target minimum it is
			// yellow, at or below the maximum green, up to 200 orange, and above that red.
			int ivalue = (int) (value);

			if (ivalue <= ProfileSettings.getInstance(
					this.context).getBloodGlucoseTargetMin()) {
				colorType = 0;
			} else if (ivalue <= ProfileSettings.getInstance(
					this.context).getBloodGlucoseTargetMax()) {
				colorType = 1;
			} else if (ivalue <= 200) {
				colorType = 2;
			} else {
				colorType = 3;
			}
			if (colorType == 0) {
				paint.setColor(0xffffff00);
			} else if (colorType == 1) {
				paint.setColor(0xff00ff00);
			} else if (colorType == 2) {
				paint.setColor(0xffff8000);
			} else if (colorType == 3) {
				paint.setColor(0xffff0000);
			}
			// paint and pointPaint are the same object, so the color just set is used. Each dot
			// has a radius of 2 pixels.
			canvas.drawCircle(xPos, y, 2, pointPaint);
		}
	}
}
