package com.fennenex.lib.measurement;

/**
 * The 64 characters of a record id, one per 6 bits (URL-safe base64 order), so the id stays
 * plain ASCII in the month files and in the sync lines.
 */
public class IdAlphabet {
	/**
	 * Index i is the character for the 6-bit value i, so values 0 to 63 each have one.
	 */
	public static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
}
