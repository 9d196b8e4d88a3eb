package androidx.core.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.widget.TextView;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.text.Localizer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's date, time, stream and import-message helpers. Dates are yyyymmdd ints, times hhmm
 * ints; the stream members read and write little-endian like the month files.
 */
public class AppHelpers {

	/**
	 * Service UUID of the serial-port socket that connectBondedDevice opens.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** mg/dl per mmol/l, as the rest of the app converts. */
	private static final float MMOL_FACTOR = 18.0182f;

	// ---- dates ----

	/** The date of a calendar as yyyymmdd. */
	public static int dateOf(Calendar c) {
		// Calendar.MONTH is 0-based, so the +1 gives the 1..12 month makeDate expects.
		return makeDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** yyyymmdd from a year, a month 1..12 and a day. */
	public static int makeDate(int year, int month, int day) {
		// There is no range check, so any month and day still give a number; month 3 and day 5,
		// for example, add 305.
		return year * 10000 + month * 100 + day;
	}

	/** Midnight of a yyyymmdd date. */
	public static Calendar midnightOf(int date) {
		return calendarAt(date, 0, 0, 0);
	}

	/** A yyyymmdd date at the given hour, minute and second. */
	public static Calendar calendarAt(int date, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// Clearing drops the current time's fields, including milliseconds, that getInstance
		// filled in, so two calls for the same date compare equal.
		c.clear();
		// Splits yyyymmdd apart and makes the month 0-based again. The calendar is lenient by
		// default, so a day out of range rolls into the next month.
		c.set(date / 10000, (date / 100) % 100 - 1, date % 100, hour, minute, second);
		return c;
	}

	/** A yyyymmddhhmm key (as the chart timestamps hold it) as a calendar. */
	public static Calendar calendarOfStamp(long stamp) {
		// The last four digits are hhmm; a stamp ending in 0930 gives 9:30.
		int hhmm = (int) (stamp % 10000L);
		return calendarAt((int) (stamp / 10000L), hhmm / 100, hhmm % 100, 0);
	}

	/** Today as yyyymmdd. */
	public static int today() {
		return dateOf(Calendar.getInstance());
	}

	/** Month-file key of a year and a 0-based month (Calendar.MONTH): "yyyy_mm" with mm 01..12. */
	public static String monthKey(int year, int month0) {
		int month = month0 + 1;
		return year + (month < 10 ? "_0" : "_") + month;
	}

	/** Seconds from b to a, counted on the wall clock so that whole days stay multiples of 86400. */
	public static int wallSecondsBetween(Calendar a, Calendar b) {
		// The zone and DST offsets cancel a clock change between a and b, so a day across it still
		// counts 86400 seconds, not 82800 or 90000.
		return (int) ((wallMillis(a) - wallMillis(b)) / 1000L);
	}

	/** Whole days between the date of a calendar and a yyyymmdd date, either way round. */
	public static int daysBetween(Calendar c, int date) {
		// Both dates become UTC epoch days, so DST never shifts the count and the time of day of c
		// is ignored.
		return Math.abs(epochDay(dateOf(c)) - epochDay(date));
	}

	/** Seconds from "from" to "to". */
	public static int secondsBetween(Calendar to, Calendar from) {
		// This is real elapsed time, so across a DST change a day is 3600 seconds short or long,
		// unlike wallSecondsBetween.
		return (int) ((to.getTimeInMillis() - from.getTimeInMillis()) / 1000L);
	}

	/** Days of the trend period (AppSettings2 TrendZeitraum, one bit per list entry from bit 1). */
	public static int trendDays(Context context) {
		int mask = AppSettings2.getInstance(context).getTrendZeitraum();
		int[] days = { 1, 7, 14, 30, 45, 60, 90, 180 };
		for (int i = 0; i < days.length; i++) {
			// Bit 0 is unused and bit i+1 selects days[i]; mask 4 gives 7 days. The lowest set bit
			// wins.
			if ((mask & (1 << (i + 1))) != 0) {
				return days[i];
			}
		}
		// A mask with no matching bit, 0 included, falls back to one day.
		return days[0];
	}

	/** 12-character edit stamp yyyyMMddHHmm. */
	public static String editStamp(Calendar c) {
		// 9:05 adds "0905" to the eight date digits.
		return String.format(Locale.US, "%08d%02d%02d", dateOf(c), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/** Date text of a calendar. */
	public static String dateText(Calendar c, Context context) {
		return dateText(dateOf(c), context);
	}

	/** Date text of a year, a month 1..12 and a day. */
	public static String dateText(int year, int month, int day, Context context) {
		return dateText(makeDate(year, month, day), context);
	}

	/** Date text of a yyyymmdd date: dd.mm.yyyy, or mm-dd-yyyy in the US date format. */
	public static String dateText(int date, Context context) {
		int year = date / 10000;
		int month = (date / 100) % 100;
		int day = date % 100;
		if (AppSettings2.getInstance(context).isUsDateFormat()) {
			return String.format(Locale.US, "%02d-%02d-%04d", month, day, year);
		}
		return String.format(Locale.US, "%02d.%02d.%04d", day, month, year);
	}

	/** Spoken form of a text holding a date in the app's format: the date is written out in full. */
	public static String spokenDate(String text) {
		// Only the first separator decides the order; the second accepts either. Only the first
		// date in the text is replaced.
		Matcher m = Pattern.compile("(\\d{1,2})([.-])(\\d{1,2})[.-](\\d{4})").matcher(text);
		if (!m.find()) {
			return text;
		}
		int first = Integer.parseInt(m.group(1));
		int second = Integer.parseInt(m.group(3));
		// '-' means the month-day-year order dateText writes for the US format; '.' means
		// day.month.year.
		boolean us = m.group(2).equals("-");
		Calendar c = midnightOf(makeDate(Integer.parseInt(m.group(4)), us ? first : second, us ? second : first));
		// Long format of the device locale, not of the app's date setting.
		String spoken = DateFormat.getDateInstance(DateFormat.LONG).format(c.getTime());
		return text.substring(0, m.start()) + spoken + text.substring(m.end());
	}

	// ---- times ----

	/** Time text of hhmm: HH:mm, or h:mm AM/PM with the 12 h setting. */
	public static String timeText(int time, Context context) {
		int hour = time / 100;
		int minute = time % 100;
		if (AppSettings2.getInstance(context).isAmPm()) {
			// Hours 0 and 12 both show as 12: 0000 gives 12:00 AM and 1330 gives 1:30 PM.
			int h12 = hour % 12 == 0 ? 12 : hour % 12;
			return String.format(Locale.US, "%d:%02d %s", h12, minute, hour < 12 ? "AM" : "PM");
		}
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	/** Now as hhmm. */
	public static int nowTime() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
	}

	/** hhmm shifted by some minutes, wrapping around midnight. */
	public static int shiftTime(int time, int minutes) {
		// Java's % keeps a negative sign, hence the correction below; 0010 shifted by -20 gives
		// -10, then 1430 minutes, which is 2350.
		int total = ((time / 100) * 60 + time % 100 + minutes) % 1440;
		if (total < 0) {
			total += 1440;
		}
		return (total / 60) * 100 + total % 60;
	}

	/** hhmm rounded to the nearest quarter hour, staying within the day. */
	public static int roundToQuarterHour(int time) {
		int total = (time / 100) * 60 + time % 100;
		// Adding 7 before the division rounds 7 minutes down and 8 up, so 1008 becomes 1015. The
		// cap at 23:45 keeps 23:53 from becoming 24:00.
		total = Math.min(((total + 7) / 15) * 15, 23 * 60 + 45);
		return (total / 60) * 100 + total % 60;
	}

	// ---- streams ----

	public static int readInt(InputStream in) throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		// Valid bytes are 0..255, so any -1 from read makes the OR negative.
		if ((b0 | b1 | b2 | b3) < 0) {
			throw new EOFException();
		}
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	/** A string: int32 byte length, then the UTF-8 bytes. */
	public static String readString(InputStream in) throws IOException {
		int length = readInt(in);
		if (length < 0) {
			throw new IOException("Invalid string length: " + length);
		}
		byte[] buf = new byte[length];
		int r = 0;
		// read may return fewer bytes than asked, so it loops until the full length is in.
		while (r < length) {
			int n = in.read(buf, r, length - r);
			if (n < 0) {
				throw new EOFException();
			}
			r += n;
		}
		return new String(buf, StandardCharsets.UTF_8);
	}

	public static void writeInt(OutputStream out, int value) throws IOException {
		// write keeps only the low 8 bits, so the shifts emit the bytes low first, as readInt
		// expects.
		out.write(value);
		out.write(value >> 8);
		out.write(value >> 16);
		out.write(value >> 24);
	}

	public static void writeString(OutputStream out, String value) throws IOException {
		// null is written as an empty string and reads back as "".
		byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
		writeInt(out, bytes.length);
		out.write(bytes);
	}

	public static void writeFloat(OutputStream out, float value) throws IOException {
		writeInt(out, Float.floatToIntBits(value));
	}

	// ---- glucose and statistics ----

	/** Glucose band limits in mg/dl: 0 target min, 1 target middle, 2 target max, 3 upper limit. */
	public static float glucoseLimit(int band, Context context) {
		ProfileSettings profile = ProfileSettings.getInstance(context);
		int min = profile.getBloodGlucoseTargetMin();
		int max = profile.getBloodGlucoseTargetMax();
		switch (band) {
		case 0:
			return min;
		case 1:
			// Integer division rounds the middle down; 70 and 181 give 125.
			return min + (max - min) / 2;
		case 2:
			return max;
		default:
			return profile.getBloodGlucoseLimitMax();
		}
	}

	/** A whole mg/dl value as text in the profile's unit. */
	public static String wholeGlucoseText(int mgdl, Context context) {
		return glucoseText(mgdl, context);
	}

	/** A mg/dl quantity (value, deviation, rise) as text in the profile's unit. */
	public static String glucoseText(float mgdl, Context context) {
		if (ProfileSettings.getInstance(context).getBloodGlucoseUnit() == 0) {
			// Unit 0 is mg/dl, shown whole. Any other unit is converted to mmol/l with at most one
			// decimal in the device locale's separator.
			return String.valueOf(Math.round(mgdl));
		}
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);
		return df.format(mgdl / MMOL_FACTOR);
	}

	/** An amount such as insulin units; parts joined by '+' are added ("4+2" is 6). */
	public static float sumAmount(String value) {
		float sum = 0;
		// A part that is empty or not a number adds 0.
		String[] parts = value.split("\\+");
		for (int i = 0; i < parts.length; i++) {
			sum += leadingNumber(parts[i]);
		}
		return sum;
	}

	/** The leading number of a stored value (comma or point), 0 if there is none. */
	public static float leadingNumber(String value) {
		// Only a leading number counts: "4,5 u" gives 4.5 and "abc" gives 0.
		Matcher m = Pattern.compile("^\\s*(-?\\d+(?:[.,]\\d+)?)").matcher(value);
		if (!m.find()) {
			return 0;
		}
		return Float.parseFloat(m.group(1).replace(',', '.'));
	}

	/**
	 * Value axis of a chart with five labels at 1/6 .. 5/6 of its height: from the smallest and
	 * largest of values, min[0] and max[0] get the axis bounds and labels the five marks. Without
	 * values the given titles stay the marks.
	 */
	public static void layoutValueAxis(Vector values, int scale, int[] min, int[] max, String[] titles, TextView[] labels,
			int shift, Context context) {
		float lo = Float.MAX_VALUE;
		float hi = -Float.MAX_VALUE;
		for (int i = 0; i < values.size(); i++) {
			float f = ((Number) values.elementAt(i)).floatValue();
			lo = Math.min(lo, f);
			hi = Math.max(hi, f);
		}
		String[] marks = titles;
		int first;
		int step;
		if (values.isEmpty()) {
			// Without values the first and last titles set the range, with a step of a quarter of
			// their span.
			first = (int) leadingNumber(titles[0]);
			step = ((int) leadingNumber(titles[titles.length - 1]) - first) / 4;
		} else {
			// The step is at least 1, so equal values still spread the marks, and ceil keeps the
			// fifth mark at or above the largest value. lo 80 and hi 190 give step 28 and marks 80
			// to 192.
			step = Math.max(1, (int) Math.ceil((hi - lo) / 4f));
			first = (int) Math.floor(lo);
			marks = new String[5];
			for (int i = 0; i < 5; i++) {
				marks[i] = String.valueOf(first + i * step);
			}
		}
		// The bounds lie one step beyond the first and fifth mark, so the marks sit at 1/6..5/6;
		// step 28 from 80 gives 52 to 220.
		min[0] = first - step;
		max[0] = first + 5 * step;
		for (int i = 0; i < labels.length && i < marks.length; i++) {
			labels[i].setText(marks[i]);
		}
	}

	// ---- import messages ----

	/** Seconds since 1970 of a yyyymmdd date and hhmm time, as last-read timestamps are stored. */
	public static int epochSeconds(int date, int time) {
		// The time is read in the default zone, and the result is cut to int.
		return (int) (calendarAt(date, time / 100, time % 100, 0).getTimeInMillis() / 1000L);
	}

	/** Date and time text of a timestamp in seconds since 1970. */
	public static String timestampText(long timestamp, Context context) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timestamp * 1000L);
		return dateText(dateOf(c), context) + " " + timeText(c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE), context);
	}

	/** Summary of an import: number of readings and the newest one's date and time. */
	public static String importSummary(CountingTracker tracker, Context context) {
		String newest = "";
		// Without a newest reading the date and time part stays empty.
		if (tracker.getCallback() != null) {
			// getLevel goes in as the yyyymmdd date and getCallback().getTime() as the hhmm time.
			newest = dateText(tracker.getLevel(), context) + " " + timeText(tracker.getCallback().getTime(), context);
		}
		return Localizer.getInstance(context).formatTwo(context, "5313", String.valueOf(tracker.getTotal()), newest);
	}

	// ---- Bluetooth ----

	/** The bonded devices, empty without Bluetooth. */
	public static Set<BluetoothDevice> bondedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth.
		if (adapter == null) {
			return new HashSet<BluetoothDevice>();
		}
		return adapter.getBondedDevices();
	}

	/** A connected serial-port socket to the bonded device named like the handler, or null. */
	public static BluetoothSocket connectBondedDevice(DeviceHandler handler) throws IOException {
		for (BluetoothDevice device : bondedDevices()) {
			// The first bonded device whose trimmed name equals the label is used; unnamed devices
			// are skipped.
			if (device.getName() != null && device.getName().trim().equals(handler.getLabel())) {
				// A running discovery slows the connection, so it is cancelled first.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				// connect blocks until it connects or throws, so this must not run on the UI
				// thread.
				socket.connect();
				return socket;
			}
		}
		return null;
	}

	// ---- helpers ----

	private static long wallMillis(Calendar c) {
		return c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
	}

	private static int epochDay(int date) {
		// UTC has no DST, so every day is exactly 86400000 ms and the division is exact.
		Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(date / 10000, (date / 100) % 100 - 1, date % 100);
		return (int) (c.getTimeInMillis() / 86400000L);
	}
}
