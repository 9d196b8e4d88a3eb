/*
 * Formats numbers by delegating to the default-locale NumberFormat, and rounds floats half-up
 * without grouping; parsing always returns null.
 */
package com.fennenex.lib;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class PlainNumberFormat extends NumberFormat {

	private NumberFormat nf;

	public PlainNumberFormat() {
		super();
		nf = NumberFormat.getInstance();
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo,
			FieldPosition pos) {
		return nf.format(number, toAppendTo, pos);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo,
			FieldPosition pos) {
		return nf.format(number, toAppendTo, pos);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return null;
	}

	public String formatFloat(float f) {
		nf.setMaximumFractionDigits(getMaximumFractionDigits());
		nf.setGroupingUsed(false);
		// new BigDecimal(f) takes the float's exact binary value and HALF_UP rounds it first: with
		// 0 fraction digits, 2.5f gives "3". Grouping stays off for later format calls.
		BigDecimal bd = new BigDecimal(f);
		bd = bd.setScale(getMaximumFractionDigits(), BigDecimal.ROUND_HALF_UP);
		return (nf.format(bd.doubleValue()));
	}
}
