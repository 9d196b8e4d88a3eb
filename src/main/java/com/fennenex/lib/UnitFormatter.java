package com.fennenex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.storage.ColumnRepository;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.UUID;
import java.util.Vector;

/**
 * Text fitting, number parsing and rounding, glucose/carbohydrate/weight unit conversion between the
 * stored form and the profile's display unit, byte decoding and small system helpers.
 * Stored forms: glucose in mg/dl, carbohydrates in grams, weight in kilograms x100.
 */
public class UnitFormatter {

	/** mg/dl per mmol/l, as the device drivers use it. */
	private static final float MGDL_PER_MMOL = 18.0182F;
	/** Pounds per kilogram, as DiaryStore uses it. */
	private static final float LBS_PER_KG = 2.2046F;

	// Text fitting

	/**
	 * Sets the text size to maxSp, or smaller so that the widest line fits the width. A width of 0
	 * (not laid out yet) leaves maxSp. The size is set only when it changes, so this may run in
	 * onLayout.
	 */
	public static void shrinkTextSize(TextView view, int width, float maxSp) {
		// px is in pixels from here on.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSp, view.getResources().getDisplayMetrics());
		int avail = width - view.getPaddingLeft() - view.getPaddingRight();
		if (avail > 0) {
			TextPaint paint = new TextPaint(view.getPaint());
			paint.setTextSize(px);
			// Steps down 1 px until the widest line fits or 1 px is reached. A long unbroken line
			// can still overflow at 1 px.
			while (px > 1 && widestLine(view.getText(), paint) > avail) {
				px -= 1;
				paint.setTextSize(px);
			}
		}
		// Setting an unchanged size would request layout again and loop when called from onLayout.
		if (view.getTextSize() != px) {
			// COMPLEX_UNIT_PX because px is already converted; passing sp here would scale it
			// twice.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		}
	}

	public static void fitTextSize(TextView view, int width, int maxSp) {
		shrinkTextSize(view, width, maxSp);
	}

	/** Labels of the setting rows are 16 sp at most. */
	public static void fitTextSize(TextView view, int width) {
		shrinkTextSize(view, width, 16);
	}

	public static void fitTextToWidth(TextView view, int width) {
		shrinkTextSize(view, width, 16);
	}

	/**
	 * Keeps the view on one line and ends text wider than the view with an ellipsis; the full text
	 * stays in the view.
	 */
	public static void ellipsizeView(TextView view, int width) {
		if (view.getEllipsize() != TextUtils.TruncateAt.END || view.getMaxLines() != 1) {
			view.setSingleLine(true);
			view.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	public static String ellipsizeToWidth(String text, Paint paint, int width) {
		// A null text or a width of 0 or less is returned unchanged.
		if (text == null || width <= 0) {
			return text;
		}
		return TextUtils.ellipsize(text, new TextPaint(paint), width, TextUtils.TruncateAt.END).toString();
	}

	/**
	 * Sets the text size to sp, or smaller so that the text wraps into at most the given number of
	 * lines at the view's (measured) width.
	 */
	public static void wrapTextToLines(TextView view, int lines, int sp) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, view.getResources().getDisplayMetrics());
		// The measured width is preferred, because getWidth can still be 0 during measure and
		// layout.
		int width = view.getMeasuredWidth() > 0 ? view.getMeasuredWidth() : view.getWidth();
		int avail = width - view.getPaddingLeft() - view.getPaddingRight();
		if (avail > 0) {
			TextPaint paint = new TextPaint(view.getPaint());
			paint.setTextSize(px);
			// Wraps the way the view would, so line breaks inside words and at blanks are counted.
			while (px > 1 && new StaticLayout(view.getText(), paint, avail, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
					.getLineCount() > lines) {
				px -= 1;
				paint.setTextSize(px);
			}
		}
		if (view.getMaxLines() != lines) {
			view.setMaxLines(lines);
		}
		if (view.getTextSize() != px) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		}
	}

	/** True when every line of text fits the width in the view's current text size. */
	public static boolean fitsWidth(TextView view, String text, int width) {
		return widestLine(text, view.getPaint()) <= width - view.getPaddingLeft() - view.getPaddingRight();
	}

	private static float widestLine(CharSequence text, Paint paint) {
		float widest = 0;
		if (text != null) {
			// Measured line by line, since measuring the whole text would add up the widths of all
			// lines.
			for (String line : text.toString().split("\n")) {
				widest = Math.max(widest, paint.measureText(line));
			}
		}
		return widest;
	}

	// Numbers

	/** Half-up to at most one fraction digit, locale separator, e.g. 5.55 -> "5.6", 5.0 -> "5". */
	public static String roundToOneDecimal(float value) {
		return round(value, 1);
	}

	public static String roundToTwoDecimals(float value) {
		return round(value, 2);
	}

	public static String formatNumber(float value) {
		return round(value, 1);
	}

	private static String round(float value, int digits) {
		PlainNumberFormat format = new PlainNumberFormat();
		format.setMaximumFractionDigits(digits);
		return format.formatFloat(value);
	}

	public static char getDecimalSeparator() {
		// Read from the default locale at each call.
		return DecimalFormatSymbols.getInstance().getDecimalSeparator();
	}

	/**
	 * Length of the number at the start of s (after blanks): optional sign, digits, and a '.' or ','
	 * with further digits. 0 when s does not start with a digit.
	 */
	private static int numberEnd(String s, boolean fraction) {
		int i = 0;
		while (i < s.length() && s.charAt(i) == ' ') {
			i++;
		}
		if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			i++;
		}
		int digits = i;
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		// Blanks or a sign without digits give 0, so "-" and " " parse as 0.
		if (i == digits) {
			return 0;
		}
		// A separator counts only when a digit follows: "12." ends at 2, and its '.' stays in the
		// rest.
		if (fraction && i + 1 < s.length() && (s.charAt(i) == '.' || s.charAt(i) == ',')
				&& Character.isDigit(s.charAt(i + 1))) {
			i++;
			while (i < s.length() && Character.isDigit(s.charAt(i))) {
				i++;
			}
		}
		return i;
	}

