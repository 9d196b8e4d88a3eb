/*
 * Checks whether a licence number belongs to a given serial number and transaction number.
 * checkKeyParts checks the lengths and the transaction check digit, hashes the serial and
 * transaction numbers into a hex string, pads it with check characters to 11 characters, groups it
 * with dashes and appends a checksum digit. deriveCode transforms the supplied licence number
 * through modular exponentiation and DES decryption. The two results are compared in
 * LicenceDecoder's encoded form. isLicensed reads the three values from AppSettings2, while
 * validate takes them as arguments.
 */
package com.fennenex.lib.des;

import android.content.Context;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;

import com.fennenex.lib.BleUtils;

public class LicenseKeyValidator {
	private static final char[] hexDigits = { 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', 
		'9', 'A', 'B', 'C', 'D', 'E', 'F' 
	};

	/**
	 * Only a 10-character serial, a 10-character transaction number starting with 'M' and a
	 * 15-character licence number get past these checks; any other input returns false before any
	 * hashing.
	 */
	private boolean checkKeyParts(String serialNbr, String tranNbr, String licNbr) throws LicenceException {
		boolean gen_mode = false;
		String new_licNbr = null;
		if ((tranNbr.length() != 10) || (serialNbr.length() != 10)
				|| (licNbr.length() != 15)) return false;
		if (tranNbr.charAt(0) != 'M') return false; // transaction IDs start with 'M'

		LicenceDecoder decoder = new LicenceDecoder();
		// hash for transaction number produces the license number
		if (tranNbr.length() == 10 && licNbr.length() == 15) {
			char[] lastChar = tranNbr.substring(tranNbr.length()-1).toCharArray();
				// The last character of the transaction number is its check digit and must equal
				// checksumDigit of the first nine characters; otherwise new_licNbr stays null.
				int crc = lastChar[0] - '0';
				String transWithoutChk = tranNbr.substring(0, tranNbr.length()-1);
				if (crc == checksumDigit(transWithoutChk)) {
					// check sum of transaction number is correct
					// the serial number is part of the hash
					String toBeHashed = BleUtils.concat(serialNbr, tranNbr);
					// generate the license number out of the transaction number
					String[] licFour = new String[1];
					// One-element arrays let insertCheckChar change the string and the digit and
					// letter counts in place.
					int[] numCount = new int[1];
					numCount[0] = 0;
					int[] azazCount = new int[1];
					azazCount[0] = 0;
					// Each character is XORed with 77 when the hashed string starts with 'X' and
					// with 0 otherwise; the catch covers an empty string.
					int diff = 77;
					int hashLength = toBeHashed.length();
					try {
						diff = (toBeHashed.charAt(0) == 'X') ?
								77 : 0;
					} catch (Exception ex) {
						diff = 0;
					}
					long rval = 0;
					// Odd 1-based positions are weighted by the cube of their position and even
					// ones by the cube of their distance from the end; for a 20-character input
					// the first character gets weight 1 and the second 19^3 = 6859.
					for (int i=0; i<hashLength; i++) {
						if (((i+1) % 2) == 0) {
							rval += (((hashLength-i)*(hashLength-i)*(hashLength-i))
									* ((short)toBeHashed.charAt(i)^diff)
									% 0x7FFFFFFF) % 0x7FFFFFFF;
						} else {
							rval += (((i+1)*(i+1)*(i+1))
									* ((short)toBeHashed.charAt(i)^diff)
									% 0x7FFFFFFF) % 0x7FFFFFFF;
						}
					}
					licFour[0] = longToUnsignedHex(rval);
					// Hex strings of 13 or more characters are cut to their first 11.
					if (licFour[0].length() -1 >= 12) {
						licFour[0] = licFour[0].substring(0, 11);
					}
					// Counts decimal digits against hex letters A-F; insertCheckChar uses these
					// counts to choose what to insert.
					for (int i=0; i<licFour[0].length(); i++) {
						try {
							Integer.parseInt(String.valueOf(licFour[0].charAt(i)));
							++numCount[0];
						} catch (Exception ex) {
							++azazCount[0];
						}
					}
					// A hash shorter than 9 characters first gets one check character at the front
					// and one just before its last character.
					if (licFour[0].length() < 9) {
						insertCheckChar(licFour, 1,
								numCount, azazCount);
						insertCheckChar(licFour, licFour[0].length(),
								numCount, azazCount);
					}
					// Check characters are then inserted from the end backwards, two positions
					// apart, until the string has 11 characters; when idx goes negative it wraps
					// around by the current length.
					int idx = licFour[0].length() -1;
					while (licFour[0].length() < 11) {
						insertCheckChar(licFour, idx+1,
								numCount, azazCount);
						if (0 > (idx -= 2))
								idx += licFour[0].length();
					}
					// licence number format is as follows:
					// (chars 1-3) - (chars 4-6) - (chars 7-9) - (chars 10-11)
					String lpat = licFour[0].substring(0, 3);
					lpat += "-";
					lpat += licFour[0].substring(3, 6);
					lpat += "-";
					lpat += licFour[0].substring(6, 9);
					lpat += "-";
					lpat += licFour[0].substring(9, 11);
					licFour[0] = lpat;
					// 11 characters, three dashes and this digit make the 15 characters required
					// of licNbr.
					int csum = checksumDigit(licFour[0]);
					new_licNbr = licFour[0] + csum;
				} else {
					new_licNbr = null;
				}
		} else {
			new_licNbr = null;
		}
		// Both sides pass through LicenceDecoder so they are compared in the same encoded form;
		// the second attempt repeats the derivation with gen_mode, which sets bit 32 before
		// decryption.
		String dechifriert = deriveCode(licNbr, gen_mode, decoder);
		String test = decoder.encodeLicence(decoder.decodeLicence(new_licNbr));
		if (test.equals(dechifriert)) return true;
		if (test.equals(deriveCode(licNbr, true, decoder))) return true;
		return false;
	}

