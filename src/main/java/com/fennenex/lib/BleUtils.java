/*
 * Wraps single platform calls so other code can reach display metrics, resource bitmaps,
 * preference commits, string and StringBuilder assembly, GATT notification setup and writes,
 * listener error reports, row layout and meter readings. Many methods only forward to one
 * implementation, such as createReading, buildResult, printValue or placeRow, so a change in
 * behaviour belongs there. No fields are kept: apart from the context taken from ContextHolder,
 * all state lives in the objects passed in, such as the builder a logging helper extends or the
 * Vector a reading is added to. The reading helpers fit together in one path: createReading builds
 * a LightReading, addReading wraps it with date, time and source into a Vector, and buildResult
 * hands that Vector to EventProcessor.
 */
package com.fennenex.lib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.storage.EventProcessor;
import com.fennenex.lib.text.Localizer;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Small helpers shared by the screens, settings and device drivers: display metrics and bitmaps,
 * preference writes, string building, GATT logging and the hand-over of meter readings.
 */
public class BleUtils {

	// ---- display and resources ----

	public static DisplayMetrics getDisplayMetrics() {
		// The metrics are read through ContextHolder on every call rather than cached, so they
		// follow the current configuration of that context's resources.
		return ContextHolder.getContext().getResources().getDisplayMetrics();
	}

	public static DisplayMetrics v() {
		return getDisplayMetrics();
	}

	public static Bitmap loadBitmap(int resId) {
		// BitmapFactory returns null when the resource cannot be decoded as an image, so callers
		// have to check the result.
		return BitmapFactory.decodeResource(ContextHolder.getContext().getResources(), resId);
	}

	public static Bitmap decodeBitmap(int resId, BitmapFactory.Options options) {
		// With options.inJustDecodeBounds set, the call returns null and only fills
		// options.outWidth and outHeight, which lets a caller choose inSampleSize before the real
		// decode.
		return BitmapFactory.decodeResource(ContextHolder.getContext().getResources(), resId, options);
	}

	public static Bitmap u(int resId, BitmapFactory.Options options) {
		return decodeBitmap(resId, options);
	}

	// ---- preferences ----

	public static void putString(SharedPreferences preferences, String key, String value) {
		// commit() writes synchronously on the calling thread, and its boolean result is not
		// passed back; each call opens its own editor, so writing several keys means several
		// separate writes.
		preferences.edit().putString(key, value).commit();
	}

