package com.fennenex.lib;

import android.app.Activity;

import com.fennenex.lib.text.Localizer;

/**
 * Bolus suggestion of the bolus calculator: a correction part (glucose above target divided by
 * the correction rule of the hour, both in the display unit) plus a meal part (BE times the BE
 * factor of the hour). The last result is kept for the entry's bolus row.
 */
public class BolusCalculator {

	private static String measuredValue = "";
	private static String convertedMeasuredValue = "";

	/**
	 * @param gluc measured glucose, 0 if none
	 * @param target target glucose
	 * @param carb correction rule: glucose lowered by one insulin unit
	 * @param timeFactor BE of the meal
	 * @param corr BE factor: insulin units per BE
	 * @return {result line, detail line}, or null when neither part can be computed
	 */
	public static String[] calculate(float gluc, float target, float carb, float timeFactor, float corr, Activity activity) {
		// Cleared first so that a null return leaves both getters at "" rather than the previous
		// suggestion.
		measuredValue = "";
		convertedMeasuredValue = "";
		// A glucose or rule of 0 skips only the correction part; the meal part can still be given.
		boolean hasCorrection = gluc > 0.0F && carb > 0.0F;
		boolean hasMeal = timeFactor > 0.0F && corr > 0.0F;
		if (!hasCorrection && !hasMeal) {
			return null;
		}
		// Below target the correction is negative: gluc 80, target 100, carb 40 gives -0.5. The
		// detail line shows it unclamped.
		float correction = hasCorrection ? (gluc - target) / carb : 0.0F;
		float meal = hasMeal ? timeFactor * corr : 0.0F;
		float total = correction + meal;
		// a low glucose can take back the meal part, but never below zero
		if (total < 0.0F) {
			total = 0.0F;
		}
		// The total 2.46 becomes "2.5". The separator is forced to '.' here and turned back into
		// the locale's separator on the next line.
		measuredValue = UnitFormatter.roundToOneDecimal(total).replace(',', '.');
		convertedMeasuredValue = measuredValue.replace('.', UnitFormatter.getDecimalSeparator());
		Localizer localizer = Localizer.getInstance(activity);
		return new String[] {
				localizer.getText(activity, "91") + ": " + convertedMeasuredValue,
				localizer.getText(activity, "5114") + ": " + UnitFormatter.roundToOneDecimal(correction) + ", "
						+ localizer.getText(activity, "5115") + ": " + UnitFormatter.roundToOneDecimal(meal) };
	}

	/** Last suggested bolus with '.' as separator, "" when none. */
	public static String getMeasuredValue() {
		return measuredValue;
	}

	/** Last suggested bolus with the locale's decimal separator. */
	public static String getConvertedMeasuredValue() {
		return convertedMeasuredValue;
	}
}
