/*
 * Raises a long to the fixed exponent 65537 modulo a fixed modulus; the result is the non-negative
 * remainder, which fits in a long because the modulus does.
 */
package com.fennenex.lib.des;

import java.math.BigInteger;

public class ModExpCalculator {
	private BigInteger publicExponent, modulus;
	
	public ModExpCalculator() {
		publicExponent = BigInteger.valueOf(65537L);
		modulus = BigInteger.valueOf(1152921501104420731L);
	}
	
	public long modPow(long lv) {
		BigInteger n = BigInteger.valueOf(lv);
		n = n.modPow(publicExponent, modulus);
		return n.longValue();
	}
}
