/*
 * Builds a side panel with a title, the glucose unit and five scale labels, plus image buttons
 * that either start a Bluetooth device connection or open the bolus calculator. The label texts
 * come from ProfileSettings at construction and again from refresh, when the shared AppSettings
 * flags report a title or value change. onMeasure sizes every label to the panel width and every
 * button to the width left of the text "260". onLayout stacks them top to bottom, using the value
 * returned by BleUtils.placeRow as the next row's top. A single onClick handler dispatches clicks
 * on both the buttons and the labels.
 */
package com.fennenex.app.logbook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennenex.app.Main;
import com.fennenex.app.dimens.ItemSizes;
import com.fennenex.app.gui.bolusrechner.BolusRechnerActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.devices.ble.BleDeviceScanner;
import com.fennenex.lib.text.Localizer;

import com.fennenex.lib.BleUtils;

import java.text.DecimalFormat;

public class GlucoseSummaryView extends ViewGroup implements View.OnClickListener {

	private Activity activity;

	public GlucoseSummaryView(Activity activity) {
		super(activity);
		this.activity = activity;
		setBackgroundColor(-8355712);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		divider = new View(this.activity);
		divider.setBackgroundColor(-15461356);
		addView(divider);
		titleLabel = new TextView(this.activity);
		titleLabel.setBackgroundColor(0);
		titleLabel.setTextSize(13);
		titleLabel.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		titleLabel.setTextColor(-1073741825);
		titleLabel.setFocusable(false);
		titleLabel.setContentDescription("\u00A0");
		unitLabel = new TextView(this.activity);
		unitLabel.setBackgroundColor(0);
		unitLabel.setTextSize(11);
		unitLabel.setGravity(Gravity.TOP | Gravity.LEFT);
		unitLabel.setTextColor(-1073741825);
		// unitLabel is the only focusable label; the others are set non-focusable.
		unitLabel.setFocusable(true);
		unitLabel.setContentDescription("\u00A0");
		maxLimitLabel = new TextView(this.activity);
		maxLimitLabel.setBackgroundColor(0);
		maxLimitLabel.setTextSize(13);
		maxLimitLabel.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		maxLimitLabel.setTextColor(-1073741825);
		maxLimitLabel.setFocusable(false);
		maxLimitLabel.setContentDescription("\u00A0");
		maxLimitLabel.setOnClickListener(this);
		highLimitLabel = new TextView(this.activity);
		highLimitLabel.setBackgroundColor(0);
		highLimitLabel.setTextSize(13);
		highLimitLabel.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		highLimitLabel.setTextColor(-1073741825);
		highLimitLabel.setFocusable(false);
		highLimitLabel.setContentDescription("\u00A0");
		highLimitLabel.setOnClickListener(this);
		targetMaxLabel = new TextView(this.activity);
		targetMaxLabel.setBackgroundColor(0);
		targetMaxLabel.setTextSize(13);
		targetMaxLabel.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		targetMaxLabel.setTextColor(-1073741825);
		targetMaxLabel.setFocusable(false);

		targetMaxLabel.setContentDescription("\u00A0");
		targetMidLabel = new TextView(this.activity);
		targetMidLabel.setBackgroundColor(0);
		targetMidLabel.setTextSize(13);
		targetMidLabel.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		targetMidLabel.setTextColor(-1073741825);
		targetMidLabel.setFocusable(false);
		targetMidLabel.setContentDescription("\u00A0");
		targetMidLabel.setOnClickListener(this);
		currentValueLabel = new TextView(this.activity);
		currentValueLabel.setBackgroundColor(0);
		currentValueLabel.setTextSize(13);
		currentValueLabel.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		currentValueLabel.setTextColor(-1073741825);
		currentValueLabel.setFocusable(false);
		currentValueLabel.setContentDescription("\u00A0");
		currentValueLabel.setOnClickListener(this);
		addView(titleLabel);
		addView(unitLabel);
		addView(maxLimitLabel);
		addView(highLimitLabel);
		addView(targetMaxLabel);
		addView(targetMidLabel);
		addView(currentValueLabel);
		bluetoothButton = new ImageButton(this.activity);
		bluetoothButton.setBackgroundColor(0);
		bluetoothButton.setOnClickListener(this);
		bluetoothButton.setImageBitmap(DrawableCache.getBluetoothOff());
		bluetoothButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bluetoothButton.setPadding(0, 0, 0, 0);
		bleButton = new ImageButton(this.activity);
		bleButton.setBackgroundColor(0);
		bleButton.setOnClickListener(this);
		bleButton.setImageBitmap(DrawableCache.getEmptyPixel());
		bleButton.setPadding(0, 0, 0, 0);
		calculatorButton = new ImageButton(this.activity);
		calculatorButton.setBackgroundColor(0);
		calculatorButton.setOnClickListener(this);
		calculatorButton.setImageBitmap(DrawableCache.getCalculatorNonSel());
		calculatorButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		calculatorButton.setPadding(0, 0, 0, 0);
		bolusButton = new ImageButton(this.activity);
		bolusButton.setBackgroundColor(0);
		bolusButton.setOnClickListener(this);
		bolusButton.setImageBitmap(DrawableCache.getEmptyPixel());
		bolusButton.setPadding(0, 0, 0, 0);

		// Both updates write into labels created above, so they must run after all labels exist.
		updateTitle();
		updateLimits();

		// only add bluetooth button if supported
		if (this.activity.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			addView(bluetoothButton);
			addView(bleButton);
		}
		addView(calculatorButton);
		addView(bolusButton);
		setFocusable(true);
	}

