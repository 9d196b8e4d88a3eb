/*
 * Checks UnitFormatter's conversions between stored units and display units, InputValidator's
 * range checks, decoding of sensor byte formats, leading-number parsing and a permission check.
 * Each test runs with the default locale set to Germany, so decimals use a comma, and the earlier
 * locale is restored afterwards. ProfileSettings is shared, so each test sets the unit options it
 * relies on.
 */
package com.fennenex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {

	/**
	 * Captured at construction, before setUp changes the default.
	 */
	private final Locale locale = Locale.getDefault();
	private Context context;
	private ProfileSettings profile;

	@Before
	public void setUp() {
		Locale.setDefault(Locale.GERMANY);
		context = RuntimeEnvironment.getApplication();
		profile = ProfileSettings.getInstance(context);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/** Typed glucose is stored in mg/dl and shown back in the profile unit; validation sees mg/dl. */
	@Test
	public void glucoseFollowsTheProfileUnit() {
		profile.setBloodGlucoseUnit(1);
		// In unit 1, typed 5,5 is stored as 99 (5,5 × 18), and 99 / 18 shows as 5,5 again.
		assertEquals("99", UnitFormatter.formatSignedInt("5,5", context));
		assertEquals("5,5", UnitFormatter.convertSingleValue("99", context));
		// A trailing marker survives the conversion, and a non-numeric value such as HI passes
		// through unchanged.
		assertEquals("5,5-", UnitFormatter.convertSingleValue("99-", context));
		assertEquals("HI", UnitFormatter.convertSingleValue("HI", context));
		// 100 / 18 = 5.56, which is within the 0.01 tolerance of 5.55.
		assertEquals(5.55F, UnitFormatter.toPrimaryUnit(100, context), 0.01F);
		// 55,5 becomes 999 and passes, while 0,5 becomes 9 and fails, so the validator sees the
		// stored mg/dl value.
		assertTrue(InputValidator.isValidCount(UnitFormatter.formatSignedInt("55,5", context)));
		assertFalse(InputValidator.isValidCount(UnitFormatter.formatSignedInt("0,5", context)));

		profile.setBloodGlucoseUnit(0);
		assertEquals("120", UnitFormatter.formatSignedInt("120", context));
		assertEquals("120", UnitFormatter.convertSingleValue("120", context));
		// In mg/dl the accepted upper bound is 1000.
		assertTrue(InputValidator.isValidCount("1000"));
		assertFalse(InputValidator.isValidCount("1001"));
	}

	/** Each validator checks the range of its own type code (weight kg 2-250, lbs 5-500, BE grams 1-300). */
	@Test
	public void validatorsUseTheRangeOfTheirTypeCode() {
		// Each pair of assertions sits on one boundary of the range its validator accepts.
		assertTrue(InputValidator.isValidSteps("250"));
		assertFalse(InputValidator.isValidSteps("251"));
		assertTrue(InputValidator.isValidWeight("500"));
		assertFalse(InputValidator.isValidWeight("4"));
		assertTrue(InputValidator.isValidDose("300", context));
		assertFalse(InputValidator.isValidDose("301", context));
		assertTrue(InputValidator.isDate("240/40-240"));
		assertFalse(InputValidator.isDate("241/40-240"));
	}

	/** Carbohydrates are stored in grams and shown in exchange units; weight is stored as kg x100. */
	@Test
	public void carbohydratesAndWeightConvert() {
		// At 12 grams per unit, 2,5 units are stored as 30 grams, and 30 grams show as 2,5.
		profile.setExchangeFactor(12);
		profile.setExchangeUnitEnabled(true);
		assertEquals("30", UnitFormatter.convertRangeForDisplay("2,5", context));
		assertEquals("2,5", UnitFormatter.formatRange("30", 1, context));
		assertEquals("2,5", UnitFormatter.convert("30", 3, context));
		profile.setExchangeUnitEnabled(false);
		// With exchange units off, grams pass through unchanged.
		assertEquals("30", UnitFormatter.convertRangeForDisplay("30", context));

		profile.setKg(true);
		// The stored 6998 is kg × 100 and shows as 69,98 kg. In pounds, 69,98 × 2.2046 = 154,28,
		// shown with one decimal as 154,3.
		assertEquals("69,98", UnitFormatter.formatTwoDecimals("6998", context));
		profile.setKg(false);
		assertEquals("154,3", UnitFormatter.formatConverted("6998", 1, context));
	}

	@Test
	public void decodesSfloatAndBcd() {
		// exponent -5, mantissa 110: 0.0011 kg/l, read as 110 mg/dl
		assertEquals(110, Math.round(UnitFormatter.decodeSfloat((byte) 0xB0, (byte) 0x6E) * 100000f));
		assertEquals(-1F, UnitFormatter.decodeSfloat((byte) 0x0F, (byte) 0xFF), 0F);
		assertEquals(5500F, UnitFormatter.decodeSfloat((byte) 0x20, (byte) 0x37), 0F);
		assertTrue(Float.isNaN(UnitFormatter.decodeSfloat((byte) 0x07, (byte) 0xFF)));
		// Binary-coded decimal: the nibbles 5 and 9 read as 59.
		assertEquals(59, UnitFormatter.decodeBcdByte((byte) 0x59));
		// Padded to two upper-case hex digits.
		assertEquals("0A", UnitFormatter.toPaddedHex((byte) 0x0A, 2));
	}

	@Test
	public void parsesTheLeadingNumber() {
		// Only the leading number is read. A comma or a dot both work, a leading sign is kept and
		// trailing markers are ignored. Empty or non-numeric text gives 0.
		assertEquals(12.5F, UnitFormatter.parseLeadingFloat("12,5-"), 0F);
		assertEquals(-2.5F, UnitFormatter.parseLeadingFloat("-2.5*"), 0F);
		assertEquals(0F, UnitFormatter.parseLeadingFloat(""), 0F);
		assertEquals(0F, UnitFormatter.parseLeadingFloat("abc"), 0F);
		// The integer parse stops at the comma, so 12,9 gives 12 rather than rounding, and a lone
		// minus gives 0.
		assertEquals(12, UnitFormatter.parseLeadingInt("12,9"));
		assertEquals(0, UnitFormatter.parseLeadingInt("-"));
		assertEquals("5,6", UnitFormatter.roundToOneDecimal(5.55F));
		// A whole number drops its decimal, giving "5" rather than "5,0".
		assertEquals("5", UnitFormatter.roundToOneDecimal(5.0F));
		assertFalse(UnitFormatter.isNonZeroValue("0"));
		// 0 does not count as a non-zero value, while 0,5 does.
		assertTrue(UnitFormatter.isNonZeroValue("0,5"));
	}

	/** isPermissionMissing answers true until the permission is granted, as the callers then request it. */
	@Test
	public void isPermissionMissingUntilGranted() {
		// The activity is built without setup, since only its application's permissions are used
		// here.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertTrue(UnitFormatter.isPermissionMissing(activity, Manifest.permission.ACCESS_FINE_LOCATION));
		Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertFalse(UnitFormatter.isPermissionMissing(activity, Manifest.permission.ACCESS_FINE_LOCATION));
	}
}
