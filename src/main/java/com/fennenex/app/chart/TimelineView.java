/*
 * Draws a horizontally scrollable chart of readings, with a strip of date or time labels below it
 * and five value labels on its left. updateScale turns the schedule's date span into a cell count
 * and a day step, places the labels, builds tick offsets, picks a value range from the largest
 * reading and hands all of it to the ChartView. onLayout sets contentWidth and labelStartX, and
 * updateScale places cells only after such a pass has run. zoomScale, kept between 1 and 5,
 * stretches the ruler and the label strip, and scrolling the ruler moves the label strip through
 * onProgressChanged.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.BlankView;
import com.fennenex.app.gui.lib.ProgressListener;
import com.fennenex.app.gui.lib.RotatedTextView;
import com.fennenex.app.gui.lib.SingleTouchHorizontalScrollView;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.readings.ReadingsSummary;

import java.util.Calendar;
import java.util.Vector;

/**
 * Acts as the listener for the scroll views it creates and as the touch listener of the label
 * strip's scroller.
 */
public class TimelineView extends AbstractActionLayout implements ProgressListener, View.OnTouchListener {

	/**
	 * Heights at or above this limit, or a forced wide mode, are required before onLayout shows
	 * the chart at all.
	 */
	private static final int landscapeHeightLimit = (int) (ItemSizes.fieldWidth * 200.0f);

	private static final int cellWidth = (int) (BleUtils.getDisplayMetrics().density * 60.0f);
	private static final int cellHeight = (int) (BleUtils.getDisplayMetrics().density * 60.0f);
	private static final int rowHeight = (int) (BleUtils.getDisplayMetrics().density * 18.0f);

	/**
	 * Equals cellHeight / tan(60°), the horizontal run of a 60-degree slant across one cell
	 * height; with cellHeight 120 px this gives 69 px, used as the width of the value-label column
	 * and the left offset of the chart.
	 */
	private static final int labelWidth = (int) (Math.cos(Math.toRadians(60)) * cellHeight / Math.sin(Math.toRadians(60)));

	private static final int rightMargin = (int) (BleUtils.getDisplayMetrics().density * 10.0f);
	private static final int topMargin = (int) (BleUtils.getDisplayMetrics().density * 0.0f);
	private static final int bottomHeight = cellHeight;

	private static final int labelPadding = (int) (BleUtils.getDisplayMetrics().density * 5.0f);
	private static final Paint gridPaint = new Paint();

	/**
	 * Stays -1 until onLayout takes the landscape branch; updateScale checks it to decide whether
	 * cells can be positioned yet.
	 */
	private int labelStartX = -1;
	private int contentWidth = -1;
	/**
	 * Width in pixels that zoomBy treats as the current zoomed width; -1 means onLayout has not
	 * seeded it with contentWidth yet.
	 */
	private float baseScrollX = -1.0f;

	/**
	 * Multiplier on contentWidth for the ruler and label strip widths, 1 at fit and at most 5.
	 */
	private float zoomScale;
	private ReadingsSummary schedule;
	private ChartView rulerView;
	private SingleTouchHorizontalScrollView rulerScroller;
	private SingleTouchHorizontalScrollView timeScroller;
	private BlankView labelContainer;
	private RotatedTextView cell0;
	private RotatedTextView cell1;
	private RotatedTextView cell2;
	private RotatedTextView cell3;
	private RotatedTextView cell4;
	private RotatedTextView cell5;
	private RotatedTextView cell6;
	private RotatedTextView cell7;
	private RotatedTextView cell8;
	private TextView label0;
	private TextView label1;
	private TextView label2;
	private TextView label3;
	private TextView label4;
	/**
	 * Pool of the nine rotated cells; the step table in updateScale never yields more than nine
	 * positions, so every position has a cell.
	 */
	private Vector cellViews;

	private Context context;

	/** Number of scroll callbacks to ignore after a programmatic scroll */
	private int pendingScrollEvents = 0;
	private boolean atDefaultZoom = true;
	private boolean forceWide = false;
	/**
	 * 0 after setSchedule lets onLayout position timeScroller; zoomBy and rescale set 2, after
	 * which timeScroller keeps its last bounds.
	 */
	private int zoomMode = 0;

