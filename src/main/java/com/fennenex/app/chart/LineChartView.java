/*
 * Draws readings as a filled line over the stretched grid bitmap, using the inputs
 * GraphLayout.refreshLabels assigns: data, xPositions, spanDays and maxValue. Vertical separators
 * come first, then the line, then a gradient-filled area under it.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.core.app.AppHelpers;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;

import java.util.Calendar;
import java.util.Vector;

public class LineChartView extends GraphView {
	private Context context;

	public LineChartView(Context context) {
		super(context);

		this.context = context;
	}

	/**
	 * x comes from the seconds between a reading and the start date's midnight, at daySpread
	 * pixels per second across spanDays; y puts minValue on the baseline and maxValue at the top.
	 * E.g. spanDays 7 over 700px places a reading 3.5 days in at 350px past barWidth.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (data == null)
			return;

		VIEW_RECT.right = getWidth();
		VIEW_RECT.bottom = getHeight();

		Bitmap hgrid = DrawableCache.getStatGraph();

		canvas.drawBitmap(hgrid, SCREEN_RECT, VIEW_RECT, null);

		// Despite the names, xScale is the vertical ratio and yScale the horizontal one.
		float xScale = (float) getHeight() / SCREEN_RECT.bottom;
		float yScale = (float) getWidth() / SCREEN_RECT.right;

		// start drawing at zero
		float zero = getHeight() - BOTTOM_PAD * xScale;

		float barWidth = BAR_WIDTH * yScale;

		final int gridColor = 0xFF3C3C3C;

		// draw vertical separator lines
		gridPaint.setColor(gridColor);

		// Starts at 1, so no separator is drawn at the plot's left edge.
		for (int i = 1; i < xPositions.size(); i++) {
			float x = (Float) xPositions.elementAt(i);

			canvas.drawLine(x, zero, x, TOP_PAD, gridPaint);
		}

		if (data == null)
			return;

		Vector chartReadings = data.getSeries().items;

		if (chartReadings.size() <= 0)
			return;

		float barHeightUnit = getHeight() - BOTTOM_PAD * xScale;
		float barSpread = getWidth() - barWidth;

		float daySpread = barSpread / (spanDays * (24 * 60 * 60));
		float readingSpread = barHeightUnit / (maxValue - minValue);

		Calendar from = AppHelpers.midnightOf(AppSettings2.getInstance(
				context).getStatistikDateVon());

		Vector readingsTimes = data.getTimestamps();

		Calendar readingDate = AppHelpers.calendarOfStamp((Long) readingsTimes.elementAt(0));

		int days = AppHelpers.wallSecondsBetween(readingDate, from);

		float xValue = barWidth + daySpread * days;
		float yValue = (barHeightUnit - (((Float) chartReadings.elementAt(0)) - minValue)
				* readingSpread);
		float lastXValue = xValue;
		float lastYValue = yValue;

		// pointsX and pointsY get one entry per reading, repeating the last drawn point for a
		// skipped zero, so the fill follows the drawn line.
		pointsX.clear();
		pointsY.clear();

		pointsX.add(Float.valueOf(xValue));
		pointsY.add(Float.valueOf(yValue));

		linePaint.setColor(0xCCFFFFFF);
		linePaint.setStrokeWidth(2);

		for (int i = 1; i < chartReadings.size(); i++) {
			readingDate = AppHelpers.calendarOfStamp((Long) readingsTimes.elementAt(i));

			days = AppHelpers.wallSecondsBetween(readingDate, from);

			xValue = barWidth + daySpread * days;
			yValue = barHeightUnit - (((Float) chartReadings.elementAt(i)) - minValue)
					* readingSpread;

			// zero readings are skipped, the line continues from the last point
			if (((Float) chartReadings.elementAt(i)) != 0) {
				canvas.drawLine(lastXValue, lastYValue, xValue, yValue,
						linePaint);

				lastXValue = xValue;
				lastYValue = yValue;
			}

			pointsX.add(Float.valueOf(lastXValue));
			pointsY.add(Float.valueOf(lastYValue));
		}

		// Closes an area from the baseline up along the line, 1px below it, and back down to the
		// baseline.
		fillPath.reset();

		fillPath.moveTo((Float) pointsX.elementAt(0), barHeightUnit);
		for (int i = 0; i < pointsX.size(); i++)
			fillPath.lineTo((Float) pointsX.elementAt(i),
					(Float) pointsY.elementAt(i) + 1.0f);

		fillPath.lineTo(
				(Float) pointsX.elementAt(pointsX.size() - 1), barHeightUnit);
		fillPath.close();

		// The gradient is rebuilt only when the plot height changes.
		if (barHeightUnit != lastHeight)
			updateGradient(barHeightUnit);

		fillPaint.setShader(gradient);

		canvas.drawPath(fillPath, fillPaint);
	}
}