	/**
	 * Decodes the licence number to a long and raises it to the fixed exponent modulo the fixed
	 * modulus. It optionally sets bit 32, DES-decrypts the value with a fixed key into a bit array
	 * and re-encodes the resulting long.
	 */
	private String deriveCode(String licNbr, boolean gen_mode,
			LicenceDecoder decoder) throws LicenceException {
		long lizenz_code = decoder.decodeLicence(licNbr);
		ModExpCalculator mec = new ModExpCalculator();
		long bl = mec.modPow(lizenz_code);
		if (gen_mode) {
			bl = bl | (1L << 32); 
		}
		// decrypt the bits of bl
		DesCipher cIP = new DesCipher();
		long bits = decoder.bitsToLong(cIP.decrypt(bl,
				-6066929601824707635L));
		// bits to hex dots
		return decoder.encodeLicence(bits);
	}

	private void insertCheckChar(String[] licFour, int idx,
			int[] numCount,
			int[] azazCount) {
	    // A digit is inserted when digits are fewer than letters, otherwise a letter, which pulls
	    // the two counts toward balance; either way the new character goes at 0-based index idx-1.
	    if (numCount[0] < azazCount[0]) {
	    	int prefixL = idx-1;
	    	String prefix = UnitFormatter.truncateTo(licFour[0], prefixL);
	    	// last digit of idx*azazCount
	    	int v = idx*azazCount[0];
	    	String cc = String.valueOf(v);
	    	if (1 < cc.length()) {
	    		cc = cc.substring(cc.length()
	    				-1);
	    	}
	    	licFour[0] = prefix + cc + licFour[0].substring(prefixL,
	    			licFour[0].length());
	    	++numCount[0];
	    } else {
	    	// The letter is 'Z' minus (idx*azazCount mod 9), so it lies in 'R'..'Z'; idx 3 with
	    	// azazCount 2 gives 6 and inserts 'T'.
	    	licFour[0] = UnitFormatter.truncateTo(licFour[0],
	    			idx-1)
				+ (char)('Z'-(idx*azazCount[0]%9))
				+ licFour[0].substring(idx-1,
						licFour[0].length());
	    	++azazCount[0];
	    }
	}

	/**
	 * Weights each character code by its distance from the end plus one; for "12" this is 3*49 +
	 * 2*50 = 247, and 247 % 9 gives 4.
	 */
	private int checksumDigit(String kl) {
		// calc checksum from char values
		long nr = 0;
		for (int i=0; i<kl.length(); i++) {
			nr += (kl.length()-i+1)
					* ((short)kl.charAt(i));
		}
		// returns always 0...8
		return (int)nr%9;
	}

	/**
	 * Converts long to "unsigned" hex string so that negative values won't result
	 * in string starting with "-" chars.
	 */
	private String longToUnsignedHex(long l) {
		// Writes hex digits from the low nibble upward into the end of the buffer, and a long has
		// at most 16 of them: 255 gives "FF" and -1 gives sixteen 'F's, while the do-while still
		// yields "0" for 0.
		char[] buf = new char[64];
		int length = 0;
		int i = 64;
		do {
			buf[--i] = hexDigits[(int) (l & 0xF)];
			l >>>= 4;
		} while (l != 0);
		length = 64 - i;
		return new String(buf, i, length);
	}

	// api
	public boolean isLicensed(Context ctx) throws LicenceException {
		// Reads the serial, transaction and licence numbers from AppSettings2 and returns the
		// result of checkKeyParts; a LicenceException from decoding propagates to the caller.
		if (!checkKeyParts(AppSettings2.getInstance(ctx).getSerialNumber(),
				AppSettings2.getInstance(ctx).getTransaktionsNummer(),
				AppSettings2.getInstance(ctx).getLizenzNummer()))
				return false;
		return true;
	}

	public boolean validate(String serialNbr, String tranNbr, String licNbr
			) throws LicenceException {
		return checkKeyParts(serialNbr, tranNbr, licNbr);
	}
}
