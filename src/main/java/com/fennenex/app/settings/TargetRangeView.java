/*
 * Shows two labelled numeric fields for the lower and upper blood glucose target. It loads them
 * from the profile settings in the display unit and writes them back when the screen is hidden.
 * Without a hardware keyboard, the constructor also builds an on-screen number pad that follows
 * whichever field gains focus. onShow reloads labels and values only when the shared AppSettings
 * flags ask for it. onHide saves the parsed values and raises refresh flags for the other screens,
 * while layout stacks the fields at the top and pins the banner and number pad to the bottom edge.
 */
package com.fennenex.app.settings;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.app.gui.lib.NumericKeyListener;
import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.InputValidator;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

/**
 * The glucose target range view. User can edit the target blood glucose range in this view.
 */
public class TargetRangeView extends NavigationScreen implements OnFocusChangeListener, OnClickListener {
	/**
	 * Top inset of the first field: 10 density-independent units in pixels, so at density 2.0 it
	 * is 20 px. It is computed once, when the class loads.
	 */
	private static final int padding = (int) (10 * BleUtils.getDisplayMetrics().density);
	private LabelledEditCell lowField;
	private LabelledEditCell highField;
	private NavigationBarActivity activity;
	private BannerAd adView;
	private NavItemConfig navItem;
	private NumericKeyListener keyboardHelper;
	/**
	 * Stays null, like keyboardHelper, when a physical keyboard is reported; onShow, onLayout and
	 * onMeasure test it for null before using it.
	 */
	private NumPadView keyboard;

	/**
	 * Basic constructor.
	 */
	public TargetRangeView(final NavigationBarActivity act) {
		super(act);
		activity = act;

		// The same flag goes to both fields and decides whether the number pad and the focus
		// listeners are created at all.
		boolean useAndroidKeyboard = !UnitFormatter.hasPhysicalKeyboard();

		final PatternDrawable pattern = new PatternDrawable();
		this.setBackgroundDrawable(pattern);

		navItem = new NavItemConfig();
		navItem.setEnabled(false);
		navItem.setLeftClickListener(null);

		// In blind mode the navigation item shows a right button that closes the activity through
		// onClick; otherwise the item stays hidden.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navItem.setVisible(true);
			navItem.setRightClickListener(this);

			navItem.setLabelResId(1);
			navItem.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
		} else {
			navItem.setVisible(false);
		}

		lowField = new LabelledEditCell(act, useAndroidKeyboard);
		lowField.setIconType(1);
		lowField.setLabelFocusable(false);

		highField = new LabelledEditCell(act, useAndroidKeyboard);
		highField.setIconType(3);
		highField.setLabelFocusable(false);

		// Values and labels are filled before the fields are added, and each call resets its
		// AppSettings flag, so the first onShow does not repeat the work.
		updateValues();
		updateLabels();

		if (useAndroidKeyboard) {
			keyboardHelper = new NumericKeyListener(activity);
			keyboard = new NumPadView(activity);
			keyboard.setOnKeyboardActionListener(keyboardHelper);

			// Each setEditText call retargets the helper, so after these two calls input goes to
			// the high field until focus moves; onFocusChange then points it at the focused field.
			keyboardHelper.setInputLocked(false);
			keyboardHelper.setEditText(lowField.getEditText());
			keyboardHelper.setEditText(highField.getEditText());

			lowField.getEditText().setOnFocusChangeListener(this);
			highField.getEditText().setOnFocusChangeListener(this);
		}

