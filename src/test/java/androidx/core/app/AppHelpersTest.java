/*
 * Checks AppHelpers' conventions with worked values: yyyymmdd dates and hhmm times held as plain
 * ints, Calendar conversions, date and time text that follows AppSettings2, and a little-endian
 * stream format for ints, floats and strings.
 */
package androidx.core.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fennenex.lib.AppSettings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

	@Test
	public void datesRoundTripAndCount() {
		assertEquals(20240229, AppHelpers.dateOf(AppHelpers.midnightOf(20240229)));
		assertEquals(20240305, AppHelpers.makeDate(2024, 3, 5));
		// chart keys are yyyymmddhhmm
		assertEquals("202403051430", AppHelpers.editStamp(AppHelpers.calendarOfStamp(202403051430L)));
		// month files: Calendar month 2 is March
		assertEquals("2024_03", AppHelpers.monthKey(2024, 2));
		// days between a date and a yyyymmdd date, either way round (age = days / 365)
		assertEquals(365, AppHelpers.daysBetween(AppHelpers.midnightOf(20240101), 20241231));
		// 1 January to 31 December 2024 is 365 days apart because the leap year has 366 days.
		assertEquals(365, AppHelpers.daysBetween(AppHelpers.midnightOf(20241231), 20240101));
		// seconds between midnights are whole days
		assertEquals(2 * 86400, AppHelpers.wallSecondsBetween(AppHelpers.midnightOf(20240301), AppHelpers.midnightOf(20240228)));
		// secondsBetween subtracts its second argument from its first, so 9:00 against 10:00 gives
		// -3600.
		assertEquals(-3600, AppHelpers.secondsBetween(AppHelpers.calendarAt(20240305, 9, 0, 0), AppHelpers.calendarAt(20240305, 10, 0, 0)));
		// last-read timestamps are seconds since 1970
		assertEquals(AppHelpers.midnightOf(20240305).getTimeInMillis() / 1000 + 8 * 3600 + 15 * 60, AppHelpers.epochSeconds(20240305, 815));
	}

	@Test
	public void timesShiftAcrossMidnightAndRound() {
		// shiftTime adds minutes to an hhmm time and carries into the hour: 1030 plus 45 is 1115,
		// while 2358 plus 5 wraps to 3 (00:03) and 2 minus 5 wraps back to 2357.
		assertEquals(1115, AppHelpers.shiftTime(1030, 45));
		assertEquals(3, AppHelpers.shiftTime(2358, 5));
		assertEquals(2357, AppHelpers.shiftTime(2, -5));
		// Rounding goes to the nearest quarter: 1352 is 7 minutes past 1345 and goes down, 1353 is
		// 7 minutes before 1400 and goes up.
		assertEquals(1345, AppHelpers.roundToQuarterHour(1352));
		assertEquals(1400, AppHelpers.roundToQuarterHour(1353));
		// 2359 is nearer midnight but still gives 2345, so rounding stays within the same day.
		assertEquals(2345, AppHelpers.roundToQuarterHour(2359));
	}

	@Test
	public void dateAndTimeTextFollowSettings() {
		Context context = RuntimeEnvironment.getApplication();
		AppSettings2 settings = AppSettings2.getInstance(context);
		// AppSettings2 is a shared singleton, so the assertions depend on this order: day-first,
		// 24-hour output first, then both switched.
		settings.setUsDateFormat(false);
		settings.setAmPm(false);
		assertEquals("05.03.2024", AppHelpers.dateText(20240305, context));
		assertEquals("05.03.2024", AppHelpers.dateText(AppHelpers.midnightOf(20240305), context));
		assertEquals("14:05", AppHelpers.timeText(1405, context));
		settings.setUsDateFormat(true);
		settings.setAmPm(true);
		assertEquals("03-05-2024", AppHelpers.dateText(2024, 3, 5, context));
		assertEquals("2:05 PM", AppHelpers.timeText(1405, context));
		assertEquals("12:00 AM", AppHelpers.timeText(0, context));
	}

	@Test
	public void streamValuesRoundTripLittleEndian() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AppHelpers.writeInt(out, 258);
		AppHelpers.writeString(out, "Bolus \u00fc");
		AppHelpers.writeFloat(out, 1.5f);
		AppHelpers.writeInt(out, -1);
		byte[] bytes = out.toByteArray();
		// 258 is 0x0102 and its low byte comes first, so writeInt is little-endian.
		assertEquals(2, bytes[0]);
		assertEquals(1, bytes[1]);
		InputStream in = new ByteArrayInputStream(bytes);
		assertEquals(258, AppHelpers.readInt(in));
		assertEquals("Bolus \u00fc", AppHelpers.readString(in));
		// writeFloat writes the float's raw int bits, so readInt plus Float.intBitsToFloat
		// restores 1.5 exactly.
		assertEquals(1.5f, Float.intBitsToFloat(AppHelpers.readInt(in)), 0f);
		assertEquals(-1, AppHelpers.readInt(in));
	}
}
