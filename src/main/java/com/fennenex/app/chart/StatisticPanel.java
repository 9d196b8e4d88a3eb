/*
 * Shows one readings summary as a header row, a pie chart and a four-entry legend whose texts come
 * from the profile's glucose limits and the summary's bucket counts. setReading stores the summary
 * and hands it to the header and, if it exists, to the pie; refresh then rewrites the texts and
 * rebuilds the pie, so it has to follow setReading to show new data. The pie is made lazily by
 * createGraph, which gives it the last stored summary, while releaseGraph only detaches it and
 * keeps the instance for reuse. Measuring and layout stack the header at the top, the legend in
 * two rows at the bottom and the pie between them.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennenex.app.dimens.CardSizes;
import com.fennenex.lib.BleUtils;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.readings.ReadingsSummary;

import java.util.Vector;

/**
 * Overview page of the statistics: the glucose summary row, a pie of the readings per glucose band
 * (GraphView3) and a legend with the share of each band. The pie is an OpenGL view, so it is only
 * attached while the page is shown (createGraph / releaseGraph).
 */
public class StatisticPanel extends SummaryBaseView {
	/**
	 * 24 dp in pixels; it is both the height of a legend row and the side of each square legend
	 * icon.
	 */
	private static final int legendHeight = (int) (24 * BleUtils.getDisplayMetrics().density);

	private Context context;
	/**
	 * Last summary given to setReading, kept so that a pie created later by createGraph starts
	 * with it; null until the first setReading.
	 */
	private ReadingsSummary data;
	private ReadingRowView header;
	/**
	 * Null until the first createGraph; after releaseGraph it stays set but has no parent.
	 */
	private GraphView3 graph;
	private ImageView[] legendIcons;
	private TextView[] legendTexts;