		addView(lowField);
		addView(highField);
	}

	/**
	 * Updates all labels of this view.
	 */
	private void updateLabels() {
		lowField.setLabel(Localizer.getInstance(activity).getText(activity, "31") + " "
				+ Localizer.getInstance(activity).getText(activity, "141"));
		lowField.setDescription(Localizer.getInstance(activity).getText(activity, "31") + "; "
				+ Localizer.getInstance(activity).getText(activity, "141"));

		highField.setLabel(Localizer.getInstance(activity).getText(activity, "31") + " "
				+ Localizer.getInstance(activity).getText(activity, "142"));
		highField.setDescription(Localizer.getInstance(activity).getText(activity, "31") + "; "
				+ Localizer.getInstance(activity).getText(activity, "142"));

		// Records that this view has current labels, so onShow only rebuilds them when
		// needsLabelUpdate reports a change.
		AppSettings.getInstance().markLabelsUpdated(this);
	}

	/**
	 * Updates the values of this view
	 */
	private void updateValues() {
		String unit;
		// Any unit code other than 0 gets the mmol/l hint.
		if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0) {
			unit = "mg/dl";
		} else {
			unit = "mmol/l";
		}
		this.lowField.setHint(unit);
		highField.setHint(unit);

		// Stored targets pass through convertSingleValue as text, so the fields show them in the
		// display unit; onHide compares against the same conversion to detect edits.
		this.lowField.setText(UnitFormatter.convertSingleValue(
				String.valueOf(ProfileSettings.getInstance(activity).getBloodGlucoseTargetMin()), activity));
		highField.setText(UnitFormatter.convertSingleValue(
				String.valueOf(ProfileSettings.getInstance(activity).getBloodGlucoseTargetMax()), activity));

		// Clearing the flag after loading keeps onShow from reloading the fields until
		// stored values change again.
		AppSettings.getInstance().setValuesChanged(false);
	}

	@Override
	public void onShow() {
		// Outside app modes 4 and 3 a banner is loaded and its view added. In those two modes any
		// returned banner is removed and adView is cleared, so onLayout and onMeasure skip it.
		if (AppSettings2.getInstance(activity).getAppMode() != 4
				&& AppSettings2.getInstance(activity).getAppMode() != 3) {
			final BannerManager manager = BannerManager.getInstance(activity);
			adView = manager.loadBanner(activity, LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) adView).getView());
		} else {
			final BannerManager manager = BannerManager.getInstance(activity);
			adView = manager.loadBanner(activity, LayoutSizes.rowHeight, this, false);
			if (adView != null) {
				removeView(((AdBannerView) adView).getView());
				adView = null;
			}
		}

		if (keyboard != null) {
			// Removing and re-adding moves the number pad to the end of the child list, so it is
			// drawn over the fields and over a banner added just before.
			removeView(keyboard);
			addView(keyboard);
		}

		if (AppSettings.getInstance().needsLabelUpdate(this)) {
			updateLabels();
		}

		if (AppSettings.getInstance().isValuesChanged()) {
			updateValues();
		}
	}

	@Override
	public void onHide() {
		// Only acts when either stored value, shown in the display unit, differs textually from its
		// field; equal text on both fields leaves settings and refresh flags untouched.
		if (!UnitFormatter.convertSingleValue(String.valueOf(ProfileSettings.getInstance(activity).getBloodGlucoseTargetMin()), activity)
				.equals(lowField.getText())
				|| !UnitFormatter.convertSingleValue(String.valueOf(ProfileSettings.getInstance(activity).getBloodGlucoseTargetMax()), activity).equals(
						highField.getText())) {
			// MIN_VALUE and MAX_VALUE mark a field that failed to parse; if either marker remains,
			// nothing is saved and the stored range is kept.
			int targetLow = Integer.MIN_VALUE;
			try {
				targetLow = Integer.parseInt(UnitFormatter.formatSignedInt(lowField.getText(), activity));
			} catch (final Exception e) {
				// keeps the marker value, checked below
			}

			int targetHigh = Integer.MAX_VALUE;
			try {
				targetHigh = Integer.parseInt(UnitFormatter.formatSignedInt(highField.getText(), activity));
			} catch (final Exception e) {
				// keeps the marker value, checked below
			}

			if (targetLow == Integer.MIN_VALUE || targetHigh == Integer.MAX_VALUE) {
				return;
			}
			// check for number validity
			if (!(InputValidator.isValidCount(Integer.toString(targetLow)) && InputValidator
					.isValidCount(Integer.toString(targetHigh)))) {
				return;
			}
			// A reversed entry is swapped rather than rejected: low 180 and high 70 are saved as
			// minimum 70 and maximum 180.
			if (targetLow > targetHigh) {
				final int temp = targetLow;
				targetLow = targetHigh;
				targetHigh = temp;
			}
			// save settings
			ProfileSettings.getInstance(activity).setBloodGlucoseTargetMin(targetLow);
			ProfileSettings.getInstance(activity).setBloodGlucoseTargetMax(targetHigh);
			// Flags the logbook, graph, overview, statistics and trend screens so they redraw with
			// the new range.
			AppSettings.getInstance().setLogbookRefreshNeeded(true);
			AppSettings.getInstance().setGraphRefreshNeeded(true);
			AppSettings.getInstance().setOverviewRefreshNeeded(true);
			AppSettings.getInstance().setStatisticsRefreshNeeded(true);
			AppSettings.getInstance().setTrendRefreshNeeded(true);
		}
	}

	@Override
	public void onClick(final View v) {
		AppStorage.getInstance();

		Log.d("TEST", "ZielbereichView onClick");
		activity.finish();
	}

	/**
	 * Acts on focus changes.
	 */
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Only gaining focus retargets the number pad, so losing focus leaves it on the last
		// field; the listener is registered only when the pad exists.
		if (hasFocus) {
			keyboardHelper.setEditText((EditText) v);
		}
	}

	/* Layout and measures */

	@Override
	protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
		// Children are placed only when the bounds change. Each field is titleHeight tall, so with
		// titleHeight 60 and padding 20 the low field spans 20 to 80 and the high field 80 to 140;
		// banner and pad both sit against the bottom edge.
		if (changed) {
			final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			final int keyHeight = (isLandscape ? NumPadView.landscapePadHeight : NumPadView.portraitPadHeight);

			if (adView != null) {
				((AdBannerView) adView).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
			}
			lowField.layout(0, padding, r, ButtonSizes.titleHeight + padding);
			highField.layout(0, ButtonSizes.titleHeight + padding, r, ButtonSizes.titleHeight * 2 + padding);
			if (keyboard != null) {
				keyboard.layout(0, b - t - keyHeight, r - l, b - t);
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The pad height depends on orientation and matches the value onLayout uses, so the
		// measured and the placed pad agree.
		final int keyHeight = (isLandscape ? NumPadView.landscapePadHeight : NumPadView.portraitPadHeight);

		if (adView != null) {
			((AdBannerView) adView).measureAd(widthSize, LayoutSizes.rowHeight);
		}
		lowField.measure(widthSize, ButtonSizes.titleHeight);
		highField.measure(widthSize, ButtonSizes.titleHeight);
		// The screen takes the full size the parent offers.
		setMeasuredDimension(widthSize, heightSize);
		if (keyboard != null) {
			keyboard.measure(widthSize, keyHeight);
		}
	}

	@Override
	public String getErrorMessage() {
		// These bounds only fill the error text: 0.6 and 55.5 for unit 1, otherwise 10 and 1000.
		// The check below does not compare the entries with them.
		String maxval = Integer.toString(1000);
		String minval = Integer.toString(10);
		if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 1) {
			maxval = Float.toString(55.5f);
			minval = Float.toString(0.6f);
		}

		// check for valid format
		if (!(InputValidator.isValidCount(UnitFormatter.formatSignedInt(lowField.getText(), activity)) && InputValidator
				.isValidCount(UnitFormatter.formatSignedInt(highField.getText(), activity)))) {
			return Localizer.getInstance(activity).formatTwo(activity, "5169", minval, maxval);
		}

		return null;
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "31");
	}

	@Override
	public void onRefresh() {
		// Re-adding moves the high field to the end of the child list, while its position still
		// comes from onLayout.
		removeView(highField);
		addView(highField);
	}
}
