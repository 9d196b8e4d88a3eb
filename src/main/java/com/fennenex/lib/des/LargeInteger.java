/*
 * A NumberBase subclass whose text form comes from a BigNum built from itself and radix, which
 * both constructors set to 1.
 */
package com.fennenex.lib.des;

public class LargeInteger extends NumberBase {
	int radix;

	LargeInteger() {
		super();
		radix = 1;
	}
	
	LargeInteger(int sz) {
		super(sz);
		radix = 1;
	}

	@Override
	public String toString() {
		return String.valueOf(new BigNum(this, radix));
	}
}