	/**
	 * Updates the title label.
	 */
	private void updateTitle() {
		titleLabel.setText(Localizer
				.getInstance(activity).getText(activity, "50"));
		titleLabel.setContentDescription("\u00A0");
		titleLabel.setFocusableInTouchMode(false);
		// Also registers this view with AppSettings. refresh later passes the same view to
		// consumeTitleUpdate to decide whether to run this again.
		AppSettings.getInstance().registerView(this);
	}

	/**
	 * Unit 0 shows the fixed marks 260 and 200 and the profile targets as integers. Any other unit
	 * shows the fixed strings 13,9 and 11,1, always with a comma, and divides the targets by
	 * 18.0182 with at most one decimal. For example, targets 80 and 160 give a mid of 120, or 120
	 * / 18.0182 ≈ 6.66, shown as 6.7 with the locale's separator.
	 */
	private void updateLimits() {
		if (ProfileSettings.getInstance(activity)
				.getBloodGlucoseUnit() == 0) {
			unitLabel.setText("mg/dl");
			maxLimitLabel.setText("260");
			highLimitLabel.setText("200");
			int targetMin = ProfileSettings
					.getInstance(activity)
					.getBloodGlucoseTargetMin();
			// (max - min) / 2 is integer division, so targets 80 and 161 also give a mid of 120.
			int targetMid = targetMin
					+ (ProfileSettings
							.getInstance(activity)
							.getBloodGlucoseTargetMax() - ProfileSettings
							.getInstance(activity)
							.getBloodGlucoseTargetMin()) / 2;
			targetMaxLabel.setText(String
					.valueOf(ProfileSettings
							.getInstance(activity)
							.getBloodGlucoseTargetMax()));
			targetMidLabel.setText(String.valueOf(targetMid));
			// The bottom label shows the lower target.
			currentValueLabel.setText(String
					.valueOf(ProfileSettings
							.getInstance(activity)
							.getBloodGlucoseTargetMin()));
		} else {
			unitLabel.setText("mmol/l");
			maxLimitLabel.setText("13,9");
			highLimitLabel.setText("11,1");
			int targetMin = ProfileSettings
					.getInstance(activity)
					.getBloodGlucoseTargetMin();
			float targetMid = (targetMin
					+ (ProfileSettings
							.getInstance(activity)
							.getBloodGlucoseTargetMax() - ProfileSettings
							.getInstance(activity)
							.getBloodGlucoseTargetMin()) / 2)
					/ 18.0182F;
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(1);
			targetMaxLabel.setText(df.format((float) ProfileSettings.getInstance(activity).getBloodGlucoseTargetMax()
							/ 18.0182F));
			targetMidLabel.setText(df.format(targetMid));
			currentValueLabel
					.setText(df.format((float) ProfileSettings
							.getInstance(activity)
							.getBloodGlucoseTargetMin()
							/ 18.0182F));
		}
		// update finished
		AppSettings.getInstance().setValueUpdated(false);
	}