	public StatisticPanel(Context context, OnClickListener listener) {
		super(context);

		this.context = context;
		setBackgroundColor(0xFF333333);

		header = new ReadingRowView(context, listener, 1);
		addView(header);

		// bands of getBucketCounts: below target, in target, above target, above the upper limit
		Bitmap[] spheres = { DrawableCache.getSphereYellow(), DrawableCache.getSphereGreen(),
				DrawableCache.getSphereOrange(), DrawableCache.getSphereRed() };
		// Icons, texts, spheres and the band texts in refresh all share the same index 0..3.
		legendIcons = new ImageView[4];
		legendTexts = new TextView[4];
		for (int i = 0; i < 4; i++) {
			legendIcons[i] = new ImageView(context);
			legendIcons[i].setImageBitmap(spheres[i]);
			legendIcons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			legendTexts[i] = new TextView(context);
			legendTexts[i].setTextSize(12);
			legendTexts[i].setTextColor(Color.WHITE);
			legendTexts[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			addView(legendIcons[i]);
			addView(legendTexts[i]);
		}
	}

	/**
	 * Attaches the pie view; called when the statistics view is shown.
	 */
	public void createGraph() {
		// The pie is built once; setData is only needed here because setReading updates an
		// existing pie itself.
		if (graph == null) {
			graph = new GraphView3(context);
			graph.setData(data);
		}
		// The parent check keeps a second createGraph from adding the same view twice;
		// requestLayout makes onMeasure and onLayout size the newly added pie.
		if (graph.getParent() == null) {
			addView(graph);
			requestLayout();
		}
	}

	/**
	 * Detaches the pie view, which ends its render thread; called when the statistics view is left.
	 */
	public void releaseGraph() {
		if (graph != null) {
			// Only detached, not dropped, so the next createGraph reattaches this same instance
			// with its data.
			removeView(graph);
		}
	}

	public void setReading(ReadingsSummary reading) {
		data = reading;
		header.setReading(reading);
		// Without a pie the summary only waits in data until createGraph.
		if (graph != null) {
			graph.setData(reading);
		}
	}

	/**
	 * Shows the values of the reading set by setReading.
	 */
	public void refresh() {
		header.refreshValues();

		// With no summary buckets is null and every band shows 0 %.
		Vector buckets = (data == null) ? null : data.getBucketCounts();
		// Limits are read from the profile on each refresh and cast to whole mg/dl before
		// formatting; with min 70, max 180 and upper limit 250 in mg/dl the bands read "< 70", "70
		// - 180", "180 - 250" and "> 250".
		String[] bands = {
				"< " + androidx.core.app.AppHelpers.wholeGlucoseText((int) androidx.core.app.AppHelpers.glucoseLimit(0, context), context),
				androidx.core.app.AppHelpers.wholeGlucoseText((int) androidx.core.app.AppHelpers.glucoseLimit(0, context), context) + " - "
						+ androidx.core.app.AppHelpers.wholeGlucoseText((int) androidx.core.app.AppHelpers.glucoseLimit(2, context), context),
				androidx.core.app.AppHelpers.wholeGlucoseText((int) androidx.core.app.AppHelpers.glucoseLimit(2, context), context) + " - "
						+ androidx.core.app.AppHelpers.wholeGlucoseText((int) androidx.core.app.AppHelpers.glucoseLimit(3, context), context),
				"> " + androidx.core.app.AppHelpers.wholeGlucoseText((int) androidx.core.app.AppHelpers.glucoseLimit(3, context), context) };
		for (int i = 0; i < 4; i++) {
			int percent = 0;
			// Each bucket entry must be an Integer; a list shorter than four leaves the missing
			// bands at 0, and the value is shown as it is followed by "%".
			if (buckets != null && i < buckets.size()) {
				percent = ((Integer) buckets.elementAt(i)).intValue();
			}
			legendTexts[i].setText(bands[i] + ": " + percent + " %");
		}

		if (graph != null) {
			// The geometry is rebuilt before the render request so the pie draws the new counts,
			// not the old ones.
			graph.buildGeometry();
			graph.requestRender();
		}
	}

	@Override
	public void onShow() {
		header.onShow();
		if (graph != null) {
			graph.requestRender();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		header.measure(width, CardSizes.thumbWidth);
		for (int i = 0; i < 4; i++) {
			legendIcons[i].measure(MeasureSpec.makeMeasureSpec(legendHeight, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(legendHeight, MeasureSpec.EXACTLY));
			// Each legend cell is half the width; the text gets that half minus the icon so icon
			// and text fill one column.
			legendTexts[i].measure(MeasureSpec.makeMeasureSpec(width / 2 - legendHeight, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(legendHeight, MeasureSpec.EXACTLY));
		}
		if (graph != null) {
			// The pie takes what is left between the header and the two legend rows, clamped at 0;
			// a height of 800 with a header of 120 and legend rows of 48 leaves 800 - 120 - 96 =
			// 584.
			int graphHeight = Math.max(0, height - CardSizes.thumbWidth - legendHeight * 2);
			graph.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(graphHeight, MeasureSpec.EXACTLY));
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		header.layout(0, 0, width, CardSizes.thumbWidth);

		// legend: two rows of two bands under the pie
		int legendTop = height - legendHeight * 2;
		for (int i = 0; i < 4; i++) {
			// i % 2 picks the column and i / 2 the row, so bands 0 and 1 sit in the upper legend
			// row and 2 and 3 in the lower one.
			int left = (i % 2) * (width / 2);
			int top = legendTop + (i / 2) * legendHeight;
			legendIcons[i].layout(left, top, left + legendHeight, top + legendHeight);
			legendTexts[i].layout(left + legendHeight, top, left + width / 2, top + legendHeight);
		}

		if (graph != null) {
			// The bottom is the legend's top, kept no higher than the pie's top when the view is
			// too short.
			graph.layout(0, CardSizes.thumbWidth, width, Math.max(CardSizes.thumbWidth, legendTop));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch on the panel, so none is passed on to the parent's
		// touch handling.
		return true;
	}
}
