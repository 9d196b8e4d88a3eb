/*
 * Lays out a statistics card: a reading row across the top, a chart scaled to fit below it, up to
 * nine date or time labels under the chart and five value labels up its left edge. onLayout sizes
 * the chart from the grid bitmap's aspect ratio, records chartLeft, chartWidth and scale,
 * positions the fixed labels and then calls refreshLabels. refreshLabels reads the stored date
 * range, asks computeColumns for a column count and span, layoutColumns for pixel offsets and
 * placeLabels for label text. It then picks the value-axis ceiling from the largest reading and
 * hands data, separator offsets, span and ceiling to the chart view. layoutColumns and placeLabels
 * do nothing until chartLeft is set, so labels appear only after the first layout pass.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.AppHelpers;
import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.CardSizes;
import com.fennenex.app.gui.lib.RotatedTextView;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.readings.ReadingsSummary;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

public class GraphLayout extends SummaryBaseView {
	/**
	 * Density-scaled sizes computed once when the class loads: header labels are 56dp wide and
	 * 50dp tall, value labels 20dp tall.
	 */
	public static final int columnWidth = (int) (56 * BleUtils.getDisplayMetrics().density);
	private static final int rowHeight = (int) (50 * BleUtils.getDisplayMetrics().density);
	private static final int labelHeight = (int) (20 * BleUtils.getDisplayMetrics().density);

	private Context context;
	private int mode;

	protected ReadingsSummary data;

	protected ReadingRowView scaleView;
	protected GraphView chartView;

	private RotatedTextView headerLabel1, headerLabel2, headerLabel3,
			headerLabel4, headerLabel5, headerLabel6, headerLabel7,
			headerLabel8, headerLabel9;
	protected TextView[] valueLabels;
	protected Vector headerLabels;

	/**
	 * Both stay -1 until onLayout has sized the chart; layoutColumns and placeLabels return early
	 * while chartLeft is negative.
	 */
	private int chartLeft = -1;
	private int chartWidth = -1;
	/**
	 * Ratio of the drawn chart width to the grid bitmap width, used to scale GraphView.BAR_WIDTH
	 * offsets.
	 */
	private float scale = 1;

	/**
	 * Results come back through element 0 of each array: days gets the inclusive day count, spans
	 * the days per column (hours for a single day), columns the label count, and extendToRight is
	 * set in branches where the columns cover more days than the range. The count is the rounded
	 * absolute difference plus one, so equal dates give 1. Every branch yields at most nine
	 * columns, matching the nine header labels placeLabels indexes.
	 */
	protected void computeColumns(int[] days, int[] spans, int[] columns,
			Calendar from, Calendar to, boolean[] extendToRight) {
		final int MAX_COLUMNS = 9;

		int secondsRange = AppHelpers.secondsBetween(to, from);
		int sign = (secondsRange < 0) ? -1 : 1;
		secondsRange *= sign;

		boolean extendLabels = false;

		// number of days between "from" date and "to" date
		int dayRange = Math.round(((float) secondsRange) / (24 * 60 * 60)) + 1;
		days[0] = dayRange;

		// A single day: nine labels at 3-hour steps, 0:00 through 24:00.
		if (dayRange == 1) {
			spans[0] = 3;
			columns[0] = 9; // 24 hours / 3 hours = 8 columns, incl. start and
							// end column: 9
		} else if (dayRange < 6) {
			// Two to five days get one centered label per day; layoutColumns and placeLabels
			// handle this range apart from all others.
			spans[0] = 1;
			columns[0] = dayRange;
		} else if (dayRange < 9) {
			// Six to eight days: one label per day boundary, so n days need n+1 labels.
			spans[0] = 1;
			columns[0] = dayRange + 1;
		} else if (dayRange == 9) {
			spans[0] = 2;
			columns[0] = 6;
			extendLabels = true;
		} else if (dayRange == 10) {
			spans[0] = 2;
			columns[0] = 6;
		} else if (dayRange == 11) {
			spans[0] = 2;
			columns[0] = 7;
			extendLabels = true;
		} else if (dayRange == 13) {
			spans[0] = 2;
			columns[0] = 8;
			extendLabels = true;
		} else if (dayRange == 14) {
			spans[0] = 2;
			columns[0] = 8;
		} else if (dayRange == 19) {
			spans[0] = 3;
			columns[0] = 7 + 1;
			extendLabels = true;
		} else if (dayRange == 31) {
			spans[0] = 4;
			columns[0] = 9;
			extendLabels = true;
		} else if (dayRange == 37) {
			spans[0] = 8;
			columns[0] = 6;
			extendLabels = true;
		} else if (dayRange == 43) {
			spans[0] = 9;
			columns[0] = 6;
			extendLabels = true;
		} else if (dayRange % 8 == 0) {
			// Otherwise the first divisor from 8 down to 4 wins, with one more label than gaps,
			// e.g. 24 days give span 3 and 9 labels, 12 days give span 2 and 7 labels.
			spans[0] = dayRange / 8;
			columns[0] = 9;
		} else if (dayRange % 7 == 0) {
			spans[0] = dayRange / 7;
			columns[0] = 8;
		} else if (dayRange % 6 == 0) {
			spans[0] = dayRange / 6;
			columns[0] = 7;
		} else if (dayRange % 5 == 0) {
			spans[0] = dayRange / 5;
			columns[0] = 6;
		} else if (dayRange % 4 == 0) {
			spans[0] = dayRange / 4;
			columns[0] = 5;
		} else {
			// Fallback: start with 7 labels and span dayRange/7, then widen the span until 6 gaps
			// reach the range, e.g. 23 days start at 3, rise to 4 and cover 24 days.
			spans[0] = dayRange / (MAX_COLUMNS - 2);
			columns[0] = MAX_COLUMNS - 2;
			extendLabels = true;

			while ((spans[0] * 6) < dayRange)
				spans[0]++;
		}

		extendToRight[0] = extendLabels;
	}

	/**
	 * Fills xPositions with label offsets and xPositions2 with separator offsets, both relative to
	 * the chart, and returns in realSpanDays the days the chart width stands for. The usable width
	 * is chartWidth minus the scaled bar width on the left.
	 */
	protected void layoutColumns(int columns, int spanDays, int rangeDays,
			Vector xPositions, Vector xPositions2, int[] realSpanDays) {
		final int barWidth = GraphView.BAR_WIDTH;
		final float totScale = scale;

		if (chartLeft < 0)
			return;

		float spanPixels = chartWidth - barWidth * totScale;

		// Edge mode: labels sit on column boundaries, columns-1 gaps apart, and label offsets
		// start at minus the first label's width so right-aligned rotated text ends on the line.
		// E.g. 24 days: 9 columns of span 3 give realSpanDays 8*3 = 24.
		if (rangeDays == 1 || rangeDays > 5) {
			float x;
			float x2;

			RotatedTextView firstLabel = (RotatedTextView) headerLabels
					.firstElement();
			int firstLabelW = firstLabel.getWidth();

			x = -firstLabelW;
			x2 = barWidth * totScale;

			int wholeColumnSpan = columns - 1;
			float columnSpan = spanPixels / wholeColumnSpan;

			for (int i = 0; i < columns; i++) {
				xPositions.add(Float.valueOf(x));
				xPositions2.add(Float.valueOf(x2));

				x += columnSpan;
				x2 += columnSpan;
			}

			// For one day spanDays counts hours, so the chart is told it spans exactly one day.
			if (rangeDays == 1)
				realSpanDays[0] = 1;
			else
				realSpanDays[0] = wholeColumnSpan * spanDays;
		} else {
			// Center mode for 2 to 5 days: label offsets sit in each column's middle and
			// separators on its edges, so xPositions2 ends with one more entry than xPositions.
			float x = spanPixels / columns / 2;
			float x2 = barWidth * totScale;

			for (int i = 0; i < columns; i++) {
				xPositions.add(Float.valueOf(x));
				xPositions2.add(Float.valueOf(x2));

				x += spanPixels / columns;
				x2 += spanPixels / columns;
			}

			// closing separator after the last column
			xPositions2.add(Float.valueOf(x2));

			realSpanDays[0] = rangeDays;
		}
	}

	/**
	 * Detaches all nine header labels, then for each offset moves, rotates, re-texts and re-adds
	 * one label, so labels past xPositions.size() stay detached. Each label keeps the width, top
	 * and bottom onLayout gave it; only its horizontal place changes.
	 */
	protected void placeLabels(Vector xPositions, int columnSpanDays,
			int rangeDays) {
		if (chartLeft < 0)
			return;

		// cleanup back labels
		for (int i = 0; i < headerLabels.size(); i++) {
			RotatedTextView label = (RotatedTextView) headerLabels
					.elementAt(i);
			removeView(label);
		}

		final int barWidth = GraphView.BAR_WIDTH;
		final float totScale = scale;

		int left = (int) (chartLeft + barWidth * totScale);

		// minutes holds the time as HHMM; adding 300 per label gives 0:00, 3:00, 6:00 up to 24:00
		// across the nine single-day labels.
		int hour = 0;
		int minutes = 0;
		int secondsPerColumn;
		String timeString = "";
		Calendar firstDate = null;

		if (rangeDays == 1)
			secondsPerColumn = 5 * 60; // 3 hours, counted as HHMM
		else {
			secondsPerColumn = columnSpanDays * (24 * 60 * 60); // days

			// Multi-day labels start at midnight of the stored start date and advance by the
			// column span, e.g. span 3 shows every third date.
			firstDate = AppHelpers.midnightOf(AppSettings2
					.getInstance(context).getStatistikDateVon());
		}

		for (int i = 0; i < xPositions.size(); i++) {
			RotatedTextView rotatedLabel = (RotatedTextView) headerLabels
					.elementAt(i);

			int labelLeft = rotatedLabel.getLeft();
			int labelTop = rotatedLabel.getTop();
			int labelRight = rotatedLabel.getRight();
			int labelBottom = rotatedLabel.getBottom();

			int labelWidth = labelRight - labelLeft;

			float xPosF = Float.valueOf((Float) xPositions.elementAt(i));
			// Offsets are rounded to the nearest pixel, then shifted past chartLeft and the scaled
			// bar width.
			int xPos = (int) (xPosF + 0.5f);
			xPos += left;

			if (rangeDays == 1 || rangeDays > 5) {
				rotatedLabel.setRotationEnabled(true);
			} else {
				// Centered labels are unrotated and moved left by half their width so they center
				// on the column middle.
				xPos -= labelWidth / 2;
				rotatedLabel.setRotationEnabled(false);
			}

			rotatedLabel.layout(xPos, labelTop, xPos + labelWidth, labelBottom);

			if (rangeDays == 1) { // 24 hours
				hour = (minutes / 100);
				int minuteOfHour = minutes % 100;

				// Formats HHMM as H:MM, padding minute parts below 10 with a zero.
				if (minuteOfHour == 0)
					timeString = String.valueOf(hour) + ":00";
				else if (minuteOfHour < 10)
					timeString = String.valueOf(hour) + ":0"
							+ String.valueOf(minuteOfHour);
				else
					timeString = String.valueOf(hour) + ":"
							+ String.valueOf(minuteOfHour);

				minutes += secondsPerColumn;
			} else {
				timeString = AppHelpers.dateText(firstDate, context);
				firstDate.add(Calendar.SECOND, secondsPerColumn);
			}

			// Gravity follows the same mode test as the offsets: centered for 2 to 5 days,
			// right-aligned otherwise.
			rotatedLabel
					.setGravity((rangeDays > 1 && rangeDays < 6) ? (Gravity.CENTER_HORIZONTAL | Gravity.TOP)
							: (Gravity.RIGHT | Gravity.TOP));

			addView(rotatedLabel);

			rotatedLabel.setText(timeString);
		}
	}

	/**
	 * Always forwards to the reading row; chart labels are rebuilt only when the shared
	 * chart-refresh flag is set, and the flag is cleared so the next show skips that work.
	 */
	@Override
	public void onShow() {
		scaleView.onShow();

		if (AppSettings.getInstance().isChartRefreshNeeded()) {
			refreshLabels();
			AppSettings.getInstance().setChartRefreshNeeded(false);
		}
	}

	/**
	 * Does nothing until setData has supplied readings. Both range ends are truncated to midnight
	 * before computing columns, and one-element arrays carry the helpers' outputs.
	 */
	public void refreshLabels() {
		if (data == null)
			return;

		scaleView.refreshValues();

		int[] columnSpan = { 0 };
		int[] rangeDays = { 0 };
		int[] columns = { 0 };
		boolean[] extendToRight = { false };
		int[] realColumnSpan = { 0 };
		float[] maxValue = { 0f };

		this.computeColumns(rangeDays, columnSpan, columns,
				AppHelpers.midnightOf(AppSettings2
						.getInstance(context).getStatistikDateVon()), AppHelpers
						.midnightOf(AppSettings2.getInstance(context)
								.getStatistikDateBis()), extendToRight);

		Vector xPositions = new Vector();
		Vector xPositions2 = new Vector();
		this.layoutColumns(columns[0], columnSpan[0], rangeDays[0], xPositions,
				xPositions2, realColumnSpan);

		Vector values = data.getValues();

		// Starts at -1, so with no values mode 5 gets a ceiling of 0 and other modes the 300
		// ceiling.
		float maxReadingValue = -1;

		// derive top bar height units from readings to display
		for (int i = 0; i < values.size(); i++)
			if (((Float) values.elementAt(i)).floatValue() > maxReadingValue) {
				maxReadingValue = (Float) values.elementAt(i);
			}

		// Mode 5 derives the ceiling from the data: one above the maximum, truncated, raised to a
		// multiple of 3, then split into sixths. E.g. max 10.4 gives 11, then 12, and labels 2, 4,
		// 6, 8, 10.
		if (mode == 5) {
			int maxTop = (int) (maxReadingValue + 1);

			while ((maxTop % 3) != 0)
				maxTop++;

			float maxSplit = maxTop / 6.0f;

			valueLabels[0].setText(UnitFormatter
					.roundToOneDecimal(maxSplit));
			valueLabels[1].setText(UnitFormatter
					.roundToOneDecimal((maxSplit * 2)));
			valueLabels[2].setText(UnitFormatter
					.roundToOneDecimal((maxSplit * 3)));
			valueLabels[3].setText(UnitFormatter
					.roundToOneDecimal((maxSplit * 4)));
			valueLabels[4].setText(UnitFormatter
					.roundToOneDecimal((maxSplit * 5)));

			maxValue[0] = maxTop;
		} else {
			// Other modes take the smallest fixed ceiling from 300 to 1200 that holds the maximum,
			// and the five labels mark its sixths, e.g. 300 gives 50 through 250; a unit setting
			// of 0 selects the whole-number set.
			if (maxReadingValue <= 300) {
				maxValue[0] = 300f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("50");
					valueLabels[1].setText("100");
					valueLabels[2].setText("150");
					valueLabels[3].setText("200");
					valueLabels[4].setText("250");
				} else {
					// [mmol/l]
					valueLabels[0].setText("2,77");
					valueLabels[1].setText("5,55");
					valueLabels[2].setText("8,32");
					valueLabels[3].setText("11,1");
					valueLabels[4].setText("13,87");
				}
			} else if (maxReadingValue <= 360) {
				maxValue[0] = 360f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("60");
					valueLabels[1].setText("120");
					valueLabels[2].setText("180");
					valueLabels[3].setText("240");
					valueLabels[4].setText("300");
				} else {
					// [mmol/l]
					valueLabels[0].setText("3,33");
					valueLabels[1].setText("6,66");
					valueLabels[2].setText("9,99");
					valueLabels[3].setText("13,32");
					valueLabels[4].setText("16,65");
				}
			} else if (maxReadingValue <= 420) {
				maxValue[0] = 420f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("70");
					valueLabels[1].setText("140");
					valueLabels[2].setText("210");
					valueLabels[3].setText("280");
					valueLabels[4].setText("350");
				} else {
					// [mmol/l]
					valueLabels[0].setText("3,88");
					valueLabels[1].setText("7,77");
					valueLabels[2].setText("11,65");
					valueLabels[3].setText("15,54");
					valueLabels[4].setText("19,42");
				}
			} else if (maxReadingValue <= 510) {
				maxValue[0] = 510f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("85");
					valueLabels[1].setText("170");
					valueLabels[2].setText("255");
					valueLabels[3].setText("340");
					valueLabels[4].setText("425");
				} else {
					// [mmol/l]
					valueLabels[0].setText("4,72");
					valueLabels[1].setText("9,43");
					valueLabels[2].setText("14,15");
					valueLabels[3].setText("18,87");
					valueLabels[4].setText("23,59");
				}
			} else if (maxReadingValue <= 600) {
				maxValue[0] = 600f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("100");
					valueLabels[1].setText("200");
					valueLabels[2].setText("300");
					valueLabels[3].setText("400");
					valueLabels[4].setText("500");
				} else {
					// [mmol/l]
					valueLabels[0].setText("5,55");
					valueLabels[1].setText("11,1");
					valueLabels[2].setText("16,65");
					valueLabels[3].setText("22,2");
					valueLabels[4].setText("27,75");
				}
			} else if (maxReadingValue <= 720) {
				maxValue[0] = 720f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("120");
					valueLabels[1].setText("240");
					valueLabels[2].setText("360");
					valueLabels[3].setText("480");
					valueLabels[4].setText("600");
				} else {
					// [mmol/l]
					valueLabels[0].setText("6,66");
					valueLabels[1].setText("13,32");
					valueLabels[2].setText("19,98");
					valueLabels[3].setText("26,64");
					valueLabels[4].setText("33,3");
				}
			} else if (maxReadingValue <= 900) {
				maxValue[0] = 900f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("150");
					valueLabels[1].setText("300");
					valueLabels[2].setText("450");
					valueLabels[3].setText("600");
					valueLabels[4].setText("750");
				} else {
					// [mmol/l]
					valueLabels[0].setText("8,32");
					valueLabels[1].setText("16,65");
					valueLabels[2].setText("24,97");
					valueLabels[3].setText("33,3");
					valueLabels[4].setText("41,62");
				}
			} else {
				// Any maximum above 900, however large, uses the 1200 ceiling.
				maxValue[0] = 1200f;

				if (ProfileSettings.getInstance(context)
						.getBloodGlucoseUnit() == 0) {
					// [mg/dl]
					valueLabels[0].setText("200");
					valueLabels[1].setText("400");
					valueLabels[2].setText("600");
					valueLabels[3].setText("800");
					valueLabels[4].setText("1000");
				} else {
					// [mmol/l]
					valueLabels[0].setText("11,1");
					valueLabels[1].setText("22,2");
					valueLabels[2].setText("33,3");
					valueLabels[3].setText("44,4");
					valueLabels[4].setText("55,5");
				}
			}
		}

		// The chart view's onDraw reads data, xPositions, spanDays and maxValue, so these are
		// assigned after the offsets and ceiling exist.
		this.placeLabels(xPositions, columnSpan[0], rangeDays[0]);

		chartView.data = data;
		chartView.xPositions = xPositions2;
		chartView.spanDays = realColumnSpan[0];
		chartView.maxValue = maxValue[0];
	}

	/**
	 * Chart type depends on mode: 4 builds a DualGraphView, 1, 2 and 5 a GraphView, any other
	 * value a LineChartView. The nine header labels are only attached by placeLabels; the reading
	 * row, chart and five value labels are attached here, in that order.
	 */
	public GraphLayout(Context context, OnClickListener listener, int mode) {
		super(context);

		this.context = context;
		this.mode = mode;

		setBackgroundColor(0xFF333333);

		scaleView = new ReadingRowView(context, listener, mode);

		if (mode == 4)
			chartView = new DualGraphView(context);
		else if (mode != 1
				&& mode != 2)
			if (mode == 5)
				chartView = new GraphView(context);
			else
				chartView = new LineChartView(context);
		else
			chartView = new GraphView(context);

		headerLabel1 = new RotatedTextView(context, -60);
		headerLabel2 = new RotatedTextView(context, -60);
		headerLabel3 = new RotatedTextView(context, -60);
		headerLabel4 = new RotatedTextView(context, -60);
		headerLabel5 = new RotatedTextView(context, -60);
		headerLabel6 = new RotatedTextView(context, -60);
		headerLabel7 = new RotatedTextView(context, -60);
		headerLabel8 = new RotatedTextView(context, -60);
		headerLabel9 = new RotatedTextView(context, -60);

		// valueLabels[0] is the lowest axis label and [4] the highest, matching the sixths set in
		// refreshLabels and the positions set in onLayout.
		valueLabels = new TextView[5];
		valueLabels[0] = new TextView(context);
		valueLabels[1] = new TextView(context);
		valueLabels[2] = new TextView(context);
		valueLabels[3] = new TextView(context);
		valueLabels[4] = new TextView(context);

		headerLabel1.setTextSize(10);
		headerLabel1.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel2.setTextSize(10);
		headerLabel2.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel3.setTextSize(10);
		headerLabel3.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel4.setTextSize(10);
		headerLabel4.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel5.setTextSize(10);
		headerLabel5.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel6.setTextSize(10);
		headerLabel6.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel7.setTextSize(10);
		headerLabel7.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel8.setTextSize(10);
		headerLabel8.setGravity(Gravity.RIGHT | Gravity.TOP);

		headerLabel9.setTextSize(10);
		headerLabel9.setGravity(Gravity.RIGHT | Gravity.TOP);

		valueLabels[0].setTextSize(10);
		valueLabels[0].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueLabels[1].setTextSize(10);
		valueLabels[1].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueLabels[2].setTextSize(10);
		valueLabels[2].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueLabels[3].setTextSize(10);
		valueLabels[3].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueLabels[4].setTextSize(10);
		valueLabels[4].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		headerLabels = new Vector();

		headerLabels.add(headerLabel1);
		headerLabels.add(headerLabel2);
		headerLabels.add(headerLabel3);
		headerLabels.add(headerLabel4);
		headerLabels.add(headerLabel5);
		headerLabels.add(headerLabel6);
		headerLabels.add(headerLabel7);
		headerLabels.add(headerLabel8);
		headerLabels.add(headerLabel9);

		addView(scaleView);
		addView(chartView);
		addView(valueLabels[0]);
		addView(valueLabels[1]);
		addView(valueLabels[2]);
		addView(valueLabels[3]);
		addView(valueLabels[4]);
	}

	/**
	 * Unchanged layouts are skipped, so chart geometry and labels are recomputed only on a size or
	 * position change. The reading row always spans the top bar; with zero width or height the
	 * rest is skipped and chartLeft keeps its earlier value.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (!changed)
			return;

		final int topBarHeight = CardSizes.thumbWidth;

		scaleView.layout(0, 0, right - left, topBarHeight);

		if (right - left <= 0 || bottom - top <= 0)
			return;

		final int col = columnWidth;
		final int bottomPad = GraphView.BOTTOM_PAD;

		int imgW = DrawableCache.getStatGraph().getWidth();
		int imgH = DrawableCache.getStatGraph().getHeight();
		// Two fit ratios for the grid bitmap: the width less 20px, and the height left after the
		// top bar and the label strip under the chart (columnWidth minus BOTTOM_PAD). The smaller
		// keeps the aspect ratio: width 1000 and bitmap width 490 give 2.0; if the height allows
		// only 1.5, the chart is 735 wide and chartLeft is 132.
		float xScale = (float) (right - left - 20) / (float) imgW;
		scale = xScale;
		float yScale = (float) (bottom - top - topBarHeight - (col - bottomPad))
				/ (float) imgH;

		if (yScale < xScale) {
			chartWidth = (int) (imgW * yScale);
			imgH = (int) (imgH * yScale);
		} else {
			chartWidth = (int) (imgW * xScale);
			imgH = (int) (imgH * xScale);
		}

		// relSize is the applied vertical ratio and scale the applied horizontal one, both taken
		// after the int truncation above.
		float relSize = (float) imgH / DrawableCache.getStatGraph().getHeight();
		scale = (float) chartWidth
				/ DrawableCache.getStatGraph().getWidth();

		chartLeft = (right - left - chartWidth) / 2;

		// Centers chart plus label strip vertically in the space under the top bar.
		int chartTop = (int) ((bottom - top) - (col - bottomPad + imgH) - topBarHeight);
		chartTop = chartTop / 2 + topBarHeight;

		chartView.layout((right - left - chartWidth) / 2, chartTop,
				((right - left - chartWidth) / 2) + chartWidth, chartTop + imgH);

		// refresh label row
		int labelTop = (int) ((chartTop + imgH) - bottomPad * relSize)
				+ (int) (2 * BleUtils.getDisplayMetrics().density + 0.5f);

		// Header labels start 2dp below the top of the scaled bottom pad, all in the same box at
		// chartLeft; placeLabels later moves each one sideways, keeping this top and bottom.
		for (Iterator i = headerLabels.iterator(); i.hasNext();) {
			View label = (View) i.next();

			label.layout(chartLeft, labelTop, chartLeft + col, labelTop
					+ rowHeight);
		}

		float unit = (imgH - (bottomPad * relSize)) / 6.0f;

		float yValueLabel = unit + chartTop - labelHeight / 2;

		valueLabels[4].layout(chartLeft, (int) yValueLabel, chartLeft
				+ GraphView.BAR_WIDTH, (int) yValueLabel + labelHeight);

		yValueLabel += unit;
		valueLabels[3].layout(chartLeft, (int) yValueLabel, chartLeft
				+ GraphView.BAR_WIDTH, (int) yValueLabel + labelHeight);

		yValueLabel += unit;
		valueLabels[2].layout(chartLeft, (int) yValueLabel, chartLeft
				+ GraphView.BAR_WIDTH, (int) yValueLabel + labelHeight);

		yValueLabel += unit;
		valueLabels[1].layout(chartLeft, (int) yValueLabel, chartLeft
				+ GraphView.BAR_WIDTH, (int) yValueLabel + labelHeight);

		yValueLabel += unit;
		valueLabels[0].layout(chartLeft, (int) yValueLabel, chartLeft
				+ GraphView.BAR_WIDTH, (int) yValueLabel + labelHeight);

		// Labels and chart inputs depend on chartLeft, chartWidth and scale set above, so they are
		// rebuilt last.
		this.refreshLabels();
	}

	/**
	 * Takes the full size offered; value labels are fixed at BAR_WIDTH by labelHeight and header
	 * labels at columnWidth by rowHeight, the sizes onLayout reuses.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		final int topBarHeight = CardSizes.thumbWidth;

		scaleView.measure(width, topBarHeight);
		chartView.measure(width, height - topBarHeight);

		valueLabels[0].setWidth(GraphView.BAR_WIDTH);
		valueLabels[0].setHeight(labelHeight);
		valueLabels[0].measure(GraphView.BAR_WIDTH, labelHeight);
		valueLabels[1].setWidth(GraphView.BAR_WIDTH);
		valueLabels[1].setHeight(labelHeight);
		valueLabels[1].measure(GraphView.BAR_WIDTH, labelHeight);
		valueLabels[2].setWidth(GraphView.BAR_WIDTH);
		valueLabels[2].setHeight(labelHeight);
		valueLabels[2].measure(GraphView.BAR_WIDTH, labelHeight);
		valueLabels[3].setWidth(GraphView.BAR_WIDTH);
		valueLabels[3].setHeight(labelHeight);
		valueLabels[3].measure(GraphView.BAR_WIDTH, labelHeight);
		valueLabels[4].setWidth(GraphView.BAR_WIDTH);
		valueLabels[4].setHeight(labelHeight);
		valueLabels[4].measure(GraphView.BAR_WIDTH, labelHeight);

		for (Iterator i = headerLabels.iterator(); i.hasNext();) {
			RotatedTextView label = (RotatedTextView) i.next();

			label.setWidth(columnWidth);
			label.setHeight(rowHeight);
			label.measure(columnWidth, rowHeight);
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Reports every touch as handled, so it is not passed up to parent views.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

	/**
	 * Only the reading row gets the data here; the chart receives it on the next refreshLabels,
	 * run by a layout change or by onShow with the refresh flag set.
	 */
	public void setData(ReadingsSummary data) {
		this.data = data;

		scaleView.setReading(data);
	}
}