	public TimelineView(Context context) {
		super(context);

		this.context = context;
		zoomScale = 1.0f;

		this.setBackgroundColor(0xFF141414);

		rulerView = new ChartView(context, this);
		rulerScroller = new PagingScrollView(context, this);
		timeScroller = new SingleTouchHorizontalScrollView(context, this);
		timeScroller.setHorizontalScrollBarEnabled(false);
		timeScroller.setOnTouchListener(this);
		labelContainer = new BlankView(context);

		cell0 = new RotatedTextView(context, -60);
		cell1 = new RotatedTextView(context, -60);
		cell2 = new RotatedTextView(context, -60);
		cell3 = new RotatedTextView(context, -60);
		cell4 = new RotatedTextView(context, -60);
		cell5 = new RotatedTextView(context, -60);
		cell6 = new RotatedTextView(context, -60);
		cell7 = new RotatedTextView(context, -60);
		cell8 = new RotatedTextView(context, -60);
		label0 = new TextView(context);
		label1 = new TextView(context);
		label2 = new TextView(context);
		label3 = new TextView(context);
		label4 = new TextView(context);

		cell0.setTextSize(10f);
		cell0.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell1.setTextSize(10f);
		cell1.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell2.setTextSize(10f);
		cell2.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell3.setTextSize(10f);
		cell3.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell4.setTextSize(10f);
		cell4.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell5.setTextSize(10f);
		cell5.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell6.setTextSize(10f);
		cell6.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell7.setTextSize(10f);
		cell7.setGravity(Gravity.RIGHT | Gravity.TOP);
		cell8.setTextSize(10f);
		cell8.setGravity(Gravity.RIGHT | Gravity.TOP);

		label0.setTextSize(10f);
		label0.setGravity(Gravity.RIGHT);
		label0.setPadding(0, 0, labelPadding, 0);
		label1.setTextSize(10f);
		label1.setGravity(Gravity.RIGHT);
		label1.setPadding(0, 0, labelPadding, 0);
		label2.setTextSize(10f);
		label2.setGravity(Gravity.RIGHT);
		label2.setPadding(0, 0, labelPadding, 0);
		label3.setTextSize(10f);
		label3.setGravity(Gravity.RIGHT);
		label3.setPadding(0, 0, labelPadding, 0);
		label4.setTextSize(10f);
		label4.setGravity(Gravity.RIGHT);
		label4.setPadding(0, 0, labelPadding, 0);

		cellViews = new Vector();
		cellViews.add(cell0);
		cellViews.add(cell1);
		cellViews.add(cell2);
		cellViews.add(cell3);
		cellViews.add(cell4);
		cellViews.add(cell5);
		cellViews.add(cell6);
		cellViews.add(cell7);
		cellViews.add(cell8);

		rulerScroller.addView(rulerView);
		addView(rulerScroller);
		timeScroller.addView(labelContainer);
		addView(timeScroller);
		label0.setText("50");
		label1.setText("100");
		label2.setText("150");
		label3.setText("200");
		label4.setText("250");
		addView(label0);
		addView(label1);
		addView(label2);
		addView(label3);
		addView(label4);

		gridPaint.setColor(0xFF808080);
	}