	/**
	 * The number at the start of s, with '.' or ',' as decimal separator; what follows is ignored,
	 * e.g. "12,5-" gives 12.5. Without a leading number the result is 0.
	 */
	public static float parseLeadingFloat(String s) {
		int end = numberEnd(s, true);
		return end == 0 ? 0 : Float.parseFloat(s.substring(0, end).trim().replace(',', '.'));
	}

	/** The integer at the start of s, e.g. "12,9" gives 12; 0 without a leading number. */
	public static int parseLeadingInt(String s) {
		int end = numberEnd(s, false);
		// More than ten digits overflow int and throw NumberFormatException, whereas
		// parseLeadingFloat only loses precision.
		return end == 0 ? 0 : Integer.parseInt(s.substring(0, end).trim().replace("+", ""));
	}

	/** True for a value with a leading number other than 0. */
	public static boolean isNonZeroValue(String s) {
		// Null gives false, and so does "0,0".
		return s != null && parseLeadingFloat(s) != 0;
	}

	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Remarks are stored with "||" for a line break; in a one-line label it becomes a blank. */
	public static String formatText(String s) {
		return s == null ? null : s.replace("||", " ");
	}

	public static String unescapeNewlines(String s) {
		return s == null ? null : s.replace("||", "\n");
	}

	public static String truncateTo(String s, int length) {
		// Throws StringIndexOutOfBoundsException when s is shorter than length.
		return s.substring(0, length);
	}

	/**
	 * Replaces the number at the start of value by convert(number) formatted with the given
	 * fraction digits; the rest of the value is kept. A value without a leading number is returned
	 * as it is.
	 */
	private static String replaceLeading(String value, float factor, int digits) {
		if (value == null) {
			return null;
		}
		int end = numberEnd(value, true);
		if (end == 0) {
			return value;
		}
		float number = parseLeadingFloat(value) * factor;
		// digits < 0 rounds to a whole number with Math.round: 5.5 × 18.0182 = 99.1 gives "99".
		String text = digits < 0 ? String.valueOf(Math.round(number)) : round(number, digits);
		// end includes leading blanks, so they are dropped and only the text after the number is
		// kept.
		return text + value.substring(end);
	}

