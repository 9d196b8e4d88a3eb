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
public class LTest {

	@Test
	public void datesRoundTripAndCount() {
		assertEquals(20240229, l.B(l.x(20240229)));
		assertEquals(20240305, l.u(2024, 3, 5));
		// chart keys are yyyymmddhhmm
		assertEquals("202403051430", l.D(l.z(202403051430L)));
		// month files: Calendar month 2 is March
		assertEquals("2024_03", l.L(2024, 2));
		// days between a date and a yyyymmdd date, either way round (age = days / 365)
		assertEquals(365, l.v(l.x(20240101), 20241231));
		assertEquals(365, l.v(l.x(20241231), 20240101));
		// seconds between midnights are whole days
		assertEquals(2 * 86400, l.w(l.x(20240301), l.x(20240228)));
		assertEquals(-3600, l.J(l.y(20240305, 9, 0, 0), l.y(20240305, 10, 0, 0)));
		// last-read timestamps are seconds since 1970
		assertEquals(l.x(20240305).getTimeInMillis() / 1000 + 8 * 3600 + 15 * 60, l.K(20240305, 815));
	}

	@Test
	public void timesShiftAcrossMidnightAndRound() {
		assertEquals(1115, l.a(1030, 45));
		assertEquals(3, l.a(2358, 5));
		assertEquals(2357, l.a(2, -5));
		assertEquals(1345, l.I(1352));
		assertEquals(1400, l.I(1353));
		assertEquals(2345, l.I(2359));
	}

	@Test
	public void dateAndTimeTextFollowSettings() {
		Context context = RuntimeEnvironment.getApplication();
		AppSettings2 settings = AppSettings2.getInstance(context);
		settings.setUsDateFormat(false);
		settings.setAmPm(false);
		assertEquals("05.03.2024", l.p(20240305, context));
		assertEquals("05.03.2024", l.n(l.x(20240305), context));
		assertEquals("14:05", l.A(1405, context));
		settings.setUsDateFormat(true);
		settings.setAmPm(true);
		assertEquals("03-05-2024", l.o(2024, 3, 5, context));
		assertEquals("2:05 PM", l.A(1405, context));
		assertEquals("12:00 AM", l.A(0, context));
	}

	@Test
	public void streamValuesRoundTripLittleEndian() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		l.Y(out, 258);
		l.Z(out, "Bolus \u00fc");
		l.X(out, 1.5f);
		l.Y(out, -1);
		byte[] bytes = out.toByteArray();
		assertEquals(2, bytes[0]);
		assertEquals(1, bytes[1]);
		InputStream in = new ByteArrayInputStream(bytes);
		assertEquals(258, l.T(in));
		assertEquals("Bolus \u00fc", l.U(in));
		assertEquals(1.5f, Float.intBitsToFloat(l.T(in)), 0f);
		assertEquals(-1, l.T(in));
	}
}
