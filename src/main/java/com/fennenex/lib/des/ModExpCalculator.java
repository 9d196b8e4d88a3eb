package com.fennenex.lib.des;

public class ModExpCalculator {
	private BigNum publicExponent, modulus;
	
	public ModExpCalculator() {
		publicExponent = new BigNum(65537L);
		modulus = new BigNum(1152921501104420731L);
	}
	
	public long modPow(long lv) {
		BigNum n = new BigNum(lv);
		n = n.modPow(publicExponent, modulus);
		return n.toLong();
	}
}