	/** Each number in the value scaled, e.g. "2-3" with factor 12 gives "24-36". */
	private static String replaceAll(String value, float factor, int digits) {
		StringBuilder out = new StringBuilder();
		String rest = value;
		while (rest.length() > 0) {
			// A number can only start at a digit, so the '-' in "2-3" is copied as a separator and
			// signs are never scaled.
			int end = Character.isDigit(rest.charAt(0)) ? numberEnd(rest, true) : 0;
			if (end == 0) {
				out.append(rest.charAt(0));
				rest = rest.substring(1);
			} else {
				// With factor 12, "1.5" becomes "18".
				out.append(round(parseLeadingFloat(rest) * factor, digits));
				rest = rest.substring(end);
			}
		}
		return out.toString();
	}

	// Glucose: stored in mg/dl, shown in the profile unit (0 mg/dl, otherwise mmol/l)

	private static boolean isMmol(Context context) {
		return ProfileSettings.getInstance(context).getBloodGlucoseUnit() != 0;
	}

	/** Stored mg/dl to the display unit: "100" gives "5.5" in mmol/l (locale separator). */
	public static String convertSingleValue(String mgdl, Context context) {
		if (!isMmol(context)) {
			return mgdl;
		}
		// 180 gives 180 / 18.0182 = 9.99, shown as "10".
		return replaceLeading(mgdl, 1 / MGDL_PER_MMOL, 1);
	}

	public static String formatValue(String mgdl, Activity activity) {
		return convertSingleValue(mgdl, activity);
	}

	/** A mg/dl number in the display unit. */
	public static float toPrimaryUnit(float mgdl, Context context) {
		// No rounding here, unlike the string form.
		return isMmol(context) ? mgdl / MGDL_PER_MMOL : mgdl;
	}

	/**
	 * Typed glucose to the stored form: in mmol/l "5,5" gives "99"; in mg/dl the text is kept. A
	 * suffix after the number (such as "-") is kept.
	 */
	public static String formatSignedInt(CharSequence value, Context context) {
		String text = value.toString();
		if (!isMmol(context)) {
			return text;
		}
		// 5.5 is stored as 99, and 99 is shown again as 5.5 (99 / 18.0182 = 5.49).
		return replaceLeading(text, MGDL_PER_MMOL, -1);
	}

	/** Typed glucose as a mg/dl int; empty gives 0. */
	public static int parseValue(String value, Activity activity) {
		return parseLeadingInt(formatSignedInt(value, activity));
	}

	// Carbohydrates: stored in grams, typed and shown in exchange units when the profile has them

	/** Typed carbohydrates to grams: with exchange units each number times the exchange factor. */
	public static String convertRangeForDisplay(CharSequence value, Context context) {
		ProfileSettings profile = ProfileSettings.getInstance(context);
		if (!profile.isExchangeUnitEnabled()) {
			return value.toString();
		}
		return replaceAll(value.toString(), profile.getExchangeFactor(), 1);
	}

	/** Stored grams for display: with exchange units each number divided by the exchange factor. */
	public static String formatRange(String grams, int digits, Context context) {
		ProfileSettings profile = ProfileSettings.getInstance(context);
		if (grams == null || !profile.isExchangeUnitEnabled()) {
			return grams;
		}
		return replaceAll(grams, 1 / profile.getExchangeFactor(), digits);
	}

	// Weight: stored as kilograms x100, shown in kg or lbs

	/** Stored weight for display: "6998" gives "70" kg or "154.3" lbs with one digit. */
	public static String formatConverted(String stored, int digits, Context context) {
		float factor = ProfileSettings.getInstance(context).isWeightInKg() ? 0.01F : LBS_PER_KG / 100;
		return replaceLeading(stored, factor, digits);
	}

	public static String formatDecimal(String stored, int digits, Context context) {
		return formatConverted(stored, digits, context);
	}

	public static String formatDecimals(String stored, int digits, Context context) {
		return formatConverted(stored, digits, context);
	}

