/*
 * Turns the online password into the salted, iterated MD5 form that the sync server is sent.
 * fetchSalt asks the server for the user's salt. hashPassword joins a salt with the password's MD5
 * hex, rehashes the result 1024 times, adds a salt-length prefix and the salt, and Base64-encodes
 * everything behind "@!". md5Hex is the shared hex-digest step.
 */
package com.fennenex.lib.des;

import android.content.Context;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings2;
import android.util.Base64;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.WrappedException;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.sync.http.HttpConnection;

import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.ArrayList;

import com.fennenex.lib.BleUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class PasswordHasher {
	/**
	 * One shared MD5 instance, created once in the static block and used by every md5Hex call.
	 */
	private static MessageDigest md5Digest = null; 
	static {
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (Exception ex) {
			// never happens
		}
	}

	// hashes the password with the given salt
	// if (baseSalt.length() == 0) a local salt is created first
	public static String hashPassword(String password, String baseSalt) {
		String salt = baseSalt;
		if (baseSalt.length() == 0) {
			// no salt from server, create a pseudo salt
			salt = "";
			// Each of the 15 rounds appends the first round(random*63) characters of the alphabet
			// string, so a local salt can be anywhere from empty to 945 characters long.
			for (int i=0; i<15; i++) {
				double random = Math.random();
				salt = BleUtils.builder(salt).append(
						"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,/&%$\u00a7!+*#\\"
						.substring(0, (int)Math.round(random*63))).toString();
			}
		}
		String hashed = BleUtils.builder(salt).append(PasswordHasher.md5Hex(password)).toString();
		// Math.pow(4.0, 5.0) is 1024, so the salted string is rehashed 1024 times, each time from
		// the previous uppercase hex.
		for (int i=0; i<Math.pow(4.0, 5.0); i++) {
			hashed = PasswordHasher.md5Hex(hashed);
		}
		// prefix holds the length of the salt
		String pre;
		// Lengths under 10 get a leading zero so the length always shows at least two digits: 7
		// gives "@!07" and 12 gives "@!12".
		if (salt.length() < 10) pre = "@!0"; // put a 0
		else pre = "@!";
		pre = BleUtils.builder(pre).append(salt.length()).toString();
		pre = BleUtils.concatNumber(pre, 4);
		// The prefix passes through concatNumber with 4 and then with 5, is joined with the salt
		// and the final hash, and the first two characters of the result are dropped.
		salt = (BleUtils.concat(BleUtils.concatNumber(pre, 5), salt) + hashed).substring(2);
		byte[] bytes = new byte[0];
		try {
			// Characters outside ISO-8859-1 are skipped rather than causing a failure; if encoding
			// still throws, bytes stays empty.
			bytes = Charset.forName("ISO-8859-1").newEncoder()
					.onUnmappableCharacter(CodingErrorAction.IGNORE)
					.encode(CharBuffer.wrap(salt))
					.array();
		} catch (CharacterCodingException e1) {
			e1.printStackTrace();
		}
		bytes = Base64.encodeToString(bytes, Base64.NO_WRAP).getBytes();
		return BleUtils.builder("@!").append(new String(bytes)).toString();
	}

	private static String md5Hex(String s) {
		String rt = "";
		byte[] digest;
		try {
			digest = md5Digest 
					.digest(s.getBytes("ISO-8859-1"));
		} catch (Exception ex) {
			return rt;
		}
		if (digest == null) return rt;
		// Each byte becomes two hex digits, with values under 0x10 padded by '0', so 0x0A gives
		// "0A" and a digest yields 32 characters; an exception yields an empty string.
		for (int i=0; i<digest.length; i++) {
			if ((digest[i] & 0xFF) < 0x10) rt
					= BleUtils.concat(rt, "0");
			rt = BleUtils.builder(rt).append(Integer.toHexString((digest[i] & 0xFF))).toString();
		}
		rt = rt.toUpperCase();
		return rt;
	}

	// returns the salt of the online user, an error response from the server,
	// or an empty string with the reason in outErrorMsg[0]
	public static String fetchSalt(Context ctx, String[] outErrorMsg) {
		String servlet = ServerConfig.syncUrl;
		try {
			servlet += "edata=" + UnitFormatter.encryptForQuery(
					"platform=android&zc=UTF-8&version=1.0.47&id=12");
		} catch (Exception ex) {
			outErrorMsg[0] = ex.getMessage();
			return "";
		}
		HttpConnection h = new HttpConnection();
		try {
			String userName = "email="
					+ UnitFormatter.encodeForUrl(AppSettings2.getInstance(ctx).getOnlineUserName());
			byte[] bytes = userName.getBytes();
			ArrayList<NameValuePair> tuples = new ArrayList<NameValuePair>(1);
			tuples.add(UnitFormatter.encryptedPair(bytes, "edata"));
			String response = h.postForResponse(servlet, new UrlEncodedFormEntity(tuples));
			// A reply starting with "Error" (case-sensitive) is returned as it stands instead of a
			// salt, and outErrorMsg is left untouched.
			if (response.startsWith("Error")) {
				return response;
			}
			ByteChunk b = UnitFormatter.decryptPayload(response);
			// Otherwise the decrypted payload is Base64 text, which decodes to the salt read as
			// ISO-8859-1.
			return new String(Base64.decode(b.data, 0, b.length, 0), "ISO-8859-1");
		} catch (WrappedException wx) {
			wx.printStackTrace();
			outErrorMsg[0] = wx.toString() + ": " + wx.getMessage();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				outErrorMsg[0] = e.toString() + ": " + e.getMessage();
			} else {
				outErrorMsg[0] = e.toString();
			}
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			outErrorMsg[0] = ex.toString() + ": "
					+ ex.getMessage();
			return "";
		}
	}
}
