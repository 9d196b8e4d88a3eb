/*
 * Shows one statistics tile for a summary of readings: a title with its unit, three rows of label
 * and value pairs in two columns, a bottom row with two dates, and a square action button at the
 * top right, all drawn over a gradient and a shared background image. The constructor builds and
 * styles the text views, fills the labels through updateLabels and marks itself updated in
 * AppSettings. setReading stores the summary and applies the font color, and refreshValues writes
 * the formatted numbers. onShow repeats the label and value steps only when AppSettings flags
 * them. The mode chosen at construction selects the title, the labels, which views exist and how
 * each value is formatted.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.IconButton;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.readings.ReadingsSummary;
import com.fennenex.lib.text.Localizer;

public class ReadingRowView extends AbstractActionLayout {
	
	// constants and dimensions
	protected static final int rightInset = (int)(BleUtils.getDisplayMetrics().density * 10);
	protected static final int smallPadding = (int)(BleUtils.getDisplayMetrics().density * 5);
	protected static final int minRowHeight = (int)(BleUtils.getDisplayMetrics().density * 30);
	protected static final int maxRowsHeight = (int)(BleUtils.getDisplayMetrics().density * 85);
	protected static final int buttonInset = (int)(BleUtils.getDisplayMetrics().density * 5);
	protected static final int buttonGap = (int)(BleUtils.getDisplayMetrics().density * 5);
	/**
	 * Both column widths are static, so every instance shares whatever the most recent onMeasure
	 * or onLayout of any instance computed. The value -1 means no width has been computed yet.
	 */
	protected static int valueWidth = -1;
	protected static int narrowValueWidth = -1;
	
	// shared objects used to draw the background
	private static final Paint gradientPaint = new Paint();
	private static final Rect gradientRect = new Rect(0, 0, 0, 0);
	/**
	 * The source rectangle spans the whole cached background image and is read once at class load,
	 * so DrawableCache must already be able to supply the bitmap at that point.
	 */
	private static final Rect bitmapSourceRect = new Rect(0, 0, DrawableCache.getPieStatisticInfoTable().getWidth(), DrawableCache.getPieStatisticInfoTable().getHeight());
	/**
	 * Left and top stay fixed at the insets. Right and bottom are rewritten from the current view
	 * size in each onDraw.
	 */
	private static final Rect bitmapTargetRect = new Rect(rightInset, smallPadding, 0, 0);

	// members
	private Context context;
	// chart type (1 to 5), selects labels and value formats
	private int mode;
	protected OnClickListener clickListener;
	protected ReadingsSummary reading;
	/**
	 * Height of each of the three middle rows. It is set once in the constructor and used for both
	 * measuring and placing those rows.
	 */
	protected int lineHeight;
	
	// GUI elements
	protected TextView titleView;
	protected TextView subtitleView;
	protected TextView firstLabelView;
	protected TextView secondLabelView;
	protected TextView thirdLabelView;
	protected TextView extraLabelView;
	protected TextView extraSecondLabelView;
	protected TextView firstValueView;
	protected TextView secondValueView;
	protected TextView thirdValueView;
	protected TextView fourthValueView;
	protected TextView extraValueView;
	protected TextView extraSecondValueView;
	protected TextView bottomLabelView;
	protected TextView bottomValueView;
	protected TextView bottomSecondLabelView;
	protected TextView bottomSecondValueView;	
	protected IconButton actionButton;
	
	// variables needed for custom drawing
	private LinearGradient gradient;
	/**
	 * Height the current gradient was built for. The initial -1 never equals a real height, so the
	 * gradient is always built on the first draw.
	 */
	private int gradientHeight = -1;
	
	// used to recognize if click or fling is performed
	protected float touchDownX;
	
	public ReadingRowView(Context context, OnClickListener listener, int mode) {
		super(context);

		// cache values
		this.context = context;
		// The mode is kept for the whole life of the view. Labels, title, layout and value
		// formatting branch on it, and it also decides which extra views are created and attached.
		this.mode = mode;
		this.clickListener = listener;
		
		// set background
		this.setBackgroundColor(Color.BLACK);
		
		// create GUI
		this.titleView = new TextView(context);
		this.titleView.setTextSize(18);
		this.titleView.setTextColor(Color.WHITE);
		this.titleView.setPadding(5, 0, 5, 0);
		this.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.titleView.setSingleLine(true);
		this.titleView.setLines(1);
		this.subtitleView = new TextView(context);		
		this.firstLabelView = new TextView(context);
		this.secondLabelView = new TextView(context);
		this.thirdLabelView = new TextView(context);
		// Only modes 1 and 2 create the two extra labels. In every other mode these fields stay
		// null, which is why updateLabels, onMeasure and onLayout test them before use.
		if (mode == 1 || mode == 2) {
			this.extraLabelView = new TextView(context);
			this.extraSecondLabelView = new TextView(context);
		}
		this.subtitleView.setTextSize(12);
		this.subtitleView.setTextColor(Color.WHITE);
		this.subtitleView.setPadding(5, 0, 0, 0);
		this.subtitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.firstLabelView.setTextSize(12);
		this.firstLabelView.setTextColor(Color.WHITE);
		this.firstLabelView.setPadding(5, 0, 0, 0);
		this.firstLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.secondLabelView.setTextSize(12);
		this.secondLabelView.setTextColor(Color.WHITE);
		this.secondLabelView.setPadding(5, 0, 0, 0);
		this.secondLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);	
		this.thirdLabelView.setTextSize(12);
		this.thirdLabelView.setTextColor(Color.WHITE);
		this.thirdLabelView.setPadding(5, 0, 0, 0);
		this.thirdLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);	
		if (mode == 1 || mode == 2) {
			this.extraLabelView.setTextSize(12);
			this.extraLabelView.setTextColor(Color.WHITE);
			this.extraLabelView.setPadding(5, 0, 0, 0);
			this.extraLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);	
			this.extraSecondLabelView.setTextSize(12);
			this.extraSecondLabelView.setTextColor(Color.WHITE);
			this.extraSecondLabelView.setPadding(5, 0, 0, 0);
			this.extraSecondLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);	
		}
		this.firstValueView = new TextView(context);
		this.secondValueView = new TextView(context);
		this.thirdValueView = new TextView(context);
		this.fourthValueView = new TextView(context);
		// Unlike the extra labels, the two extra value views are created in every mode.
		// refreshValues and setReading therefore write to them without null checks, although only
		// modes 1 and 2 attach them as children.
		this.extraValueView = new TextView(context);
		this.extraSecondValueView = new TextView(context);
		this.firstValueView.setTextSize(12);		
		this.firstValueView.setPadding(0, 0, 5, 0);
		this.firstValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.secondValueView.setTextSize(12);
		this.secondValueView.setPadding(0, 0, 5, 0);
		this.secondValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.thirdValueView.setTextSize(12);		
		this.thirdValueView.setPadding(0, 0, 5, 0);
		this.thirdValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.fourthValueView.setTextSize(12);		
		this.fourthValueView.setPadding(0, 0, 5, 0);
		this.fourthValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.extraValueView.setTextSize(12);		
		this.extraValueView.setPadding(0, 0, 5, 0);
		this.extraValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.extraSecondValueView.setTextSize(12);		
		this.extraSecondValueView.setPadding(0, 0, 5, 0);
		this.extraSecondValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);		
		this.bottomLabelView = new TextView(context);
		this.bottomValueView = new TextView(context);
		this.bottomSecondLabelView = new TextView(context);
		this.bottomSecondValueView = new TextView(context);
		this.bottomLabelView.setTextSize(12);
		this.bottomLabelView.setTextColor(Color.WHITE);
		this.bottomLabelView.setPadding(5, 0, 0, 0);
		this.bottomLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.bottomValueView.setTextSize(12);
		this.bottomValueView.setPadding(0, 0, 5, 0);
		this.bottomValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		this.bottomSecondLabelView.setTextSize(12);
		this.bottomSecondLabelView.setTextColor(Color.WHITE);
		this.bottomSecondLabelView.setPadding(5, 0, 0, 0);
		this.bottomSecondLabelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);		
		this.bottomSecondValueView.setTextSize(12);		
		this.bottomSecondValueView.setPadding(0, 0, 5, 0);
		this.bottomSecondValueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);		
		// Integer division truncates: at density 2 this is (170 - 60) / 3 = 36 px. The three rows
		// together then end 2 px short of the maxRowsHeight band.
		this.lineHeight = (maxRowsHeight - minRowHeight) / 3;
		// Labels are filled before markViewUpdated, so the first onShow finds the view current and
		// skips a second label pass.
		this.updateLabels();
		AppSettings.getInstance().markViewUpdated(this);		
		this.actionButton = new IconButton(context);
		// The action button reports to the same listener that receives taps on the row itself.
		this.actionButton.setOnClickListener(listener);
		
        // add GUI elements to this layout
		this.addView(this.titleView);		
		this.addView(this.subtitleView);
		this.addView(this.firstValueView);
		this.addView(this.firstLabelView);
		this.addView(this.secondValueView);
		this.addView(this.secondLabelView);
		this.addView(this.thirdValueView);
		this.addView(this.thirdLabelView);
		this.addView(this.fourthValueView);
		// The extra label and value pairs become children only in modes 1 and 2. In other modes
		// the value views exist but are never attached, so they are never drawn.
		if (mode == 1 || mode == 2) {
			this.addView(this.extraLabelView);
			this.addView(this.extraValueView);
			this.addView(this.extraSecondLabelView);
			this.addView(this.extraSecondValueView);
		}
		this.addView(this.bottomLabelView);
		this.addView(this.bottomValueView);
		this.addView(this.bottomSecondLabelView);
		this.addView(this.bottomSecondValueView);
		this.addView(this.actionButton);
	}
	
	/**
	 * Writes every static label in the current locale. updateUnitLabel then sets the title, and
	 * mode 4 gets colon-suffixed first and second labels instead of the default pair.
	 */
	private void updateLabels() {
		this.subtitleView.setText(Localizer.getInstance(this.context).getText(this.context, "88"));
		this.updateUnitLabel();
		if (this.mode == 4) {
			this.firstLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "141") + ":");
			this.secondLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "142") + ":");			
		} else {
			this.firstLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "86"));
			this.secondLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "87"));
		}
		this.thirdLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "89"));	
		// These two labels exist only in modes 1 and 2, so each call is guarded against null.
		if (this.extraLabelView != null) this.extraLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "163"));
		if (this.extraSecondLabelView != null) this.extraSecondLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "90"));
		this.bottomLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "66"));
		this.bottomSecondLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "67"));
	}
	
	/**
	 * Picks the title for the mode. Modes 1 and 2 append "mg/dl" when the profile unit is 0 and
	 * "mmol/l" otherwise. Mode 3, and any value outside 1, 2, 4 and 5, falls to the weight branch,
	 * which shows kg or lbs. Mode 4 also rewrites the first two labels, so refreshValues keeps
	 * them correct even though it skips updateLabels.
	 */
	private void updateUnitLabel() {
		String weightUnit;
		String bloodGlucoseUnit;
		if (this.mode == 4) {
			titleView.setText(Localizer.getInstance(context).getText(context, "916"));
			this.firstLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "141") + ":");
			this.secondLabelView.setText(Localizer.getInstance(this.context).getText(this.context, "142") + ":");			
		} else if (this.mode == 1) {
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				bloodGlucoseUnit = "mg/dl";
			} else {
				bloodGlucoseUnit = "mmol/l";
			}
			titleView.setText(Localizer.getInstance(context).getText(context, "122") + " (" + bloodGlucoseUnit + ")");
		} else if (this.mode == 2) {
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				bloodGlucoseUnit = "mg/dl";
			} else {
				bloodGlucoseUnit = "mmol/l";
			}
			titleView.setText(Localizer.getInstance(context).getText(context, "5064") + " (" + bloodGlucoseUnit + ")");
		} else if (this.mode == 5) {
			if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
				bloodGlucoseUnit = "mg/dl";
			} else {
				bloodGlucoseUnit = "mmol/l";
			}
			// Mode 5 uses a fixed title without a unit. The unit chosen just above is not used in
			// this branch.
			titleView.setText("CGMS");
		} else {
			if (ProfileSettings.getInstance(this.context).isWeightInKg()) {
				weightUnit = "kg";
			} else {
				weightUnit = "lbs";
			}
			titleView.setText(Localizer.getInstance(context).getText(context, "111") + " (" + weightUnit + ")");
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.fennenex.app.gui.lib.AbstractActionLayout#refreshView()
	 */
	@Override
	public void onShow() {
		// Labels are rebuilt only when AppSettings reports this view as outdated. Clearing the
		// mark right afterwards makes later calls skip this work until the next change.
		if (AppSettings.getInstance().isViewOutdated(this)) {
			this.updateLabels();
			AppSettings.getInstance().markViewUpdated(this);
		}
		// Values are refreshed on a separate global flag, independent of whether the labels were
		// rebuilt.
		if (AppSettings.getInstance().isRefreshNeeded()) {
			this.refreshValues();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Placement runs only when the bounds changed. Otherwise the children keep the positions
		// from the previous pass.
		if (changed == true) {
			
			// re-calculate width of left column, scaled to the background image
			ReadingRowView.valueWidth = (int) ((float)(r - l - ReadingRowView.rightInset * 2) / (float) DrawableCache.getPieStatisticInfoTable().getWidth() * 174f * BleUtils.getDisplayMetrics().density);
			
			// calculate padding needed for center alignment of action button
			int paddingTop = ReadingRowView.smallPadding + ReadingRowView.buttonInset;
			// The fallback applies only at low density. At density 0.9, minRowHeight is 27 and
			// buttonInset is 4, so 27 - 8 = 19 is under 20 and the button becomes 27 - 6 = 21.
			// onMeasure repeats this rule, so the two must stay in step.
			int buttonSize = ReadingRowView.minRowHeight - ReadingRowView.buttonInset * 2;
			if (buttonSize < 20) {
				paddingTop = ReadingRowView.smallPadding + 3;
				buttonSize = ReadingRowView.minRowHeight - 6;
			}
			
			// layout action button
			this.actionButton.layout(r - l - ReadingRowView.rightInset - buttonSize - ReadingRowView.buttonGap, paddingTop, r - l - ReadingRowView.rightInset - ReadingRowView.buttonGap, paddingTop + buttonSize);
			
			// layout title view
			int nextTop = BleUtils.layoutTitle(ReadingRowView.smallPadding, ReadingRowView.minRowHeight, titleView, ReadingRowView.rightInset, ReadingRowView.smallPadding, r - l - ReadingRowView.rightInset - buttonSize - ReadingRowView.buttonGap, ReadingRowView.smallPadding, ReadingRowView.minRowHeight);
			
			// layout first row
			this.subtitleView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + this.lineHeight);
			if (this.extraLabelView != null) this.extraLabelView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + this.lineHeight);
			this.firstValueView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + this.lineHeight);
			this.extraValueView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + this.lineHeight);
						
			// layout second row
			nextTop += this.lineHeight;
			this.firstLabelView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + this.lineHeight);
			this.thirdLabelView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + this.lineHeight);
			this.secondValueView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + this.lineHeight);
			// Mode 4 moves fourthValueView down to the third row (see below), so in that mode this
			// cell shows only thirdLabelView's text.
			if (this.mode != 4) fourthValueView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + this.lineHeight);
			
			// layout third row
			nextTop += this.lineHeight;
			this.secondLabelView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + this.lineHeight);
			if (this.extraSecondLabelView != null) this.extraSecondLabelView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + this.lineHeight);
			this.thirdValueView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + this.lineHeight);
			this.extraSecondValueView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + this.lineHeight);			
			if (this.mode == 4) fourthValueView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + this.lineHeight);
			
			// layout bottom label and bottom label value view
			nextTop = ReadingRowView.smallPadding + ReadingRowView.maxRowsHeight;
			this.bottomLabelView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + ReadingRowView.minRowHeight);
			this.bottomValueView.layout(ReadingRowView.rightInset, nextTop, ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop + ReadingRowView.minRowHeight);
			this.bottomSecondLabelView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + ReadingRowView.minRowHeight);
			this.bottomSecondValueView.layout(ReadingRowView.rightInset + ReadingRowView.valueWidth, nextTop, r - l - ReadingRowView.rightInset, nextTop + ReadingRowView.minRowHeight);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// get dimensions
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The height from the spec is accepted as given and reported unchanged at the end.
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// calculate column widths, scaled to the background image
		ReadingRowView.valueWidth = (int) ((float)(measuredWidth - ReadingRowView.rightInset * 2) / (float) DrawableCache.getPieStatisticInfoTable().getWidth() * 174f * BleUtils.getDisplayMetrics().density);
		ReadingRowView.narrowValueWidth = (int) ((float)(measuredWidth - ReadingRowView.rightInset * 2) / (float) DrawableCache.getPieStatisticInfoTable().getWidth() * 126f * BleUtils.getDisplayMetrics().density);
		
		// calculate height of action button
		int buttonSize = ReadingRowView.minRowHeight - ReadingRowView.buttonInset * 2;
		// This must match the button size used in onLayout, otherwise the measured and placed
		// button would differ.
		if (buttonSize < 20) buttonSize = ReadingRowView.minRowHeight - 6;
				
		// set dimensions of custom views
		this.titleView.setWidth(measuredWidth - buttonSize - ReadingRowView.buttonGap - ReadingRowView.rightInset * 2);
		this.titleView.setHeight(ReadingRowView.minRowHeight);
		// Left-column views take valueWidth and right-column views take narrowValueWidth. The
		// extra labels are sized only when they exist.
		this.subtitleView.setWidth(ReadingRowView.valueWidth);
		this.subtitleView.setHeight(this.lineHeight);
		this.firstValueView.setWidth(ReadingRowView.valueWidth);
		this.firstValueView.setHeight(this.lineHeight);
		this.firstLabelView.setWidth(ReadingRowView.valueWidth);
		this.firstLabelView.setHeight(this.lineHeight);
		this.secondValueView.setWidth(ReadingRowView.valueWidth);
		this.secondValueView.setHeight(this.lineHeight);
		this.secondLabelView.setWidth(ReadingRowView.valueWidth);
		this.secondLabelView.setHeight(this.lineHeight);
		this.thirdValueView.setWidth(ReadingRowView.valueWidth);
		this.thirdValueView.setHeight(this.lineHeight);		
		if (this.extraLabelView != null) {
			this.extraLabelView.setWidth(ReadingRowView.narrowValueWidth);
			this.extraLabelView.setHeight(this.lineHeight);
		}
		this.extraValueView.setWidth(ReadingRowView.narrowValueWidth);
		this.extraValueView.setHeight(this.lineHeight);
		this.thirdLabelView.setWidth(ReadingRowView.narrowValueWidth);
		this.thirdLabelView.setHeight(this.lineHeight);
		this.fourthValueView.setWidth(ReadingRowView.narrowValueWidth);
		this.fourthValueView.setHeight(this.lineHeight);
		if (this.extraSecondLabelView != null) {
			this.extraSecondLabelView.setWidth(ReadingRowView.narrowValueWidth);
			this.extraSecondLabelView.setHeight(this.lineHeight);
		}
		this.extraSecondValueView.setWidth(ReadingRowView.narrowValueWidth);
		this.extraSecondValueView.setHeight(this.lineHeight);
		this.titleView.measure(measuredWidth - buttonSize - ReadingRowView.buttonGap - ReadingRowView.rightInset * 2, ReadingRowView.minRowHeight);		
		this.subtitleView.measure(ReadingRowView.valueWidth, this.lineHeight);
		this.firstLabelView.measure(ReadingRowView.valueWidth, this.lineHeight);
		this.secondLabelView.measure(ReadingRowView.valueWidth, this.lineHeight);
		if (this.extraLabelView != null) this.extraLabelView.measure(ReadingRowView.narrowValueWidth, this.lineHeight);
		this.thirdLabelView.measure(ReadingRowView.narrowValueWidth, this.lineHeight);
		if (this.extraSecondLabelView != null) this.extraSecondLabelView.measure(ReadingRowView.narrowValueWidth, this.lineHeight);
		this.firstValueView.measure(ReadingRowView.valueWidth, this.lineHeight);
		this.secondValueView.measure(ReadingRowView.valueWidth, this.lineHeight);
		this.thirdValueView.measure(ReadingRowView.valueWidth, this.lineHeight);
		this.extraValueView.measure(ReadingRowView.narrowValueWidth, this.lineHeight);
		this.fourthValueView.measure(ReadingRowView.narrowValueWidth, this.lineHeight);
		this.extraSecondValueView.measure(ReadingRowView.narrowValueWidth, this.lineHeight);
		this.bottomLabelView.setWidth(ReadingRowView.valueWidth);
		this.bottomLabelView.setHeight(ReadingRowView.minRowHeight);
		this.bottomValueView.setWidth(ReadingRowView.valueWidth);
		this.bottomValueView.setHeight(ReadingRowView.minRowHeight);
		this.bottomLabelView.measure(ReadingRowView.valueWidth, this.lineHeight);
		this.bottomValueView.measure(ReadingRowView.valueWidth, this.lineHeight);
		this.bottomSecondLabelView.setWidth(ReadingRowView.narrowValueWidth);
		this.bottomSecondLabelView.setHeight(ReadingRowView.minRowHeight);
		this.bottomSecondValueView.setWidth(ReadingRowView.narrowValueWidth);
		this.bottomSecondValueView.setHeight(ReadingRowView.minRowHeight);		
		this.bottomSecondLabelView.measure(ReadingRowView.narrowValueWidth, ReadingRowView.minRowHeight);
		this.bottomSecondValueView.measure(ReadingRowView.narrowValueWidth, ReadingRowView.minRowHeight);
		
		// note: action button is square
		this.actionButton.measure(buttonSize, buttonSize);

		// set dimensions of this layout
		this.setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
		
	@Override
    public void onDraw(Canvas canvas) {
		// The gradient and image are drawn after super.onDraw, so they cover the plain black
		// background set in the constructor.
		super.onDraw(canvas);
		// draw background
		if (gradientHeight != this.getHeight()) {
			// calculate gradient for background with size of this layout
			gradientHeight = this.getHeight();
			// The gradient is rebuilt only when the height changes. It runs from black at the top
			// to dark gray at the bottom, and MIRROR repeats it reversed beyond those ends.
			gradient = new LinearGradient(0, 0, 0, gradientHeight, Color.BLACK, 0xFF333333, Shader.TileMode.MIRROR);
		}
		// The shader is set on every draw because the paint is shared by all rows while each row
		// owns its own gradient.
		gradientPaint.setShader(gradient);
		gradientRect.right = this.getWidth();
		gradientRect.bottom = this.getHeight();
		canvas.drawRect(gradientRect, gradientPaint);	
		
		// draw background image
		Bitmap bitmap = DrawableCache.getPieStatisticInfoTable();
		// The whole bitmap is stretched into the area from (rightInset, smallPadding) to the width
		// minus rightInset and the full height, so its columns line up with the widths computed
		// from the same image.
		bitmapTargetRect.right = this.getWidth() - ReadingRowView.rightInset;
		bitmapTargetRect.bottom = this.getHeight();
		canvas.drawBitmap(bitmap, bitmapSourceRect, bitmapTargetRect, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for ACTION_DOWN keeps this view receiving the rest of the gesture, which
		// the ACTION_UP branch needs.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// save position of finger
			touchDownX = event.getX();		
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A tap counts as a click only if the finger moved less than 20 px horizontally. For
			// example, down at 100 and up at 112 is a click, while up at 150 is treated as a fling
			// and only consumed.
			if (Math.abs(touchDownX - event.getX()) < 20) {
				// The listener receives this row as the view, the same listener the action button
				// uses.
				this.clickListener.onClick(this);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Rewrites the title, shrinks its text to fit (starting from size 18), and then fills every
	 * value view. Call it after setReading, because setReading only stores the summary.
	 */
	public void refreshValues() {
		this.updateUnitLabel();
		UnitFormatter.fitTextSize(this.titleView, this.titleView.getWidth(), 18);
		// With no summary set, the counters show zero and both date fields are blank.
		if (this.reading == null) {
			// default values
			this.firstValueView.setText("0");
			this.secondValueView.setText("0");
			this.thirdValueView.setText("0");
			this.fourthValueView.setText("0");
			this.extraValueView.setText("0");
			this.extraSecondValueView.setText("0");
			this.bottomValueView.setText("");
			this.bottomSecondValueView.setText("");
		} else {
			// set formatted text values
			this.firstValueView.setText(String.valueOf(this.reading.getReadingCount()));
			// Mode 3 prints maximum, minimum and mean with one decimal each. The extra value views
			// keep their previous text.
			if (this.mode == 3) {
				this.secondValueView.setText(UnitFormatter.formatDecimals(String.valueOf(this.reading.getMaxValue()), 1, this.context));
				this.thirdValueView.setText(UnitFormatter.formatDecimals(String.valueOf(this.reading.getMinValue()), 1, this.context));
				this.fourthValueView.setText(UnitFormatter.formatDecimals(String.valueOf(this.reading.getMean()), 1, this.context));
			} else {
				if (this.mode == 4) {
					// Only the first three characters of each localized text are used as the unit,
					// so each text must be at least three characters long or substring throws.
					String rapidInsulinUnit = Localizer.getInstance(this.context).getText(this.context, "269").substring(0, 3);
					String longInsulinUnit = Localizer.getInstance(this.context).getText(this.context, "270").substring(0, 3);
					// Each cell shows the primary and secondary figure separated by "|", and the
					// int casts truncate them. For example, a minimum of 4.6 and a secondary
					// minimum of 12.0 show as 4 and 12.
					this.secondValueView.setText(String.valueOf((int)this.reading.getMinValue()) + " " + rapidInsulinUnit + "|" + String.valueOf((int)this.reading.getMinSecondary()) + " " + longInsulinUnit);
					this.thirdValueView.setText(String.valueOf((int)this.reading.getMaxValue()) + " " + rapidInsulinUnit + "|" + String.valueOf((int)this.reading.getMaxSecondary()) + " " + longInsulinUnit);
					this.fourthValueView.setText(UnitFormatter.formatNumber(this.reading.getMean()) + " " + rapidInsulinUnit + "|" + UnitFormatter.formatNumber(this.reading.getAverageRange()) + " " + longInsulinUnit);
				} else {
					if (this.mode == 1 || this.mode == 2) {
						// When the glucose unit is 0, the maximum and minimum are cast to int and
						// truncated, so 123.7 shows as "123". Otherwise they go through
						// formatNumber. The mean, standard deviation and estimated HbA1c always
						// use formatNumber.
						if (ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0) {
							this.secondValueView.setText(String.valueOf((int)this.reading.getMaxValue()));
							this.thirdValueView.setText(String.valueOf((int)this.reading.getMinValue()));
						} else {
							this.secondValueView.setText(String.valueOf(UnitFormatter.formatNumber(this.reading.getMaxValue())));
							this.thirdValueView.setText(String.valueOf(UnitFormatter.formatNumber(this.reading.getMinValue())));
						}
						this.fourthValueView.setText(UnitFormatter.formatNumber(this.reading.getMean()));
						this.extraValueView.setText(UnitFormatter.formatNumber(this.reading.getStdDev()));
						this.extraSecondValueView.setText(UnitFormatter.formatNumber(this.reading.getEstimatedHba1c()));
					} else if (this.mode == 5) {
						this.secondValueView.setText(String.valueOf(UnitFormatter.formatNumber(this.reading.getMaxValue())));
						this.fourthValueView.setText(UnitFormatter.formatNumber(this.reading.getMean()));
						this.thirdValueView.setText(String.valueOf(UnitFormatter.formatNumber(this.reading.getMinValue())));
					}
				}
			}
			// When a summary is present, the two bottom values show the start and end dates of the
			// statistics range, as stored in AppSettings2.
			this.bottomValueView.setText(androidx.core.app.AppHelpers.dateText(AppSettings2.getInstance(this.context).getStatistikDateVon(), this.context));
			this.bottomSecondValueView.setText(androidx.core.app.AppHelpers.dateText(AppSettings2.getInstance(this.context).getStatistikDateBis(), this.context));
		}
	}
	
	/**
	 * @param reading the reading to set
	 */
	public void setReading(ReadingsSummary reading) {
		// Storing the summary does not update any text; refreshValues must run for the new numbers
		// to appear. The font color is read from AppSettings2 only here, so a later color change
		// shows only after the next setReading.
		this.reading = reading;
		// set value colors from settings
		this.secondValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
		this.thirdValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
		this.fourthValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
		this.extraValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
		this.extraSecondValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
		this.firstValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
		this.bottomValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
		this.bottomSecondValueView.setTextColor(AppSettings2.getInstance(this.context).getFontColor());
	}	
}