	public static String formatTwoDecimals(String stored, Context context) {
		return formatConverted(stored, 2, context);
	}

	/** A stored value of the given entry type in its display form; other types unchanged. */
	public static String convert(String value, int type, Context context) {
		// Only glucose (1), carbohydrates (3) and weight (9) have a stored form that differs from
		// the shown one.
		switch (type) {
		case 1:
			return convertSingleValue(value, context);
		case 3:
			return formatRange(value, 1, context);
		case 9:
			return formatConverted(value, 1, context);
		default:
			return value;
		}
	}

	public static String convertByType(String value, int type, Context context) {
		return convert(value, type, context);
	}

	// Hex and binary

	/** Unsigned byte in upper-case hex, zero-padded to digits: (byte) 0x0A, 2 gives "0A". */
	public static String toPaddedHex(byte b, int digits) {
		// The & 0xFF keeps the sign from spreading: without it, (byte) 0xFF would give "FFFFFFFF".
		String hex = Integer.toHexString(b & 0xFF).toUpperCase();
		while (hex.length() < digits) {
			hex = "0" + hex;
		}
		return hex;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(toPaddedHex(b, 2));
		}
		return out.toString();
	}

	/** Two BCD digits: 0x59 gives 59. */
	public static int decodeBcdByte(byte b) {
		// Each nibble is taken as it is, so 0x5A gives 5 × 10 + 10 = 60.
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	/**
	 * IEEE-11073 16-bit SFLOAT: 4-bit signed exponent (base 10) over a 12-bit signed mantissa.
	 * 0x07FF NaN, 0x0800 NRes, 0x07FE +INFINITY, 0x0802 -INFINITY, 0x0801 reserved.
	 */
	public static float decodeSfloat(byte hi, byte lo) {
		// hi is the more significant byte; the field travels little-endian, so the second byte of
		// the pair goes here.
		int raw = ((hi & 0xFF) << 8) | (lo & 0xFF);
		switch (raw) {
		case 0x07FE:
			return Float.POSITIVE_INFINITY;
		case 0x0802:
			return Float.NEGATIVE_INFINITY;
		case 0x07FF:
		case 0x0800:
		case 0x0801:
			return Float.NaN;
		}
		// 12-bit two's complement: 0xFFF gives -1 and 0x800 gives -2048.
		int mantissa = raw & 0x0FFF;
		if (mantissa >= 0x0800) {
			mantissa -= 0x1000;
		}
		// raw is at most 0xFFFF, so the shift leaves 0 to 15; 8 to 15 map to -8 to -1.
		int exponent = raw >> 12;
		if (exponent >= 8) {
			exponent -= 16;
		}
		// 0xF07B has exponent -1 and mantissa 123, giving 12.3.
		return (float) (mantissa * Math.pow(10, exponent));
	}

	// System

	/** True when the device has a hardware keyboard; the on-screen number pad is used otherwise. */
	public static boolean hasPhysicalKeyboard() {
		return ContextHolder.hasHardwareKeyboard();
	}

	/** True when the permission is missing (the callers then request it). */
	public static boolean isPermissionMissing(Activity activity, String permission) {
		// Before API 23 permissions are granted at install, so none is ever reported missing.
		return Build.VERSION.SDK_INT >= 23
				&& activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermissionsReflective(Activity activity, String[] permissions, int requestCode) {
		// Before API 23 nothing is requested and no result callback follows.
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
		}
	}

	/** The app's data folder on external storage, where photos are kept; ends in a separator. */
	public static String getAttachmentsDir(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.fennenex.app/files/";
	}

	/**
	 * The installation's 10-character serial, kept as SerialNumber; made from a random UUID on
	 * first use.
	 */
	public static String getOrCreateDeviceId(Context context) {
		AppSettings2 settings = AppSettings2.getInstance(context);
		String serial = settings.getSerialNumber();
		// A stored value of any other length is replaced, so the installation gets a new serial.
		if (serial == null || serial.length() != 10) {
			// 32 hex digits without dashes; the first 10, upper-cased, hold only 0–9 and A–F.
			serial = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
			settings.setSerialNumber(serial);
		}
		return serial;
	}

	public static long startOfTodayMillis() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTimeInMillis();
	}

	/** The user-defined types switched visible in the settings, in repository order. */
	public static Vector<SensorInfo> getSelectedTypes(Context context) {
		Vector<SensorInfo> selected = new Vector<SensorInfo>();
		// Each repository record is cast to SensorInfo as it is read.
		for (SensorInfo info : (Vector<SensorInfo>) ColumnRepository.getInstance(context).getRecords()) {
			if (AppSettings2.getInstance(context).isVisibleDevice(info.getId())) {
				selected.add(info);
			}
		}
		return selected;
	}

	/** Entry types of the visible logbook rows (slots 2 to 9, 11) plus the visible user-defined types. */
	public static Vector<Integer> collectEnabledTypes(Context context) {
		AppSettings2 settings = AppSettings2.getInstance(context);
		// The order must match types index for index; slot 10 is not among them.
		boolean[] visible = { settings.isEreignisSichtbar(), settings.isBeKheSichtbar(), settings.isBolusSichtbar(),
				settings.isBasalSichtbar(), settings.isBlutdruckSichtbar(), settings.isBemerkungSichtbar(),
				settings.isSportSichtbar(), settings.isGewichtSichtbar(), settings.isAttachmentSichtbar() };
		int[] types = { 2, 3, 4, 5, 6, 7, 8, 9, 11 };
		Vector<Integer> enabled = new Vector<Integer>();
		for (int i = 0; i < types.length; i++) {
			if (visible[i]) {
				enabled.add(Integer.valueOf(types[i]));
			}
		}
		for (SensorInfo info : getSelectedTypes(context)) {
			enabled.add(Integer.valueOf(info.getId()));
		}
		return enabled;
	}

	// Sync protocol encoding
	// The cipher itself is com.fennenex.lib.sync.SyncCipher (class "xy" through ReflectiveCipher).

	public static String encryptForQuery(String query) {
		return com.fennenex.lib.sync.SyncCipher.encryptForQuery(query);
	}

	/** One encrypted form field; encryptedPair is the name the licence code uses. */
	public static org.apache.http.NameValuePair encryptNameValue(byte[] data, String name) {
		return com.fennenex.lib.sync.SyncCipher.encryptNameValue(data, name);
	}

	public static org.apache.http.NameValuePair encryptedPair(byte[] data, String name) {
		return encryptNameValue(data, name);
	}

	public static com.fennenex.lib.obj.ByteChunk decryptPayload(String payload) {
		return com.fennenex.lib.sync.SyncCipher.decryptPayload(payload);
	}

	public static String encodeForUrl(String value) {
		return com.fennenex.lib.sync.SyncCipher.encodeForUrl(value);
	}

	/** CRC-32 of the value's four bytes, little-endian. */
	public static long crc32(int value) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		// Little-endian: 0x01020304 is fed as 04 03 02 01. getValue returns the unsigned 32-bit
		// CRC in a long.
		crc.update(new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) });
		return crc.getValue();
	}

	/**
	 * Stores today (yyyy, zero-based month, dd) as LastSuccessAboCheck in the form LicenseManager
	 * reads it: date << 31 | CRC, DES-encrypted with the same key.
	 */
	public static void saveDailyToken(Context context) {
		Calendar today = Calendar.getInstance();
		// The month is zero-based, so its part runs 0 to 11. The eight-digit value fits the int
		// cast below.
		long date = today.get(Calendar.YEAR) * 10000 + today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH);
		// Masked to 31 bits so the CRC sits entirely below date << 31 and never overlaps it.
		long crc = crc32((int) date) & 0x7FFFFFFF;
		char[] code = new com.fennenex.lib.des.DesCipher().encrypt((date << 31) | crc, -5778714999045242274L);
		long prepared = 0;
		// The first 60 characters of code are read as bits, first character most significant. Any
		// character but '1' counts as 0, and code must hold at least 60 characters.
		for (int i = 0; i < 60; i++) {
			prepared <<= 1;
			if (code[i] == '1') prepared |= 1;
		}
		AppSettings2.getInstance(context).setLastSuccessAboCheck(prepared);
	}
}
