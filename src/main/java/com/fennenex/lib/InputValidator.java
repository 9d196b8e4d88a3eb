/*
 * Checks free-text numeric entries held as strings: dates, averages, quantities, counts, doses,
 * steps and weights. Each public check screens the characters through matchesPattern, reduces the
 * text to one number, and tests it against an inclusive window, either inline or via isInRange.
 * Reducing can mean summing, subtracting or averaging around a '+' or '-' where the format allows.
 * An empty string passes every public check.
 */
package com.fennenex.lib;

import android.content.Context;

import app.enums.mapping.ValueRangeType;
import com.fennenex.lib.BleUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputValidator {

	/**
	 * Needs two or three parts split on '/' or '-', digits only, checked by isValidValue as types
	 * 7, 8 and 9 in order. No separator fails, and so does "1/2/3/4" with four parts. "12/" fails
	 * because split drops its empty last part, while "/5" keeps an empty first part, which passes
	 * both checks.
	 */
	public static boolean isDate(String date) {
		if (date.equalsIgnoreCase("")) {
			return true;
		} else {
			String[] dateSplit = null;
			if (date.contains("/") || date.contains("-")) {
				dateSplit = date.split("[\\/\\-]");
			}
			if (dateSplit != null) {
				if (dateSplit.length == 2) {
					if (matchesPattern("^[0-9]*$", dateSplit[0]) && isValidValue(7, dateSplit[0])) {
						if (matchesPattern("^[0-9]*$", dateSplit[1]) && isValidValue(8, dateSplit[1])) {
							return true;
						}
					}
				} else if (dateSplit.length == 3) {
					if (matchesPattern("^[0-9]*$", dateSplit[0]) && isValidValue(7, dateSplit[0])) {
						if (matchesPattern("^[0-9]*$", dateSplit[1]) && isValidValue(8, dateSplit[1])) {
							if (matchesPattern("^[0-9]*$", dateSplit[2]) && isValidValue(9, dateSplit[2])) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Matches the whole input, case-insensitively, after shortcuts keyed to specific rule
	 * literals. Those rules are compared with ==, which holds for identical literals because Java
	 * interns them.
	 */
	private static boolean matchesPattern(String rule, String input) {

		// Dash placeholders: "-", "--", or a number with one or two trailing dashes, such as
		// "12,5-".
		if (rule == "^[0-9,.]*$" && (input.equals("-") || input.equals("--") || input.matches("\\d+(\\,\\d+)?\\-\\-?$"))) {
			return true;
		}

		if (rule == "^[0-9]*$" && (input.matches("\\d+\\/\\d+\\-\\d+$") || input.matches("\\d+\\-\\d+\\/\\d+$"))) {
			return true;
		}

		// Two comma-decimal numbers joined by '+' or '-', each with an optional '*', as in
		// "-3,5*+2".
		if ((rule == "^[0-9,.+-]*$" || rule == "^[a0-9,.+-]*$")
				&& input.matches("\\-?\\d+(\\,\\d+)?\\*?(\\+|\\-)\\d+(\\,\\d+)?\\*?$")) {
			return true;
		}

		// Only the rule without 'a' also takes these forms when they end in '>', as in "4*>".
		if (rule == "^[0-9,.+-]*$" && (input.matches("\\-?\\d+(\\,\\d+)?\\*?(\\+|\\-)\\d+(\\,\\d+)?\\*?\\>$")
				|| input.matches("\\d+(\\,\\d+)?\\*?\\>$"))) {
			return true;
		}

		Pattern pattern = Pattern.compile(rule, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		return matcher.matches();
	}

	/**
	 * Bounds are inclusive and chosen by ValueRangeType.ordinalOf(type); ordinals outside 0 to 9
	 * fail. Because value is an int, the 0.001f lower bound in cases 2 and 3 admits 1 and up.
	 */
	private static boolean isInRange(int type, int value) {
		switch (ValueRangeType.ordinalOf(type)) {
		case 0:
			if (value >= 10 && value <= 1000) {
				return true;
			} else
				return false;
		case 1:
			if (value >= 1 && value <= 300) {
				return true;
			} else
				return false;
		case 2:
			if (value >= 0.001f && value <= 100f) {
				return true;
			} else
				return false;
		case 3:
			if (value >= 0.001f && value <= 150f) {
				return true;
			} else
				return false;
		case 4:
			if (value >= 2 && value <= 250) {
				return true;
			} else
				return false;
		case 5:
			if (value >= 5 && value <= 500) {
				return true;
			} else
				return false;
		case 6:
			if (value >= 70 && value <= 240) {
				return true;
			} else
				return false;
		case 7:
			if (value >= 40 && value <= 140) {
				return true;
			} else
				return false;
		case 8:
			if (value >= 40 && value <= 240) {
				return true;
			} else
				return false;
		case 9:
			if (value >= 1 && value <= 25) {
				return true;
			} else
				return false;
		default:
			return false;
		}
	}

	/**
	 * Empty text passes, and type 1 alone also accepts the dash placeholders. Anything else is
	 * read by UnitFormatter.parseLeadingInt and range-checked under the same type.
	 */
	private static boolean isValidValue(int type, String value) {
		if (value.equalsIgnoreCase("")) {
			return true;
		}
		if (type == 1 && (value.equals("-") || value.equals("--") || value.matches("\\d+(\\,\\d+)?\\-\\-?$"))) {
			return true;
		}
		return isInRange(type, UnitFormatter.parseLeadingInt(value));
	}

	/**
	 * A dash past the first character averages the two parts against 1 to 300, so "3-5" gives 4
	 * and passes. "-5" fails the indexOf check and "3-" fails the length check. Text without a
	 * dash goes to isValidValue as type 2.
	 */
	public static boolean isValidAverage(String ave) {
		if (matchesPattern("^[0-9,.+-]*$", ave)) {
			if (ave.contains("-")) {
				if (ave.indexOf("-", 1) == -1) {
					return false;
				}
				String split[] = ave.split("-");
				if (split.length < 2) {
					return false;
				}
				float num1 = UnitFormatter.parseLeadingFloat(split[0]);
				float num2 = UnitFormatter.parseLeadingFloat(split[1]);
				float num3 = (num1 + num2) / 2;
				if (num3 <= 300 && num3 >= 1) {
					return true;
				} else
					return false;
			} else if (isValidValue(2, ave)) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Accepts 0.001 to 150 after reduction: "5-2" gives 3, and a leading dash with a later '+'
	 * negates the first number. A lone leading dash as in "-5" fails. "5-" splits into one part,
	 * so value stays 0 and fails.
	 */
	public static boolean isValidQuantity150(String quantity) {
		if (matchesPattern("^[a0-9,.+-]*$", quantity)) {
			float value = 0;
			if (quantity.equalsIgnoreCase("")) {
				return true;
			}

			if (quantity.contains("-")) {
				if (quantity.indexOf("-", 1) != -1) {
					String split[] = quantity.split("-");
					if (split.length > 1) {
						float num1 = UnitFormatter.parseLeadingFloat(split[0]);
						float num2 = UnitFormatter.parseLeadingFloat(split[1]);
						value = num1 - num2;
					}
				} else if (quantity.contains("+") && !quantity.endsWith("+")) {
					String split[] = quantity.split("\\+");
					float num1 = UnitFormatter.parseLeadingFloat(split[0]);
					float num2 = UnitFormatter.parseLeadingFloat(split[1]);
					value = -num1 + num2;
				} else {
					return false;
				}
			} else if (quantity.contains("+")) {
				// "4+" would split into just ["4"], leave value at 0 and fail, so a "0" operand is
				// added first.
				if (quantity.matches("\\d+(\\,\\d+)?\\+")) {
					quantity = BleUtils.append(quantity, "0");
				}
				String split[] = quantity.split("\\+");
				if (split.length > 1) {
					float num1 = UnitFormatter.parseLeadingFloat(split[0]);
					float num2 = UnitFormatter.parseLeadingFloat(split[1]);
					value = num1 + num2;
				}
			} else {
				value = UnitFormatter.parseLeadingFloat(quantity);
			}
			if (value >= 0.001f && value <= 150f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The screen's shortcut admits "-", "--" and "12-", and type 1 is the only isValidValue type
	 * that accepts them without parsing.
	 */
	public static boolean isValidCount(String count) {
		if (matchesPattern("^[0-9,.]*$", count)) {
			if (isValidValue(1, count)) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Same steps as isValidQuantity150, but the screen has no 'a', it admits the '>' forms, and
	 * the bound is 100. So "60+50" gives 110 and fails here yet passes there.
	 */
	public static boolean isValidQuantity100(String quantity) {
		if (matchesPattern("^[0-9,.+-]*$", quantity)) {
			float value = 0;
			if (quantity.equalsIgnoreCase("")) {
				return true;
			}

			if (quantity.contains("-")) {
				if (quantity.indexOf("-", 1) != -1) {
					String split[] = quantity.split("-");
					if (split.length > 1) {
						float num1 = UnitFormatter.parseLeadingFloat(split[0]);
						float num2 = UnitFormatter.parseLeadingFloat(split[1]);
						value = num1 - num2;
					}
				} else if (quantity.contains("+") && !quantity.endsWith("+")) {
					String split[] = quantity.split("\\+");
					float num1 = UnitFormatter.parseLeadingFloat(split[0]);
					float num2 = UnitFormatter.parseLeadingFloat(split[1]);
					value = -num1 + num2;
				} else {
					return false;
				}
			} else {

				if (quantity.contains("+")) {
					if (quantity.matches("\\d+(\\,\\d+)?\\+")) {
						quantity = BleUtils.append(quantity, "0");
					}
					String split[] = quantity.split("\\+");
					if (split.length > 1) {
						float num1 = UnitFormatter.parseLeadingFloat(split[0]);
						float num2 = UnitFormatter.parseLeadingFloat(split[1]);
						value = num1 + num2;
					}
				} else {
					value = UnitFormatter.parseLeadingFloat(quantity);
				}
			}

			if (value >= 0.001f && value <= 100f) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A hyphen needs exactly two parts and only the second is checked, so "3-5" tests 5. The grams
	 * are checked as ints against 1..300.
	 */
	public static boolean isValidDose(String dose, Context context) {
		if (dose.equalsIgnoreCase("")) {
			return true;
		}
		if (matchesPattern("^[0-9,.+-]*$", dose)) {
			int units = 0;
			if (dose.contains("-")) {
				String split[] = dose.split("-");
				if (split.length != 2) {
					return false;
				}
				dose = split[1];
				units = UnitFormatter.parseLeadingInt(dose);
			} else if (dose.contains("+")) {
				String split[] = dose.split("\\+");
				if (split.length > 1) {
					int num1 = UnitFormatter.parseLeadingInt(split[0]);
					int num2 = UnitFormatter.parseLeadingInt(split[1]);
					units = num1 + num2;
				}
			} else {
				units = UnitFormatter.parseLeadingInt(dose);
			}

			ProfileSettings settings = ProfileSettings.getInstance(context);
			settings.isExchangeUnitEnabled();
			return isInRange(2, units);
		}
		return false;
	}

	/**
	 * Fractional input is truncated before the 2..250 check, e.g. "7,9" parses as 7.
	 */
	public static boolean isValidSteps(String steps) {
		if (steps.equalsIgnoreCase("")) {
			return true;
		}
		int stepCount = (int) UnitFormatter.parseLeadingFloat(steps);
		if (matchesPattern("^[0-9,.]*$", steps)) {
			if (isInRange(5, stepCount)) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Same screen as isValidCount, then isValidValue as type 6.
	 */
	public static boolean isValidWeight(String weight) {
		if (matchesPattern("^[0-9,.]*$", weight)) {
			if (isValidValue(6, weight)) {
				return true;
			} else
				return false;
		} else
			return false;
	}

}