	/**
	 * Updates the title and the limits when they have changed.
	 */
	public void refresh() {
		// The title check consumes its flag. The value flag is only read here and is cleared by
		// updateLimits.
		if (AppSettings.getInstance().consumeTitleUpdate(this)) {
			updateTitle();
		}
		if (AppSettings.getInstance().isValueUpdated()) {
			updateLimits();
		}
	}

	public void onClick(View arg0) {
		// The Bluetooth and BLE buttons and the two top labels lead here. Without fine location
		// permission, this click only requests it, with request code 2, against Main.instance and
		// does not connect. With permission, it connects through BleDeviceScanner.
		if (arg0 == bluetoothButton || arg0 == bleButton
				|| arg0 == maxLimitLabel || arg0 == highLimitLabel) {
			// ensure that bluetooth works
			if (UnitFormatter.isPermissionMissing(Main.instance,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// request location permission
				UnitFormatter.requestPermissionsReflective(
						Main.instance, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
						2);
			} else {
				BleDeviceScanner.connect(activity, LogbookLayout.getInstance(),
						-1, true);
			}
		} else
		if (arg0 == calculatorButton || arg0 == bolusButton
				|| arg0 == currentValueLabel || arg0 == targetMidLabel) {
			// open calculator
			BolusRechnerActivity.designMode = true;
			// The calculator and bolus buttons and the two bottom labels lead here. The static
			// designMode flag is set before the activity starts, and the ad banner is paused once
			// it is launched with request code 2.
			Intent seq = new Intent(activity, BolusRechnerActivity.class);
			activity.startActivityForResult(seq, 2);
			BannerManager.getInstance(activity) .pauseBanner();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// layout divider
		divider.layout(0, 0, getMeasuredWidth() - 1, getMeasuredHeight());
		// title label
		titleLabel.layout(3, 0,
				getMeasuredWidth() - 3 - 1,
				ItemSizes.smallMargin);
		// unit label
		unitLabel.layout(3,
				ItemSizes.smallMargin,
				getMeasuredWidth() - 3 - 1,
				2 * ItemSizes.smallMargin);
		// buttons
		int buttonWidth = (int) maxLimitLabel.getPaint().measureText(
				"260");
		// Rows are rowSpacing tall and start half a row below the unit label's top. Each button
		// sits half a row below the top of the label row it is placed with. With rowSpacing 40 and
		// top1 100, the button spans y 120 to 160.
		int top1 = ItemSizes.smallMargin + ItemSizes.rowSpacing / 2;
		// Buttons run from x 3 to the panel width minus the width of "260" minus 3, so they stay
		// left of the right-aligned numbers.
		bluetoothButton.layout(
				3,
				top1 + ItemSizes.rowSpacing / 2,
				right - left - buttonWidth - 3,
				(int) (top1 + 1.5f * ItemSizes.rowSpacing));
		int row2 = BleUtils.placeRow(top1, ItemSizes.rowSpacing,
				maxLimitLabel, 3, top1, getMeasuredWidth() - 3 - 1, top1,
				ItemSizes.rowSpacing);
		bleButton.layout(
				3,
				row2 + ItemSizes.rowSpacing / 2,
				right - left - buttonWidth - 3,
				(int) (row2 + 1.5f * ItemSizes.rowSpacing));
		top1 = row2;
		top1 = BleUtils.placeRow(top1, ItemSizes.rowSpacing, highLimitLabel,
				3, top1, getMeasuredWidth() - 3 - 1, top1,
				ItemSizes.rowSpacing);
		top1 = BleUtils.placeRow(top1, ItemSizes.rowSpacing, targetMaxLabel,
				3, top1, getMeasuredWidth() - 3 - 1, top1,
				ItemSizes.rowSpacing);
		calculatorButton.layout(
				3,
				top1 + ItemSizes.rowSpacing / 2,
				right - left - buttonWidth - 3,
				(int) (top1 + 1.5f * ItemSizes.rowSpacing));
		top1 = BleUtils.placeRow(top1, ItemSizes.rowSpacing, targetMidLabel, 3,
				top1, getMeasuredWidth() - 3 - 1, top1, ItemSizes.rowSpacing);
		bolusButton.layout(
				3,
				top1 + ItemSizes.rowSpacing / 2,
				right - left - buttonWidth - 3,
				(int) (top1 + 1.5f * ItemSizes.rowSpacing));
		currentValueLabel.layout(3, top1, getMeasuredWidth() - 3 - 1, top1
				+ ItemSizes.rowSpacing);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);
		// Label width w - 7 matches onLayout's horizontal span of 3 to width - 4.
		titleLabel.setWidth(w - 6 - 1);
		titleLabel.setHeight(ItemSizes.smallMargin);
		titleLabel.measure(w - 6 - 1, ItemSizes.smallMargin);
		unitLabel.setWidth(w - 6 - 1);
		unitLabel.setHeight(ItemSizes.smallMargin);
		unitLabel.measure(w - 6 - 1, ItemSizes.smallMargin);
		currentValueLabel.setWidth(w - 6 - 1);
		currentValueLabel.setHeight(ItemSizes.rowSpacing);
		currentValueLabel.measure(w - 6 - 1, ItemSizes.rowSpacing);
		targetMaxLabel.setWidth(w - 6 - 1);
		targetMaxLabel.setHeight(ItemSizes.rowSpacing);
		targetMaxLabel.measure(w - 6 - 1, ItemSizes.rowSpacing);
		targetMidLabel.setWidth(w - 6 - 1);
		targetMidLabel.setHeight(ItemSizes.rowSpacing);
		targetMidLabel.measure(w - 6 - 1, ItemSizes.rowSpacing);
		highLimitLabel.setWidth(w - 6 - 1);
		highLimitLabel.setHeight(ItemSizes.rowSpacing);
		highLimitLabel.measure(w - 6 - 1, ItemSizes.rowSpacing);
		maxLimitLabel.setWidth(w - 6 - 1);
		maxLimitLabel.setHeight(ItemSizes.rowSpacing);
		maxLimitLabel.measure(w - 6 - 1, ItemSizes.rowSpacing);
		// Button width is what remains after the text "260" and 6 pixels of margin. For example, w
		// 200 with "260" measuring 30 gives 164.
		float cellWidth = w
				- maxLimitLabel.getPaint().measureText("260") - 6;
		bluetoothButton.measure((int) cellWidth, ItemSizes.rowSpacing);
		calculatorButton.measure((int) cellWidth, ItemSizes.rowSpacing);
		bolusButton.measure((int) cellWidth, ItemSizes.rowSpacing);
		bleButton.measure((int) cellWidth, ItemSizes.rowSpacing);
		setMeasuredDimension(w, h);
	}

	/** Opens the bolus calculator */
	private ImageButton calculatorButton;
	private TextView titleLabel;
	private TextView unitLabel;
	/**
	 * Scale labels from top to bottom: maxLimitLabel, highLimitLabel, targetMaxLabel,
	 * targetMidLabel, currentValueLabel.
	 */
	private TextView maxLimitLabel;
	private TextView highLimitLabel;
	private TextView targetMaxLabel;
	private TextView targetMidLabel;
	private TextView currentValueLabel;
	/** Click on the image to discover devices */
	private ImageButton bluetoothButton;
	/** Click on the image to detect devices */
	private ImageButton bleButton;
	/** Show the simple insulin calculator */
	private ImageButton bolusButton;
	/**
	 * Added first, so it lies beneath the other children, and it is laid out one pixel narrower
	 * than the panel.
	 */
	private View divider;
}
