/*
 * Keeps a locally stored, DES-encrypted licence expiry date and refreshes it from the sync server
 * when needed. refresh decodes the stored expiry and its CRC, sets status and expiryText from
 * them, and then decodes the last-success token. If an online check is required, it posts the
 * encrypted user name, hashed password and serial number and parses the licence date from the
 * reply. It then re-encrypts and stores that date and renews the token. The outcome stays in
 * fields that the getters read after refresh returns.
 */
package com.fennenex.lib.des;

import android.content.Context;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.WrappedException;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.sync.http.HttpConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import com.fennenex.lib.BleUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class LicenseManager {
	/**
	 * These fields hold the results of the last refresh call; status stays 0 until refresh has
	 * run.
	 */
	private String expiryText;
	private String response;
	private String errorMessage;
	private int status;
	private boolean failed;
	public LicenseManager() {
		expiryText = null;
		response = null;
		errorMessage = null;
		failed = false;
	}
	// checks the stored licence and asks the server for the current one
	// if force is false the server is always asked, else only when the stored
	// licence is corrupt or the last successful check is older than 28 days
	// errorMessage will be null on success, else contain error message
	// failed will be set when the online check is interrupted
	// status: 1 = valid, 2 = expired, 3 = just expired
	public void refresh(boolean force, Context ctx) {
		failed = false;
		Calendar today = Calendar.getInstance();
		// check license date (60 bits)
		DesCipher des = new DesCipher();
		// Only the first 60 characters of the decrypted bit array are packed, most significant
		// first; the low 31 bits are a CRC of the date, and the bits above them hold the date
		// value.
		char[] code = des.decrypt(AppSettings2.getInstance(ctx).getAboValidUntil(),
				-5778714999045242274L);
		long inLicDate = 0;
		for (int i=0; i<60; i++) {
			inLicDate <<= 1;
			if (code[i] == '1') inLicDate |= 1;
		}
		long inLicCRC = inLicDate&0x7FFFFFFF;
		inLicDate >>= 31;
		// The recomputed CRC is compared with the stored one further down, and a mismatch forces
		// an online check.
		long crc = UnitFormatter.crc32((int)inLicDate);
		crc &= 0x7FFFFFFF;
		// The date is stored as year*10000 + zero-based month*100 + day, so an mmdd of 1105 sets
		// MONTH 11 and DAY_OF_MONTH 5; expiryText adds 1 back to the month for display.
		today.set(Calendar.YEAR, (int)inLicDate/10000);
		int mmdd = (int)(inLicDate%10000);
		today.set(Calendar.MONTH, mmdd/100);
		today.set(Calendar.DAY_OF_MONTH, mmdd%100);
		// check if valid
		status = 2;
		expiryText = String.valueOf(today.get(Calendar.DAY_OF_MONTH)) + "."
				+ String.valueOf(today.get(Calendar.MONTH) + 1) + "."
				+ String.valueOf(today.get(Calendar.YEAR));
		// today keeps the current time of day, so the licence counts as valid only while that
		// moment on the expiry date still lies in the future.
		if (today.getTimeInMillis() > System.currentTimeMillis()) status = 1;
		// A token is saved first when none exists, so the decryption below has a value to work on.
		if (AppSettings2.getInstance(ctx).getLastSuccessAboCheck() == 0) // not yet checked
				UnitFormatter.saveDailyToken(ctx);
		code = des.decrypt(AppSettings2.getInstance(ctx).getLastSuccessAboCheck(),
				-5778714999045242274L);
		long tokDate = 0;
		for (int i=0; i<60; i++) {
			tokDate <<= 1;
			if (code[i] == '1') tokDate |= 1;
		}
		// The token uses the same layout as the licence date, but its CRC bits are dropped without
		// a check.
		tokDate >>= 31;
		today.set(Calendar.YEAR, ((int)tokDate)/10000);
		mmdd = (int)(tokDate%10000);
		today.set(Calendar.MONTH, mmdd/100);
		today.set(Calendar.DAY_OF_MONTH, mmdd%100);
		// 28 days are 28*86,400,000 ms = 2,419,200,000 ms; any one of the three conditions
		// triggers the server round trip.
		if (!force || (crc != inLicCRC)
				|| (System.currentTimeMillis() - today.getTimeInMillis()
				> 2419200000L)) { // 28 days
			// do a new online check
			String servlet = ServerConfig.syncUrl;
			try {
				servlet += "edata=" + UnitFormatter.encryptForQuery(
						"platform=android&zc=UTF-8&version=1.0.47&id=7");
			} catch (Exception ex) {
				errorMessage = ex.getMessage();
				return;
			}
			response = null; // receive response in here
			errorMessage = null;
			String codedPass;
			String data;
			try {
				data = "userName=" + UnitFormatter.encodeForUrl(
						AppSettings2.getInstance(ctx).getOnlineUserName());
				codedPass = AppSettings2.getInstance(ctx).getCodedOnlinePassword();
				// Without a stored hashed password, the plain one is hashed with the server's
				// salt, and refresh stops if that salt is empty.
				if (codedPass.length() == 0) {
					// need to transform the password
					String[] outErrorMsg = new String[1];
					String salt = PasswordHasher.fetchSalt(ctx, outErrorMsg);
					if (salt.length() == 0) {
						errorMessage = "Cannot get salt: " + outErrorMsg[0];
						return;
					}
					codedPass = PasswordHasher.hashPassword(
							AppSettings2.getInstance(ctx).getOnlinePassword(), salt);
					data += "&password=" + UnitFormatter.encodeForUrl(codedPass);
				} else {
					data += "&password=" + UnitFormatter.encodeForUrl(codedPass);
				}
			} catch (Exception e) {
				// failed is set only for exceptions while building the credentials or during the
				// HTTP exchange; server errors and decoding failures only fill errorMessage.
				failed = true;
				e.printStackTrace();
				errorMessage = e.toString() + ": " + e.getMessage();
				return;
			}
			data = BleUtils.builderWith(data, "&serNr=")
					.append(AppSettings2.getInstance(ctx).getSerialNumber()).toString();
			HttpConnection h = new HttpConnection();
			try {
				byte[] bytes = data.getBytes();
				ArrayList<NameValuePair> tuples = new ArrayList<NameValuePair>(1);
				tuples.add(UnitFormatter.encryptedPair(bytes, "edata"));
				response = h.postForResponse(servlet, 
						new UrlEncodedFormEntity(tuples));
			} catch (WrappedException wx) {
				failed = true;
				wx.printStackTrace();
				errorMessage = wx.toString() + ": " + wx.getMessage();
				return;
			} catch (IOException e) {
				failed = true;
				e.printStackTrace();
				if (e.getMessage() != null) {
					errorMessage = e.toString() + ": " + e.getMessage();
					return;
				}
				errorMessage = e.toString();
				return;
			} catch (Exception ex) {
				failed = true;
				ex.printStackTrace();
				errorMessage = ex.toString() + ": " + ex.getMessage();
				return;
			}
			// process response
			if (response.toLowerCase().startsWith("error")) {
				errorMessage = response;
				return;
			}
			try {
				ByteChunk payload = UnitFormatter.decryptPayload(response);
				response = new String(payload.data, 0, payload.length, "UTF-8");
			} catch (Exception ex) {
				errorMessage = ex.getMessage();
				return;
			}
			// A valid reply has exactly three ';'-separated parts; otherwise the text after '=' in
			// the first part, or the whole first part, becomes errorMessage.
			String[] parts = response.split(";");
			if (parts.length != 3) {
				// error message
				String[] err = parts[0].split("=");
				response = null;
				errorMessage = (err.length > 1) ? err[1] : parts[0];
				return;
			}
			// store new hashed password
			AppSettings2.getInstance(ctx).setCodedOnlinePassword(codedPass);
			// has 0:nr 1:version 2:licence-date
			String dateField = parts[2].split("=")[1];
			// The defaults of year 1, January 1 make an unparsable date count as expired; licDate
			// changes only when all three fields parse, and a year of 1 leaves expiryText empty.
			Calendar licDate = Calendar.getInstance();
			licDate.set(Calendar.YEAR, 1);
			licDate.set(Calendar.MONTH, 0);
			licDate.set(Calendar.DAY_OF_MONTH, 1);
			int year = 1;
			int month = 0;
			int day = 1;
			try {
				year = Integer.parseInt(dateField.substring(0, 4));
				month = Integer.parseInt(dateField.substring(4, 6))-1;
				day = Integer.parseInt(dateField.substring(6, 8));
				licDate.set(Calendar.YEAR, year);
				licDate.set(Calendar.MONTH, month);
				licDate.set(Calendar.DAY_OF_MONTH, day);
			} catch (Exception ex) {
				// no valid date
			}
			// A licence that was valid by the stored date but is past by the server date gets
			// status 3, just expired.
			if (licDate.getTimeInMillis() < System.currentTimeMillis()) {
				// expired
				if (status == 1) status = 3;
				else status = 2;
			} else status = 1;
			// save licence as yyyy, zero based month, dd
			inLicDate = 10000*year
					+100*month
					+day;
			// Rebuilds the same 60-bit layout read at the start: the date shifted above a 31-bit
			// CRC, encrypted with the same key and packed from the first 60 characters.
			crc = UnitFormatter.crc32((int)inLicDate);
			crc &= 0x7FFFFFFF;
			code = des.encrypt((inLicDate << 31) | crc, -5778714999045242274L);
			long prepared = 0;
			for (int i=0; i<60; i++) {
				prepared <<= 1;
				if (code[i] == '1') prepared |= 1;
			}
			AppSettings2.getInstance(ctx).setAboValidUntil(prepared);
			// Renewing the token restarts the 28-day interval.
			UnitFormatter.saveDailyToken(ctx);
			// override expiry info
			expiryText = year > 1 ?
					(String.valueOf(day) + "."
					+ String.valueOf(month + 1) + "."
					+ String.valueOf(year)) : "";
		}
	}
	
	public String getExpiryText() {
		return expiryText;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public int getStatus() {
		return status;
	}
	public boolean isFailed() {
		return failed;
	}
}
