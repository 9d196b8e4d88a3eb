/*
 * Builds a summary card for one day of glucose readings: an optional ReadingRowView header, a
 * GraphView2 chart scaled from a cached background bitmap, five value labels down its left side
 * and nine rotated time labels beneath it. onLayout fits the graph into the space under the
 * header, centers it and places every label. updateLabels then picks a value range from the
 * largest reading, writes the axis texts, gives range and data to the graph, and spaces the time
 * labels and grid ticks evenly across the plot. updateLabels reads graphWidth, graphScale and
 * startX, which onLayout sets, and it does nothing until setData has supplied a summary.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.CardSizes;
import com.fennenex.app.gui.lib.RotatedTextView;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.readings.ReadingsSummary;

import java.util.Vector;

public class GlucoseSummaryPanel extends SummaryBaseView {
	/**
	 * Label sizes are density times a dp value, truncated to whole pixels. With density 2 a time
	 * label is 112 by 100 pixels and a value label is 40 pixels high.
	 */
	private static final int ITEM_WIDTH = (int) (BleUtils.getDisplayMetrics().density * 56.0F);
	private static final int ITEM_HEIGHT = (int) (BleUtils.getDisplayMetrics().density * 50.0F);
	private static final int LABEL_HEIGHT = (int) (BleUtils.getDisplayMetrics().density * 20.0F);
	private ReadingRowView header;
	private GraphView2 graph;
	/**
	 * Pixel width of the laid-out graph and its ratio to the source bitmap width. Both are set in
	 * onLayout and stay -1 and 1 until the first changed layout.
	 */
	private int graphWidth = -1;
	private float graphScale = 1;
	/**
	 * Holds the nine time labels in left-to-right order. onShow and updateLabels index it from 0
	 * to 8 and assign times by that order.
	 */
	private Vector valueLabels;
	private RotatedTextView valueLabel0;
	private RotatedTextView valueLabel1;
	private RotatedTextView valueLabel2;
	private RotatedTextView valueLabel3;
	private RotatedTextView valueLabel4;
	private RotatedTextView valueLabel5;
	private RotatedTextView valueLabel6;
	private RotatedTextView valueLabel7;
	private RotatedTextView valueLabel8;
	private TextView topLabel;
	private TextView secondLabel;
	private TextView middleLabel;
	private TextView fourthLabel;
	private TextView bottomLabel;
	/**
	 * Summary being shown. It is null until setData, and updateLabels returns at once while it is
	 * null.
	 */
	private ReadingsSummary data; 
	/**
	 * Left edge of the graph inside the panel, which centers the graph horizontally. updateLabels
	 * adds it to every time label position.
	 */
	private int startX = -1;
	/**
	 * X offsets of the nine ticks in the graph's own coordinates. Each updateLabels call builds a
	 * new Vector of them.
	 */
	private Vector tickPositions;
	private boolean hasHeader;
	private Context context;
	
	public GlucoseSummaryPanel(Context context, View.OnClickListener listener, boolean hasHeader) {
		super(context);
		this.context = context;
		this.hasHeader = hasHeader;
		setBackgroundColor(0xFF333333);
		// The header is always created, but it is added, measured, laid out, shown and refreshed
		// only when hasHeader is set.
		this.header = new ReadingRowView(context, listener, 2);
		this.graph = new GraphView2(context);
		// All nine time labels get the same -60 and top-right gravity. Only their horizontal
		// position differs after updateLabels.
		this.valueLabel0 = new RotatedTextView(context, -60);
		this.valueLabel1 = new RotatedTextView(context, -60);
		this.valueLabel2 = new RotatedTextView(context, -60);
		this.valueLabel3 = new RotatedTextView(context, -60);
		this.valueLabel4 = new RotatedTextView(context, -60);
		this.valueLabel5 = new RotatedTextView(context, -60);
		this.valueLabel6 = new RotatedTextView(context, -60);
		this.valueLabel7 = new RotatedTextView(context, -60);
		this.valueLabel8 = new RotatedTextView(context, -60);
		this.valueLabel0.setTextSize(10);
		this.valueLabel0.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel1.setTextSize(10);
		this.valueLabel1.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel2.setTextSize(10);
		this.valueLabel2.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel3.setTextSize(10);
		this.valueLabel3.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel4.setTextSize(10);
		this.valueLabel4.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel5.setTextSize(10);
		this.valueLabel5.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel6.setTextSize(10);
		this.valueLabel6.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel7.setTextSize(10);
		this.valueLabel7.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.valueLabel8.setTextSize(10);
		this.valueLabel8.setGravity(Gravity.TOP|Gravity.RIGHT);
		this.bottomLabel = new TextView(context);
		this.fourthLabel = new TextView(context);
		this.middleLabel = new TextView(context);
		this.secondLabel = new TextView(context);
		this.topLabel = new TextView(context);
		this.bottomLabel.setTextSize(10);
		this.bottomLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		this.fourthLabel.setTextSize(10);
		this.fourthLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		this.middleLabel.setTextSize(10);
		this.middleLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		this.secondLabel.setTextSize(10);
		this.secondLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		this.topLabel.setTextSize(10);
		this.topLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		this.valueLabels = new Vector();
		valueLabels.add(this.valueLabel0);
		valueLabels.add(this.valueLabel1);
		valueLabels.add(this.valueLabel2);
		valueLabels.add(this.valueLabel3);
		valueLabels.add(this.valueLabel4);
		valueLabels.add(this.valueLabel5);
		valueLabels.add(this.valueLabel6);
		valueLabels.add(this.valueLabel7);
		valueLabels.add(this.valueLabel8);
		// The label sizes are fixed, so they are set once here: each setWidth/setHeight asks for
		// another layout, and in onMeasure the layout would never settle.
		int width2 = GraphView2.PLOT_LEFT;
		int height2 = LABEL_HEIGHT;
		this.bottomLabel.setWidth(width2);
		this.bottomLabel.setHeight(height2);
		this.fourthLabel.setWidth(width2);
		this.fourthLabel.setHeight(height2);
		this.middleLabel.setWidth(width2);
		this.middleLabel.setHeight(height2);
		this.secondLabel.setWidth(width2);
		this.secondLabel.setHeight(height2);
		this.topLabel.setWidth(width2);
		this.topLabel.setHeight(height2);
		for (Object view : this.valueLabels) {
			((TextView) view).setWidth(ITEM_WIDTH);
			((TextView) view).setHeight(ITEM_HEIGHT);
		}
		// The graph and all labels are added in every case; only the header depends on hasHeader.
		if (hasHeader) {
			addView(this.header);
		}
		addView(this.graph);
		addView(this.valueLabel0);
		addView(this.valueLabel1);
		addView(this.valueLabel2);
		addView(this.valueLabel3);
		addView(this.valueLabel4);
		addView(this.valueLabel5);
		addView(this.valueLabel6);
		addView(this.valueLabel7);
		addView(this.valueLabel8);
		addView(this.bottomLabel);
		addView(this.fourthLabel);
		addView(this.middleLabel);
		addView(this.secondLabel);
		addView(this.topLabel);
	}
	
	@Override
	public void onShow() {
		if (this.hasHeader) {
			this.header.onShow();
		}
		// The labels are rebuilt only while the shared refresh flag is set. The flag is then
		// cleared, so the next onShow skips this work until something sets it again.
		if (AppSettings.getInstance().isRefreshNeeded()) {
			this.updateLabels();
			// Writes the nine time texts again, passing 0, 300, ... 2400 to timeText. This fills
			// them even when updateLabels returned early for lack of data.
			int value = 0;
			for (int i = 0; i < 9; i++) {
				TextView view = (RotatedTextView) this.valueLabels.elementAt(i);
				String title = androidx.core.app.AppHelpers.timeText(value, this.context);
				value += 300;
				view.setText(title);
			}
			AppSettings.getInstance().setRefreshNeeded(false);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// When the bounds are unchanged nothing is recomputed, and children keep their positions
		// from the last pass.
		if (changed) {
			int magin = 0;
			if (this.hasHeader) {
				this.header.layout(0,
						0,
						r - l,
						CardSizes.thumbHeight);
				// magin is the height the header takes; graph and labels are placed below it.
				magin = CardSizes.thumbHeight;
			}
			
			int width = r - l;
			// A zero or negative size leaves graph and labels unplaced, although the header has
			// already been laid out.
			if (width <= 0) {
				return;
			}
			int height = b - t;
			if (height <= 0) {
				return;
			}
			
			// graph width and height without the used value labels
			int chartWidth = ITEM_WIDTH;
			int chartHeight = GraphView2.BOTTOM_MARGIN;
			int viewSourceWidth = DrawableCache.getStatGraph().getWidth();
			int viewSourceHeight = DrawableCache.getStatGraph().getHeight();
			// Two candidate scales for the source bitmap: one fits the width less 20 pixels, the
			// other the height left after the header and the label strip. The smaller one wins, so
			// the aspect ratio is kept. For example, a 300x200 source in a 620x500 panel without
			// header gives 600 / 300 = 2.0 and (500 - 76) / 200 = 2.12, so 2.0 is used and the
			// graph is 600x400.
			float scaleFactor = (float)(width - 20) / (float)viewSourceWidth;
			this.graphScale = scaleFactor;
			float scaleFactorHeight = (float)(height - magin - (chartWidth - chartHeight)) / (float)viewSourceHeight;
			int targetWidth;
			int targetHeight;
			if (scaleFactorHeight < scaleFactor) {
				targetWidth = (int)((float)viewSourceWidth * scaleFactorHeight);
				targetHeight = (int)((float)viewSourceHeight * scaleFactorHeight);
			} else {
				targetWidth = (int)((float)viewSourceWidth * scaleFactor);
				targetHeight = (int)((float)viewSourceHeight * scaleFactor);
			}
			
			// From here scaleFactor is the vertical ratio actually used and graphScale the
			// horizontal one. Because width and height are truncated separately, the two can
			// differ slightly.
			scaleFactor = (float)targetHeight / (float)viewSourceHeight;
			this.graphWidth = targetWidth;
			this.graphScale = (float)this.graphWidth / (float)viewSourceWidth;
			// The graph is centered horizontally, and together with its label strip vertically,
			// below the header. In the example, startX = (620 - 600) / 2 = 10 and firstTop = (500
			// - 476) / 2 = 12.
			this.startX = (width - this.graphWidth) / 2;
			int firstTop = (int)((height - magin - (targetHeight + (chartWidth - chartHeight))) / 2 + magin);
			this.graph.layout(
					this.startX,
					firstTop, 
					this.graphWidth + this.startX, 
					firstTop + targetHeight);
			
			// Time labels start where the graph's scaled bottom margin begins, plus 2 dp rounded.
			// In the example that is 12 + 400 - 72 + 4 = 344. All of them are put at startX here,
			// and updateLabels later moves each to its tick, keeping this top and bottom.
			int top = (int) (firstTop + targetHeight - chartHeight * scaleFactor) + (int) (BleUtils.getDisplayMetrics().density * 2.0F + 0.5f);
			for (Object view : this.valueLabels) {
				((View) view).layout(
						this.startX,
						top, 
						this.startX + ITEM_WIDTH, 
						top + ITEM_HEIGHT);
			}
			
			// The plot height above the scaled bottom margin is split into six steps. The five
			// value labels sit on the inner five levels, each raised by half its height so it is
			// centered on its level. In the example the spacing is (400 - 72) / 6 = 54.67, and the
			// top label starts at 12 + 54.67 - 20 = 46.
			float labelSpacing = (targetHeight - GraphView2.BOTTOM_MARGIN * scaleFactor) / 6.0f;
			int height2 = LABEL_HEIGHT;
			float labelTop = firstTop + labelSpacing - height2 / 2;
			top = (int) labelTop;
			this.topLabel.layout(
					this.startX,
					top, 
					this.startX + GraphView2.PLOT_LEFT, 
					top + height2);
			labelTop += labelSpacing;
			top = (int) labelTop;
			this.secondLabel.layout(
					this.startX,
					top, 
					this.startX + GraphView2.PLOT_LEFT, 
					top + height2);
			labelTop += labelSpacing;
			top = (int) labelTop;
			this.middleLabel.layout(
					this.startX,
					top, 
					this.startX + GraphView2.PLOT_LEFT, 
					top + height2);
			labelTop += labelSpacing;
			top = (int) labelTop;
			this.fourthLabel.layout(
					this.startX,
					top, 
					this.startX + GraphView2.PLOT_LEFT, 
					top + height2);
			top = (int) (labelTop + labelSpacing);
			this.bottomLabel.layout(
					this.startX,
					top, 
					this.startX + GraphView2.PLOT_LEFT, 
					top + height2);
			
			// The labels depend on the new graph width, scale and start, so they are recomputed
			// after every changed layout.
			this.updateLabels();
		}
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The panel takes exactly the sizes in the parent's specs, whatever their mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (this.hasHeader) {
			this.header.measure(width, CardSizes.thumbHeight);
		}
		// The graph is offered the height less the header height even when no header is shown. Its
		// real bounds come from onLayout.
		this.graph.measure(width, height - CardSizes.thumbHeight);
		int width2 = GraphView2.PLOT_LEFT;
		int height2 = LABEL_HEIGHT;
		this.bottomLabel.measure(width2, height2);
		this.fourthLabel.measure(width2, height2);
		this.middleLabel.measure(width2, height2);
		this.secondLabel.measure(width2, height2);
		this.topLabel.measure(width2, height2);
		for (Object view : this.valueLabels) {
			((TextView) view).measure(ITEM_WIDTH, ITEM_HEIGHT);
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Returning true claims every touch that reaches the panel.
		return true;
	}

	/**
	 * Only stores the summary and hands it to the header. The graph and the labels take it up at
	 * the next updateLabels, from onShow or onLayout.
	 */
	public void setData(ReadingsSummary data) {
		this.data = data;
		if (this.hasHeader) {
			this.header.setReading(this.data);
		}
	}
	
	public void updateLabels() {
		if (this.data == null) {
			return;
		}
		
		if (this.hasHeader) {
			this.header.refreshValues();
		}
		
		float valueRange = 0;
		
		Vector values = this.data.getValues();
		// maxValue starts at -1, so an empty list falls into the smallest range, 300.
		float maxValue = -1;
		
		// Each element is cast to Float, so the list must hold only Float values.
		for (int i = 0; i < values.size(); i++) {
			if (((Float) values.elementAt(i)).floatValue() > maxValue) {
				maxValue = ((Float) values.elementAt(i)).floatValue();
			}
		}
		
		// The range is the first of 300, 360, 420, 510, 600, 720 and 900 that is at least the
		// largest reading, or 1200 otherwise. The five labels mark one to five sixths of that
		// range, for example 60 to 300 for 360. When getBloodGlucoseUnit is not 0, the same levels
		// are shown multiplied by about 0.0555, with a comma as decimal separator.
		if (maxValue <= 300) {
			valueRange = 300;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("50");
				this.fourthLabel.setText("100");
				this.middleLabel.setText("150");
				this.secondLabel.setText("200");
				this.topLabel.setText("250");
			}
			else {
				this.bottomLabel.setText("2,77");
				this.fourthLabel.setText("5,55");
				this.middleLabel.setText("8,32");
				this.secondLabel.setText("11,1");
				this.topLabel.setText("13,87");
			}
		}
		else if (maxValue <= 360) {
			valueRange = 360;
				if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("60");
				this.fourthLabel.setText("120");
				this.middleLabel.setText("180");
				this.secondLabel.setText("240");
				this.topLabel.setText("300");
			}
			else {
				this.bottomLabel.setText("3,33");
				this.fourthLabel.setText("6,66");
				this.middleLabel.setText("9,99");
				this.secondLabel.setText("13,32");
				this.topLabel.setText("16,65");
			}
		}
		else if (maxValue <= 420) {
			valueRange = 420;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("70");
				this.fourthLabel.setText("140");
				this.middleLabel.setText("210");
				this.secondLabel.setText("280");
				this.topLabel.setText("350");
			}
			else {
				this.bottomLabel.setText("3,88");
				this.fourthLabel.setText("7,77");
				this.middleLabel.setText("11,65");
				this.secondLabel.setText("15,54");
				this.topLabel.setText("19,42");
			}
		}
		else if (maxValue <= 510) {
			valueRange = 510;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("85");
				this.fourthLabel.setText("170");
				this.middleLabel.setText("255");
				this.secondLabel.setText("340");
				this.topLabel.setText("425");
			}
			else {
				this.bottomLabel.setText("4,72");
				this.fourthLabel.setText("9,43");
				this.middleLabel.setText("14,15");
				this.secondLabel.setText("18,87");
				this.topLabel.setText("23,59");
			}
		}
		else if (maxValue <= 600) {
			valueRange = 600;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("100");
				this.fourthLabel.setText("200");
				this.middleLabel.setText("300");
				this.secondLabel.setText("400");
				this.topLabel.setText("500");
			}
			else {
				this.bottomLabel.setText("5,55");
				this.fourthLabel.setText("11,1");
				this.middleLabel.setText("16,65");
				this.secondLabel.setText("22,2");
				this.topLabel.setText("27,75");
			}
		}
		else if (maxValue <= 720) {
			valueRange = 720;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("120");
				this.fourthLabel.setText("240");
				this.middleLabel.setText("360");
				this.secondLabel.setText("480");
				this.topLabel.setText("600");
			}
			else {
				this.bottomLabel.setText("6,66");
				this.fourthLabel.setText("13,32");
				this.middleLabel.setText("19,98");
				this.secondLabel.setText("26,64");
				this.topLabel.setText("33,3");
			}
		}
		else if (maxValue <= 900) {
			valueRange = 900;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("150");
				this.fourthLabel.setText("300");
				this.middleLabel.setText("450");
				this.secondLabel.setText("600");
				this.topLabel.setText("750");
			}
			else {
				this.bottomLabel.setText("8,32");
				this.fourthLabel.setText("16,65");
				this.middleLabel.setText("24,97");
				this.secondLabel.setText("33,3");
				this.topLabel.setText("41,62");
			}
		}
		else {
			valueRange = 1200;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				this.bottomLabel.setText("200");
				this.fourthLabel.setText("400");
				this.middleLabel.setText("600");
				this.secondLabel.setText("800");
				this.topLabel.setText("1000");
			}
			else {
				this.bottomLabel.setText("11,1");
				this.fourthLabel.setText("22,2");
				this.middleLabel.setText("33,3");
				this.secondLabel.setText("44,4");
				this.topLabel.setText("55,5");
			}
		}

		// The graph maps this range to the top of the view, so the label levels match the plotted
		// values.
		this.graph.setScale(valueRange);
		this.graph.setData(this.data);

		String title;
		int value;
		this.tickPositions = new Vector();
		float valueLabelStart = GraphView2.PLOT_LEFT;
		// 8 intervals of three hours each across the plot area
		float shift = (this.graphWidth - this.graphScale * valueLabelStart) / 8.0F;
		// left2 starts at minus the label width, so labelLeft puts each label's right edge on its
		// tick. The width is whatever the last layout gave the first label.
		float left2 = -((RotatedTextView) this.valueLabels.firstElement()).getWidth();
		// Tick offsets are in the graph's coordinates, starting at its scaled plot-left edge; only
		// the label positions add startX. With graphWidth 600, graphScale 2.0 and PLOT_LEFT 60,
		// the first tick is at 120 and shift is (600 - 120) / 8 = 60, so the ninth tick lands at
		// 600, the graph's right edge.
		valueLabelStart *= this.graphScale;
		int left = this.startX + (int)valueLabelStart;
		value = 0;
		for (int i = 0; i < 9; i++) {
			this.tickPositions.add(valueLabelStart);
			RotatedTextView valueLabel = (RotatedTextView) this.valueLabels.elementAt(i);
			// Only the horizontal position changes; top, bottom and width come from onLayout.
			int l = valueLabel.getLeft();
			int t = valueLabel.getTop();
			int r = valueLabel.getRight();
			int b = valueLabel.getBottom();
			int labelLeft = (int)(0.5F + left2) + left;
			valueLabel.layout(labelLeft, t,
					r - l + labelLeft,
					b);
			title = androidx.core.app.AppHelpers.timeText(value, this.context);
			value += 300;
			valueLabel.setText(title);
			left2 += shift;
			valueLabelStart += shift;
		}

		// The graph keeps this Vector and draws a grid line at every entry except the first.
		this.graph.setGridPositions(this.tickPositions);
	}
}
