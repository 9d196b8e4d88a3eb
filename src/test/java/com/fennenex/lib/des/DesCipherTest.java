package com.fennenex.lib.des;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DesCipherTest {

	private static final long KEY = -5778714999045242274L;

	/** A stored date token (yyyymmdd << 31 | check sum) is read back as the checker reads it. */
	@Test
	public void tokenSurvivesTheSixtyBitForm() {
		LicenceDecoder bits = new LicenceDecoder();
		DesCipher des = new DesCipher();
		for (long date = 20240100; date < 20240130; date++) {
			// The date is below 2^25, so even shifted by 31 the token stays under 2^56 and fits
			// the sixty-bit form.
			long token = (date << 31) | (date * 7919 & 0x7FFFFFFF);
			long stored = bits.bitsToLong(des.encrypt(token, KEY));
			// Encryption must change the token.
			assertNotEquals(token, stored);
			assertEquals(token, bits.bitsToLong(des.decrypt(stored, KEY)));
		}
	}
}
