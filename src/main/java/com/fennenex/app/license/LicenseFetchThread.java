/*
 * Does the background work of LicenseView's automatic registration. Under the database mutex it
 * sends the device serial and transaction number to the sync server, checks and decrypts the
 * reply, then verifies the returned key through LicenseView.verifyKey. Outcomes are written into
 * the owner's result and errorMessage fields. Every exit posts resultRunnable, so
 * LicenseView.showResult runs on the UI thread, releases the mutex and shows the outcome.
 */
package com.fennenex.app.license;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.WrappedException;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.sync.http.HttpConnection;
import com.fennenex.lib.text.Localizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

class LicenseFetchThread extends Thread {
	
	final LicenseView owner;
	
	LicenseFetchThread(LicenseView owner) {
		this.owner = owner;
	}
	
	@Override
	  public void run() {
	    // fetch from url
	    String url = ServerConfig.syncUrl;
	    String body;
	    // synchronize
	    SyncMutex.getDatabaseMutex().acquire();
	    try {
	      // All parameters travel encrypted in the URL as edata; serialNumber and
	      // transactionNumber were set by LicenseView.onClick before this thread started.
	      body = UnitFormatter.encryptForQuery("platform=android&zc=UTF-8&version=1.0.47&id=8&serNr=" + owner.serialNumber + "&transNr=" + owner.transactionNumber + "&lang=de");
	      url += "edata=" + body;
	    } catch (Exception e) {
	      e.printStackTrace();
	      owner.errorMessage = e.toString() + ": " + e.getMessage();
	      // The raw exception text is wrapped in localized template "256" with a second line from
	      // "5072", the same form used for later failures.
	      owner.errorMessage = Localizer.getInstance(owner.activity).formatTwo(owner.activity, "256", "", owner.errorMessage) + "\r\n" + Localizer.getInstance(owner.activity).getText(owner.activity, "5072");
	      // showResult releases the mutex taken above.
	      owner.handler.post(owner.resultRunnable);
	      return;
	    }
	    // Cleared before the request so that showResult never sees the values of an earlier
	    // attempt.
	    owner.result = null;
	    owner.errorMessage = null;
	    
	    HttpConnection connection = new HttpConnection();
	    // fetch data via POST
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    try {
	      // The POST body is an empty form, since the data is already in the URL.
	      owner.result = connection.postForResponse(url, new UrlEncodedFormEntity(params));
	    } catch (WrappedException e) {
	      e.printStackTrace();
	      owner.errorMessage = e.toString() + ": " + e.getMessage();
	    } catch (IOException e) {
	      e.printStackTrace();
	      if (e.getMessage() == null)
	        owner.errorMessage = e.toString() + ": " + e.getMessage();
	      else
	        owner.errorMessage = e.toString();
	    } catch (Exception e) {
	      e.printStackTrace();
	      owner.errorMessage = e.toString() + ": " + e.getMessage();
	    }
	    
	    if (owner.result != null) {
	      // An error reply carries its text after its first six characters, so "Error:bad" yields
	      // "bad"; Math.min keeps a reply shorter than six characters from throwing.
	      if (owner.result.startsWith("Error")) { // error response
	    	  owner.errorMessage = owner.result.substring(Math.min(6, owner.result.length()));
	        owner.result = null;
	      } else { // decrypt
	        try {
	          // A reply that will not decrypt becomes an error that quotes the raw reply.
	          ByteChunk bytes = UnitFormatter.decryptPayload(owner.result);
	          owner.result = new String(bytes.data, 0, bytes.length, "UTF-8");
	        } catch (Exception e) {
	          owner.errorMessage = e.getMessage() + ": " + owner.result;
	          owner.result = null;
	        }
	      }
	    }

	    // Keeps the numbers in locals before verification; verifyKey persists them when the key is
	    // valid.
	    String alteSeriennummer = owner.serialNumber;
	    String alteTransaktionsnummer = owner.transactionNumber;
	    // Only a decrypted reply of exactly 17 characters beginning with "ok" counts as a key: the
	    // prefix is stripped and the remaining 15 characters are checked upper-cased.
	    if (owner.result != null && owner.result.startsWith("ok") && owner.result.length() == 17) {
	      owner.result = owner.result.substring(2);
	      try {
	        if (owner.verifyKey(alteSeriennummer.toUpperCase(),
	            alteTransaktionsnummer.toUpperCase(), owner.result.toUpperCase())) {
	          owner.result = Localizer.getInstance(owner.activity).getText(owner.activity, "691");
	        } else {
	          owner.result = null;
	          owner.errorMessage = Localizer.getInstance(owner.activity).getText(owner.activity, "683")
	              + "\r\n" + Localizer.getInstance(owner.activity).getText(owner.activity, "5072");
	        }
	      } catch (Throwable t1) {
	        owner.result = null;
	        owner.errorMessage = t1.getClass() + " - " + t1.getMessage();
	        owner.errorMessage = Localizer.getInstance(owner.activity).formatTwo(owner.activity, "256",
	            "", owner.errorMessage)
	            + "\r\n" + Localizer.getInstance(owner.activity).getText(owner.activity, "5072");
	      }
	    } else if (owner.result != null) {
	      owner.errorMessage = Localizer.getInstance(owner.activity).formatTwo(owner.activity, "256", "",
	          owner.result)
	          + "\r\n" + Localizer.getInstance(owner.activity).getText(owner.activity, "5072");
	    } else {
	      owner.errorMessage = Localizer.getInstance(owner.activity).formatTwo(owner.activity, "256",
	          "", owner.errorMessage)
	          + "\r\n" + Localizer.getInstance(owner.activity).getText(owner.activity, "5072");
	    }
	    owner.handler.post(owner.resultRunnable);
	  }
}
