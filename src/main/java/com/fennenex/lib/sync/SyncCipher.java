package com.fennenex.lib.sync;

import com.fennenex.lib.obj.ByteChunk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The sync protocol's encoding (UnitFormatter's encryptForQuery, encryptNameValue, decryptPayload,
 * encodeForUrl): bytes are encrypted by the class "xy" through ReflectiveCipher and travel as
 * upper-case hex, which is safe in a URL query and in a form field. The sync server stand-in
 * decodes and answers with the same methods.
 */
public class SyncCipher {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String encrypt(byte[] data, int length) {
		try {
			// Only the first size bytes of this buffer are written out.
			byte[] result = new byte[ReflectiveCipher.wrapLength(length)];
			int size = ReflectiveCipher.encryptBlock(data, length, result);
			char[] text = new char[size * 2];
			for (int i = 0; i < size; i++) {
				// Two hex digits per byte, high nibble first; & 0xF drops the sign of negative
				// bytes, so (byte)0xA3 gives "A3".
				text[2 * i] = HEX[(result[i] >> 4) & 0xF];
				text[2 * i + 1] = HEX[result[i] & 0xF];
			}
			return new String(text);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot encrypt: " + e, e);
		}
	}

	public static ByteChunk decrypt(String text) {
		String hex = text.trim();
		// Odd length cannot be whole bytes. 64 digits are 32 bytes, the smallest output of xx: a
		// 16-byte IV plus one padded block.
		if (hex.length() % 2 != 0 || hex.length() < 64) {
			throw new IllegalArgumentException("Not an encrypted reply: " + hex);
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// digit gives -1 for a non-hex char and also accepts lower case.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not an encrypted reply: " + hex);
			}
			data[i] = (byte) ((hi << 4) | lo);
		}
		try {
			// Plain bytes are never longer than the encrypted ones, so data.length is enough.
			byte[] result = new byte[data.length];
			return new ByteChunk(result, ReflectiveCipher.decryptBlock(data, data.length, result));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot decrypt: " + e.getCause(), e);
		}
	}

	public static String encryptForQuery(String query) {
		// Bytes in the platform default charset.
		byte[] bytes = query.getBytes();
		return encrypt(bytes, bytes.length);
	}

	public static NameValuePair encryptNameValue(byte[] data, String name) {
		return new BasicNameValuePair(name, encrypt(data, data.length));
	}

	public static ByteChunk decryptPayload(String payload) {
		return decrypt(payload);
	}

	public static String encodeForUrl(String value) {
		try {
			// UTF-8 is always supported, so the catch is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