	/**
	 * Does nothing without a schedule or values. Results depend on an earlier landscape layout:
	 * before one, no cells are placed, ticks stay empty and rangeDays stays 0, though the value
	 * labels are still updated.
	 */
	public void updateScale() {
		if (this.schedule == null) {
			return;
		}
		float max = -1;

		int days;
		int step;
		int daysTmp[] = { 0 };
		int numOfCellsTmp[] = { 0 };
		boolean scalePlus[] = { false };
		int rangeDays[] = { 0 };
		float valueRange[] = { 0f };

		Vector positions = new Vector();
		Vector ticks;

		Vector filterResults = this.schedule.getValues();

		if (filterResults == null) {
			return;
		}

		scalePlus[0] = false;
		Calendar start = this.schedule.getStartDate();
		Calendar end = this.schedule.getEndDate();

		// Only the absolute size of this second count is used, so the order of the two dates does
		// not matter.
		int diff = androidx.core.app.AppHelpers.secondsBetween(end, start);

		// Rounds the span to whole days and counts both ends, so a span of 172800 seconds gives 2
		// + 1 = 3 days.
		days = Math.round(Math.abs(diff) / 86400.0f) + 1;
		daysTmp[0] = days;

		// A single day gets nine time-of-day cells three hours apart; spans of 2 to 5 days get one
		// centred cell per day; spans of 6 to 8 days get days + 1 cells one day apart.
		if (days == 1) {
			step = 3;
			numOfCellsTmp[0] = 9;
		} else {
			if (days < 6) {
				step = 1;
				numOfCellsTmp[0] = days;
			} else {
				if (days < 9) {
					step = 1;
					numOfCellsTmp[0] = days + 1;
				} else {
					if (days == 9) {
						step = 2;
						numOfCellsTmp[0] = 6;
						scalePlus[0] = true;
					} else {
						if (days == 10) {
							step = 2;
							numOfCellsTmp[0] = 6;
						} else {
							if (days == 11) {
								step = 2;
								numOfCellsTmp[0] = 7;
								scalePlus[0] = true;
							} else {
								if (days == 13) {
									step = 2;
									numOfCellsTmp[0] = 8;
									scalePlus[0] = true;
								} else {
									if (days == 14) {
										step = 2;
										numOfCellsTmp[0] = 8;
									} else {
										if (days == 19) {
											step = 3;
											numOfCellsTmp[0] = 8;
											scalePlus[0] = true;
										} else {
											if (days == 31) {
												step = 4;
												numOfCellsTmp[0] = 9;
												scalePlus[0] = true;
											} else {
												if (days == 37) {
													step = 8;
													numOfCellsTmp[0] = 6;
													scalePlus[0] = true;
												} else {
													if (days == 43) {
														step = 9;
														numOfCellsTmp[0] = 6;
														scalePlus[0] = true;
													} else {
														// Spans that divide evenly by 8, 7, 6, 5 or 4 get
														// that many intervals (one more cell than
														// intervals); for example 16 days gives step 2 and 9
														// cells.
														if (days % 8 == 0) {
															step = days / 8;
															numOfCellsTmp[0] = 9;
														} else {
															if (days % 7 == 0) {
																step = days / 7;
																numOfCellsTmp[0] = 8;
															} else {
																if (days % 6 == 0) {
																	step = days / 6;
																	numOfCellsTmp[0] = 7;
																} else {
																	if (days % 5 == 0) {
																		step = days / 5;
																		numOfCellsTmp[0] = 6;
																	} else {
																		if (days % 4 == 0) {
																			step = days / 4;
																			numOfCellsTmp[0] = 5;
																		} else {
																			// Fallback for any other span: seven cells whose
																			// step grows until six steps cover the span, so 23
																			// days starts at step 3 (18 < 23), becomes step 4
																			// (24 ≥ 23), and the scale covers 24 days.
																			step = days / 7;
																			numOfCellsTmp[0] = 7;
																			scalePlus[0] = true;
																			while (step * 6 < days) {
																				step++;
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		ticks = new Vector();

		int numOfCells_scale_tmp;
		int days_scale_tmp;
		int daysInscale_tmp;
		boolean scalePlus_tmp;
		numOfCells_scale_tmp = numOfCellsTmp[0];
		daysInscale_tmp = step;
		days_scale_tmp = daysTmp[0];
		scalePlus_tmp = scalePlus[0];

		if (this.labelStartX >= 0) {
			float width = this.contentWidth * this.zoomScale;
			// A single day and spans over 5 days put cells on interval boundaries; spans of 2 to 5
			// days put each cell in the middle of its day.
			if (days_scale_tmp == 1 || days_scale_tmp > 5) {
				float x = -cellWidth;
				float y = 0;
				// With width 600 and 9 cells the spacing is 75. Positions start one cell width to
				// the left so that the right-aligned text of each cell ends near its boundary,
				// while ticks start at 0.
				float spacing = width / (numOfCells_scale_tmp - 1);

				for (int i = 0; i < numOfCells_scale_tmp; i++) {
					positions.add(x);
					ticks.add(y);
					x += spacing;
					y += spacing;
				}

				if (days_scale_tmp == 1) {
					rangeDays[0] = 1;
				} else {
					// The axis can run past the real span, for example 6 intervals of 4 days give
					// 24 days for a 23-day span.
					rangeDays[0] = (numOfCells_scale_tmp - 1) * daysInscale_tmp;
				}
			} else {
				rangeDays[0] = days_scale_tmp;

				// With width 600 and 3 days the positions are 100, 300 and 500, and the ticks are
				// 0, 200 and 400 plus the closing 600 added after the loop.
				float spacing = width / numOfCells_scale_tmp;

				float x = spacing / 2.0f;
				float y = 0;

				for (int i = 0; i < numOfCells_scale_tmp; i++) {
					positions.add(x);
					ticks.add(y);
					x += spacing;
					y += spacing;
				}
				ticks.add(y);

			}
		} // if(this.labelStartX>=0)

		// max starts at -1, so an empty value list falls into the smallest range of 300.
		Vector vals = schedule.getValues();
		for (int i = 0; i < vals.size(); i++) {
			if ((Float) vals.elementAt(i) > max) {
				max = (Float) vals.elementAt(i);
			}
		}

		// Picks the smallest fixed range that holds the largest reading; the five labels mark one
		// sixth to five sixths of that range, matching the rows placed in onLayout.
		if (max <= 300) {
			valueRange[0] = 300;
			// A non-zero unit setting from ProfileSettings selects the comma-decimal label set
			// instead of the whole-number one.
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("2,77");
				label1.setText("5,55");
				label2.setText("8,32");
				label3.setText("11,1");
				label4.setText("13,87");
			} else {
				label0.setText("50");
				label1.setText("100");
				label2.setText("150");
				label3.setText("200");
				label4.setText("250");
			}
		} else if (max <= 360) {
			valueRange[0] = 360;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("3,33");
				label1.setText("6,66");
				label2.setText("9,99");
				label3.setText("13,32");
				label4.setText("16,65");
			} else {
				label0.setText("60");
				label1.setText("120");
				label2.setText("180");
				label3.setText("240");
				label4.setText("300");
			}
		} else if (max <= 420) {
			valueRange[0] = 420;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("3,88");
				label1.setText("7,77");
				label2.setText("11,65");
				label3.setText("15,54");
				label4.setText("19,42");
			} else {
				label0.setText("70");
				label1.setText("140");
				label2.setText("210");
				label3.setText("280");
				label4.setText("350");
			}
		} else if (max <= 510) {
			valueRange[0] = 510;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("4,72");
				label1.setText("9,43");
				label2.setText("14,15");
				label3.setText("18,87");
				label4.setText("23,59");
			} else {
				label0.setText("85");
				label1.setText("170");
				label2.setText("255");
				label3.setText("340");
				label4.setText("425");
			}
		} else if (max <= 600) {
			valueRange[0] = 600;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("5,55");
				label1.setText("11,1");
				label2.setText("16,65");
				label3.setText("22,2");
				label4.setText("27,75");
			} else {
				label0.setText("100");
				label1.setText("200");
				label2.setText("300");
				label3.setText("400");
				label4.setText("500");
			}
		} else if (max <= 720) {
			valueRange[0] = 720;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("6,66");
				label1.setText("13,32");
				label2.setText("19,98");
				label3.setText("26,64");
				label4.setText("33,3");
			} else {
				label0.setText("120");
				label1.setText("240");
				label2.setText("360");
				label3.setText("480");
				label4.setText("600");
			}
		} else if (max <= 900) {
			valueRange[0] = 900;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("8,32");
				label1.setText("16,65");
				label2.setText("24,97");
				label3.setText("33,3");
				label4.setText("41,62");
			} else {
				label0.setText("150");
				label1.setText("300");
				label2.setText("450");
				label3.setText("600");
				label4.setText("750");
			}
		} else {
			valueRange[0] = 1200;
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() != 0) {
				label0.setText("11,1");
				label1.setText("22,2");
				label2.setText("33,3");
				label3.setText("44,4");
				label4.setText("55,5");
			} else {
				label0.setText("200");
				label1.setText("400");
				label2.setText("600");
				label3.setText("800");
				label4.setText("1000");
			}
		}

		int dayCount = days_scale_tmp;

		int timeToAdd;
		int seconds = 0;
		Calendar date = null;
		if (this.labelStartX >= 0) {

			// Each cell is detached before being added again below, so no cell is added to
			// labelContainer twice, and any cells beyond the new position count stay off the
			// strip.
			for (int i = 0; i < cellViews.size(); i++) {
				labelContainer.removeView((View) cellViews.elementAt(i));
			}

			// This local shadows the field and is always labelWidth, which offsets the cells by
			// the value-label column.
			int labelStartX = labelWidth;

			// For a single day, seconds is an hhmm-style counter advanced by 300, i.e. 3:00 per
			// cell; otherwise each cell moves the calendar forward by step days.
			if (dayCount == 1) {
				timeToAdd = 300;
			} else {
				timeToAdd = step * 86400;
				date = Calendar.getInstance();
				date.setTimeInMillis(this.schedule.getStartDate().getTimeInMillis());
			}

			for (int i = 0; i < positions.size(); i++) {
				RotatedTextView cell = (RotatedTextView) (cellViews.elementAt(i));

				float posX = ((Float) positions.elementAt(i)).floatValue();
				int layoutX = (int) (posX + 0.5f) + labelStartX;
				// Centred day cells are shifted back by half a cell so that their middle sits on
				// the computed position, and they are drawn unrotated.
				if (dayCount != 1 && dayCount <= 5) {
					layoutX -= cellWidth / 2;
					cell.setRotationEnabled(false);
				} else {
					cell.setRotationEnabled(true);
				}
				cell.layout(layoutX, 0, layoutX + cellWidth, cellHeight);

				String str = null;

				if (dayCount == 1) {
					// Splits the hhmm counter, so 2400 gives hour 24 and minutes 0, shown as
					// "24:00" on the ninth cell.
					int hour = seconds / 100;
					int minutes = seconds % 100;
					if (minutes == 0) {
						str = hour + ":00";
					} else if (minutes < 10) {
						str = hour + ":0" + minutes;
					} else {
						str = hour + ":" + minutes;
					}
					seconds += timeToAdd;
				} else {
					// The date is copied from the schedule start above, so advancing it does not
					// change the schedule's own start date.
					str = androidx.core.app.AppHelpers.dateText(date, this.context);
					date.add(Calendar.SECOND, timeToAdd);
				}

				// 1 < days < 6: the labels are centered horizontally
				cell.setGravity(dayCount > 1 && dayCount < 6 ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : Gravity.RIGHT | Gravity.TOP);
				labelContainer.addView(cell);
				cell.setText(str);

			}
		}

		//FILL THE RULER
		this.rulerView.setData(this.schedule);
		// Data, ticks, day range and value range all go to the ruler together; the ticks are the
		// same offsets used for the cells, without the cell shift.
		this.rulerView.setTicks(ticks);
		this.rulerView.setRangeDays(rangeDays[0]);
		this.rulerView.setValueRange(valueRange[0]);
	}

	/**
	 * The first progress callbacks after zoomBy are dropped through pendingScrollEvents; after
	 * that, only the ruler's scrolling is passed on, to the label strip, and never the other way.
	 */
	@Override
	public void onProgressChanged(SingleTouchHorizontalScrollView scrollView, int scrollX) {
		if (this.pendingScrollEvents > 0) {
			this.pendingScrollEvents -= 1;
			return;
		}

		if (scrollView == this.rulerScroller) {
			this.timeScroller.scrollToSilently(scrollX, true);
		}
	}

	@Override
	public void onHide() {
	}

	/**
	 * Draws a one-pixel grey separator along the top edge using the shared static paint.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawLine(0, 0, getWidth(), 1, gridPaint);
	}

	/**
	 * Each child gets the full size of the parent, value labels get labelWidth by rowHeight, and
	 * cells get a square cell size before the parent reports the size it was offered.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		rulerView.measure(width, height);
		rulerScroller.measure(width, height);
		timeScroller.measure(width, height);

		label0.setWidth(labelWidth);
		label0.setHeight(rowHeight);
		label0.measure(labelWidth, rowHeight);

		label1.setWidth(labelWidth);
		label1.setHeight(rowHeight);
		label1.measure(labelWidth, rowHeight);

		label2.setWidth(labelWidth);
		label2.setHeight(rowHeight);
		label2.measure(labelWidth, rowHeight);

		label3.setWidth(labelWidth);
		label3.setHeight(rowHeight);
		label3.measure(labelWidth, rowHeight);

		label4.setWidth(labelWidth);
		label4.setHeight(rowHeight);
		label4.measure(labelWidth, rowHeight);

		for (int i = 0; i < cellViews.size(); i++) {
			RotatedTextView cell = (RotatedTextView) cellViews.elementAt(i);
			cell.setWidth(cellWidth);
			cell.setHeight(cellHeight);
			cell.measure(cellWidth, cellHeight);
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Lays out the chart only when the view is tall enough or forced wide and the device is not in
	 * portrait orientation; otherwise the chart views collapse to zero size and the labels are
	 * moved off-screen.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Layout runs on every pass with non-empty bounds. After a zoom, the new label width is applied
		// when addView/removeView forces a fresh pass.
		if (right - left <= 0 || bottom - top <= 0) {
			return;
		}

		final int width = right - left;
		final int height = bottom - top;

		if (height >= landscapeHeightLimit || forceWide) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

				int tmpLabelStartX = labelWidth;
				this.contentWidth = width - tmpLabelStartX - rightMargin;
				// Seeded only on the first wide pass, so later layouts do not overwrite a zoomed
				// width.
				if (this.baseScrollX == -1.0f) {
					this.baseScrollX = this.contentWidth;
				}

				int contentHeight = height - topMargin - bottomHeight;

				this.labelStartX = tmpLabelStartX;

				// The ruler scroller fills the area right of the label column and above the bottom
				// strip, whose height is one cell.
				this.rulerScroller.layout(tmpLabelStartX, topMargin, width - rightMargin, height - bottomHeight);
				if (zoomMode < 1) {
					this.timeScroller.layout(0, height - bottomHeight, width - rightMargin, height);
				}

				// Both the scrollable contents grow with zoomScale; the label strip is wider by
				// labelWidth because the cells are offset by that amount.
				int lbWidth = (int) (this.contentWidth * this.zoomScale + 0.5f);
				this.labelContainer.layout(0, 0, lbWidth + tmpLabelStartX, bottomHeight);
				this.rulerView.layout(0, 0, lbWidth, contentHeight);

				// Row spacing is one sixth of the chart height using integer division; with a
				// contentHeight of 600 and a rowHeight of 36, label4 sits at y 82, label3 at 182,
				// and so on down to label0 at 482.
				float startX = contentHeight / 6;

				float y = startX + topMargin - rowHeight / 2;
				this.label4.layout(0, (int) y, tmpLabelStartX, (int) y + rowHeight);

				y += startX;
				this.label3.layout(0, (int) y, tmpLabelStartX, (int) y + rowHeight);

				y += startX;
				this.label2.layout(0, (int) y, tmpLabelStartX, (int) y + rowHeight);

				y += startX;
				this.label1.layout(0, (int) y, tmpLabelStartX, (int) y + rowHeight);

				y += startX;
				this.label0.layout(0, (int) y, tmpLabelStartX, (int) y + rowHeight);

			} else {
				rulerScroller.layout(0, 0, 0, 0);
				labelContainer.layout(0, 0, 0, 0);
				rulerView.layout(0, 0, 0, 0);

				// Cells and labels are given bounds that start at -1000, off the visible area,
				// rather than being removed from their parents.
				int x = -1000;
				int cnt;
				for (cnt = 0; cnt < cellViews.size(); cnt++) {
					RotatedTextView cell = (RotatedTextView) cellViews.elementAt(cnt);
					cell.layout(x, 0, cellWidth, cellHeight);
				}
				label0.layout(x, 0, 0, 0);
				label1.layout(x, 0, 0, 0);
				label2.layout(x, 0, 0, 0);
				label3.layout(x, 0, 0, 0);
				label4.layout(x, 0, 0, 0);
			}

		} else {
			rulerScroller.layout(0, 0, 0, 0);
			labelContainer.layout(0, 0, 0, 0);
			rulerView.layout(0, 0, 0, 0);

			int x = -1000;
			int cnt;
			for (cnt = 0; cnt < cellViews.size(); cnt++) {
				RotatedTextView cell = (RotatedTextView) cellViews.elementAt(cnt);
				cell.layout(x, 0, cellWidth, cellHeight);
			}
			label0.layout(x, 0, 0, 0);
			label1.layout(x, 0, 0, 0);
			label2.layout(x, 0, 0, 0);
			label3.layout(x, 0, 0, 0);
			label4.layout(x, 0, 0, 0);
		}
	}

	/**
	 * Consumes every touch on the label strip so it cannot be dragged on its own; it moves only
	 * with the ruler.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true; // prevent horizontal scrolling
	}

	public boolean isAtDefaultZoom() {
		return this.atDefaultZoom;
	}

	/**
	 * Sets zoomScale from the pinch distance and the scroll offset, moves both scrollers back by
	 * the rounded offset, then rebuilds the scale. Depends on contentWidth from a wide layout pass
	 * and on baseScrollX having been set by that pass or by a zoom method.
	 */
	public void zoomBy(float scrollX, float distance) {
		this.zoomMode = 2;

		// With baseScrollX 500, distance 100 and scrollX 20 this gives 500 + 200 - 40 = 660, so
		// with contentWidth 500 the scale becomes 1.32.
		float newWidth = 2.0f * distance + this.baseScrollX - 2.0f * scrollX;
		this.atDefaultZoom = false;

		// Limits the width to between 1 and 5 times contentWidth; reaching the lower limit marks
		// the view as back at default zoom.
		if (newWidth > this.contentWidth * 5) {
			newWidth = this.contentWidth * 5;
		} else if (newWidth < this.contentWidth) {
			this.atDefaultZoom = true;
			newWidth = this.contentWidth;
		}

		this.zoomScale = newWidth / this.contentWidth;

		removeView(label0);

		int scrollDelta = (int) (scrollX + 0.5f);

		this.rulerScroller.scrollToSilently(this.rulerScroller.getScrollX() - scrollDelta, true);

		this.timeScroller.scrollToSilently(this.timeScroller.getScrollX() - scrollDelta, true);
		// onProgressChanged drops the next two progress callbacks it receives.
		this.pendingScrollEvents = 2;

		addView(label0);
		updateScale();
	}

	/**
	 * Jumps to the maximum zoom of 5 and sets baseScrollX to match, so a later zoomBy continues
	 * from that width.
	 */
	public void zoomToDetail() {
		removeView(rulerScroller);
		this.atDefaultZoom = false;
		this.zoomScale = 5.0f;
		this.baseScrollX = this.contentWidth * 5;
		updateScale();
		addView(rulerScroller);
	}

	/**
	 * Resets the zoom to 1 and sets baseScrollX to contentWidth; the ruler scroller is detached
	 * during updateScale and added back afterwards.
	 */
	public void zoomToFit() {
		removeView(rulerScroller); // remove ruler (scrolling)
		this.atDefaultZoom = true;
		this.zoomScale = 1.0f;
		this.baseScrollX = this.contentWidth;
		updateScale();
		addView(rulerScroller); // then add it again
	}

	public void setForceWide(boolean forceWide) {
		this.forceWide = forceWide;
	}

	/**
	 * zoomToFit runs before the new schedule is stored, so its updateScale still sees the previous
	 * schedule, or returns at once if none was set; the new data is drawn by the next call that
	 * runs updateScale.
	 */
	public void setSchedule(ReadingsSummary schedule) {
		this.zoomMode = 0;
		this.zoomToFit();

		this.schedule = schedule;
	}

	/**
	 * Sets baseScrollX to the current zoomed width, so a later zoomBy starts from that width, then
	 * rebuilds the scale.
	 */
	public void rescale() {
		this.zoomMode = 2;
		this.baseScrollX = this.contentWidth * this.zoomScale;
		updateScale();
	}
	
}