	public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public static void putInt(SharedPreferences preferences, String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public static void commitString(SharedPreferences preferences, String key, String value) {
		putString(preferences, key, value);
	}

	public static void commitBoolean(SharedPreferences preferences, String key, boolean value) {
		putBoolean(preferences, key, value);
	}

	public static void commitInt(SharedPreferences preferences, String key, int value) {
		putInt(preferences, key, value);
	}

	/**
	 * The index is appended with no separator, e.g. indexedKey("slot", 3) gives "slot3".
	 */
	public static String indexedKey(String key, int index) {
		return key + index;
	}

	// ---- strings ----

	public static String concat(String a, String b) {
		return a + b;
	}

	public static String concat(String a, int b) {
		// String concatenation turns the int into decimal text and a null a into "null", e.g.
		// concat("n=", 7) gives "n=7".
		return a + b;
	}

	public static String concatInt(String a, int b) {
		return a + b;
	}

	public static String concatNumber(String a, int b) {
		return a + b;
	}

	public static String concat3(String a, String b, String c) {
		return a + b + c;
	}

	public static String concatThree(String a, String b, String c) {
		return a + b + c;
	}

	public static String append(String a, String b) {
		return a + b;
	}

	public static String fillPlaceholder(String a, String b) {
		return a + b;
	}

	public static String appendText(String a, String b) {
		return a + b;
	}

	/** Appends the text with the given id and a separator. */
	public static void appendText(Localizer localizer, Context context, String id, StringBuilder sb, String separator) {
		// The text goes in before the separator, so a list built by repeated calls ends with one
		// trailing separator.
		sb.append(localizer.getText(context, id)).append(separator);
	}

	public static String appendToString(StringBuilder sb, String a, String b) {
		// The builder is extended in place, and the returned string is its whole content,
		// including anything appended earlier, not just a + b.
		return sb.append(a).append(b).toString();
	}

	public static StringBuilder appendWithSuffix(StringBuilder sb, String a, String b) {
		return sb.append(a).append(b);
	}

	public static StringBuilder chain(StringBuilder sb) {
		return sb;
	}

	public static StringBuilder newBuilder(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder newBuilder(String a, String b) {
		return new StringBuilder(a).append(b);
	}

	public static StringBuilder builder(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder toJString(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder builderOf(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder newStringBuilder(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder newLogBuilder(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder startLog(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder formatLabel(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder builderStartingWith(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder startBuilder(String a) {
		return new StringBuilder(a);
	}

	public static StringBuilder startBuilder(String a, String b) {
		return new StringBuilder(a).append(b);
	}

	public static StringBuilder concatBuilder(String a, String b) {
		return new StringBuilder(a).append(b);
	}

	public static StringBuilder builderWith(String a, String b) {
		return new StringBuilder(a).append(b);
	}

	public static StringBuilder builderJoining(String a, String b) {
		return new StringBuilder(a).append(b);
	}

	public static StringBuilder joinToBuilder(String a, String b) {
		return new StringBuilder(a).append(b);
	}

	// ---- logging ----

	public static void printValue(StringBuilder sb, int value, PrintStream out) {
		// The value is appended to sb before printing, so reusing one builder repeats the earlier
		// text: a builder holding "len " printed with 3 and then with 4 gives "len 3" and then
		// "len 34".
		out.println(sb.append(value).toString());
	}

	public static void appendAndPrint(StringBuilder sb, int value, PrintStream out) {
		printValue(sb, value, out);
	}

	public static void logLength(StringBuilder sb, int length, PrintStream out) {
		printValue(sb, length, out);
	}

	/** Writes the characteristic (its value is set by the caller) and logs whether the write started. */
	public static void logWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, StringBuilder sb,
			PrintStream out) {
		// writeCharacteristic returns false when the stack does not start the write, for example
		// while another GATT operation is still pending, and that result is what gets logged.
		boolean started = gatt.writeCharacteristic(characteristic);
		out.println(sb.append(started).toString());
	}

	// ---- GATT ----

	/** Switches notification of the characteristic and returns its descriptor at the given index. */
	public static Object findDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable,
			int index) {
		// This only switches notification on the local side; the caller still has to write the
		// returned descriptor before the remote device starts sending. The switch happens before
		// the lookup, so an index outside the descriptor list throws IndexOutOfBoundsException
		// after notification has already changed.
		gatt.setCharacteristicNotification(characteristic, enable);
		return characteristic.getDescriptors().get(index);
	}

	public static Object prepareDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			boolean enable, int index) {
		return findDescriptor(gatt, characteristic, enable, index);
	}

	public static void reportError(String message, int status, DataListener listener) {
		// The status is appended to the message with no separator, so the message needs its own,
		// e.g. "code " and 8 give "code 8".
		listener.onError(message + status);
	}

	public static void reportStatus(String message, int status, DataListener listener) {
		reportError(message, status, listener);
	}

	public static void reportStatusError(String message, int status, DataListener listener) {
		reportError(message, status, listener);
	}

	// ---- readings ----

	public static LightReading createReading(String value, byte frequency, int type) {
		// A new LightReading is made on each call and filled through its setters; the frequency
		// byte is passed on unchanged.
		LightReading reading = new LightReading();
		reading.setValue(value);
		reading.setFrequency(frequency);
		reading.setType(type);
		return reading;
	}

	public static LightReading createRecordHeader(String value, byte frequency, int type) {
		return createReading(value, frequency, type);
	}

	public static LightReading makeReading(String value, byte frequency, int type) {
		return createReading(value, frequency, type);
	}

	public static LightReading buildLabel(String value, byte frequency, int type) {
		return createReading(value, frequency, type);
	}

	public static void addReading(LightReading reading, int date, int time, String source, Vector readings) {
		// The reading, date, time and source are wrapped in a new Measurement and appended at the
		// end, so the vector keeps the order of the calls.
		readings.add(new Measurement(reading, date, time, source));
	}

	public static void addRecord(LightReading reading, int date, int time, String source, Vector readings) {
		addReading(reading, date, time, source, readings);
	}

	public static void addMeasurement(LightReading reading, int date, int time, String source, Vector readings) {
		addReading(reading, date, time, source, readings);
	}

	/** Stores the meter's readings in the diary (duplicate-checked) and counts them. */
	public static CountingTracker buildResult(Vector readings, SyncRequest request, Context context) {
		// A new EventProcessor is created for each call, and the vector and request are handed to
		// it as they are.
		return new EventProcessor().processEvents(readings, request, context);
	}

	public static CountingTracker buildTracker(Vector readings, SyncRequest request, Context context) {
		return buildResult(readings, request, context);
	}

	public static CountingTracker createTracker(Vector readings, SyncRequest request, Context context) {
		return buildResult(readings, request, context);
	}

	public static CountingTracker buildSummary(Vector readings, SyncRequest request, Context context) {
		return buildResult(readings, request, context);
	}

	public static CountingTracker buildReport(Vector readings, SyncRequest request, Context context) {
		return buildResult(readings, request, context);
	}

	public static CountingTracker createResult(Vector readings, SyncRequest request, Context context) {
		return buildResult(readings, request, context);
	}

	// ---- layout ----

	/** Lays out a view at (left, top, right, bottom + height) and returns the next row top, row + spacing. */
	public static int placeRow(int row, int spacing, View view, int left, int top, int right, int bottom, int height) {
		// The returned value comes only from row and spacing, not from the bounds just set: row
		// 120 with spacing 40 returns 160 whatever top and height are. The bottom edge is bottom +
		// height, so bottom 100 and height 30 put it at 130.
		view.layout(left, top, right, bottom + height);
		return row + spacing;
	}

	public static int layoutTitle(int row, int spacing, View view, int left, int top, int right, int bottom,
			int height) {
		return placeRow(row, spacing, view, left, top, right, bottom, height);
	}
}
