/*
 * Checks the local licence check. A transaction number with a correct check digit but a wrong key
 * is refused, both through validate and through isLicensed reading the three values from the
 * settings. Inputs of the wrong form are refused either by a false result or by LicenceException.
 */
package com.fennenex.lib.des;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.fennenex.lib.AppSettings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseKeyValidatorTest {

	private static final String SERIAL = "A1B2C3D4E5";
	private static final String WRONG_KEY = "ACD-EFG-HIJ-KLM";

	/** The check digit rule: weights 10 down to 2 over the nine characters, sum mod 9. */
	private static String withCheckDigit(String nine, int shift) {
		// Weights apply to char codes, not digit values. For "M12345678" the sum is 10*77 + 9*49 +
		// ... + 2*56 = 3038, and 3038 mod 9 = 5, giving "M123456785". A shift of 1 gives
		// "M123456786", a wrong check digit.
		long sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += (10 - i) * nine.charAt(i);
		}
		return nine + (sum + shift) % 9;
	}

	private static void assertRefused(String serial, String transaction, String key) {
		try {
			assertFalse(new LicenseKeyValidator().validate(serial, transaction, key));
		} catch (LicenceException refused) {
			// refused as well
		}
	}

	@Test
	public void typedWrongKeyIsRefusedByTheLocalCheck() throws Exception {
		String transaction = withCheckDigit("M12345678", 0);
		// The number here is well formed, so validate must answer false rather than throw: an
		// exception would fail this test.
		assertFalse(new LicenseKeyValidator().validate(SERIAL, transaction, WRONG_KEY));

		// Main's start-up check reads the same three values from the settings.
		Context context = RuntimeEnvironment.getApplication();
		AppSettings2.getInstance(context).setSerialNumber(SERIAL);
		AppSettings2.getInstance(context).setTransaktionsNummer(transaction);
		AppSettings2.getInstance(context).setLizenzNummer(WRONG_KEY);
		assertFalse(new LicenseKeyValidator().isLicensed(context));
	}

	@Test
	public void transactionNumberNeedsTheFormAndCheckDigit() {
		assertRefused(SERIAL, withCheckDigit("M12345678", 1), WRONG_KEY);
		assertRefused(SERIAL, withCheckDigit("X12345678", 0), WRONG_KEY);
		assertRefused(SERIAL, "M1234567", WRONG_KEY);
		assertRefused("A1B2C3", withCheckDigit("M12345678", 0), WRONG_KEY);
		assertRefused(SERIAL, withCheckDigit("M12345678", 0), "ACD-EFG-HIJ");
	}
}
