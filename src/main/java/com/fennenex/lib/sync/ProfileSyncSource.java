/*
 * Implements the sync protocol for the login step: it builds the login form and request URL, then
 * decrypts the reply handed to parseResponse and turns its bracketed sections into profile
 * settings and event groups. SyncManager sends the entity from buildLoginForm through
 * HttpSyncClient with this object as the protocol. parseResponse first reads the whole reply into
 * a table keyed by lowercased tag, then fills bolus effect duration, 24 hourly correction rules
 * and beFactors in ProfileSettings, and saves sorted event groups to EventStore. The byte-level
 * hooks return -1 and this source reports itself as non-streaming.
 */
package com.fennenex.lib.sync;

import android.content.Context;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.StorageException;
import com.fennenex.lib.measurement.KeyValue;
import com.fennenex.lib.measurement.NamedList;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.storage.EventStore;
import com.fennenex.lib.sync.http.SyncProtocol;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class ProfileSyncSource implements SyncProtocol {

	/**
	 * Value placed in the login payload; SyncManager passes either the stored coded password or a
	 * freshly hashed session key.
	 */
	private String password;

	public ProfileSyncSource(String password) {
		this.password = password;
	}	
	
	/**
	 * Ignores both dates and always returns the login form; the checked encoding exception is
	 * rethrown unchecked because this method declares none.
	 */
	@Override
	public HttpEntity buildEntity(Calendar dateFrom,
			Calendar dateTo, Context context) {
		
		try {
			return buildLoginForm(context);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds an email/password query string with URL-encoded values, converts it with the platform
	 * default charset, and sends only the single form parameter edata that
	 * UnitFormatter.encryptNameValue makes from those bytes.
	 */
	public UrlEncodedFormEntity buildLoginForm(Context context) throws UnsupportedEncodingException {
		
		String payload = "email=";
		// The user name comes from AppSettings2, while the password is this object's field rather
		// than the stored one.
		payload = payload + UnitFormatter.encodeForUrl(AppSettings2.getInstance(context).getOnlineUserName());
		payload = payload + "&password=";
		payload = payload + UnitFormatter.encodeForUrl(this.password);
		payload = payload + "&SE=exampleco";
		
		byte[] data = payload.getBytes();
		int length = data.length;
		
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
		
		parameters.add(UnitFormatter.encryptNameValue(data, "edata"));
		
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters);
		
		return entity;
	}

	@Override
	public String buildUrl() throws StorageException {
		// The URL is ServerConfig.syncUrl plus edata= plus a fixed client description run through
		// UnitFormatter.encryptForQuery.
		String payload = ServerConfig.syncUrl + "edata=";
		payload = payload + UnitFormatter.encryptForQuery("platform=android&zc=UTF-8&version=1.0.47&id=13");
		return payload;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public boolean isSuccess(String results) {
		// A reply counts as failed only when it begins with Error or Fehler; any other text,
		// including an empty one, counts as success.
		return !results.startsWith("Error") && !results.startsWith("Fehler");
	}

	@Override
	public int processChunk(byte[] data, int length, Context context) {
		return -1;
	}

	@Override
	public int findResultEnd(byte[] body) {
		return -1;
	}

	@Override
	public int checkHeader(byte[] header) {
		return -1;
	}

	@Override
	public String parseResponse(String encryptedResults, Context context)
			throws IOException {
		
		String records = null;
		
		// On a decryption failure the method returns the message of a StorageException built from
		// that failure's message, stores nothing, and so never returns null on that path.
		try {
			ByteChunk chunk = UnitFormatter.decryptPayload(encryptedResults);
			records = new String(chunk.data, 0, chunk.length, "UTF-8");
		} catch(Exception ex) {
			try {
				throw new StorageException(ex.getMessage());
			} catch(Exception ex2) {
				return ex2.getLocalizedMessage(); 
			}
		}
	        
        Hashtable<String, ArrayList<String>> sections = new Hashtable<String, ArrayList<String>>();
        
        // Lines are trimmed and blanks skipped; a line starting with [ opens a section keyed by
        // its lowercased full text, brackets included, and later lines are added to it. Lines
        // before the first tag are dropped, and a repeated tag replaces the earlier section.
        String[] entries = records.split("\n");
        String currentTag = null;
        ArrayList<String> data = null;
        boolean isTagRow;
        for(int i = 0; i < entries.length; i++) {
        	isTagRow = false;
        	entries[i] = entries[i].trim();
        	if(entries[i].length() == 0) {
        		continue;
        	}
        	if(entries[i].charAt(0) == '[') {
        		if(data != null) {
        			sections.put(currentTag, data);
        		}
        		isTagRow = true;
        		currentTag = entries[i].toLowerCase();
        		data = new ArrayList<String>();
        	}
        	if(!isTagRow && data != null) {
        		data.add(entries[i]);
        	}
        }

        if(data != null) { // Add last entries
        	sections.put(currentTag, data);
        }
        
        // Extended mode is on when [be-faktoren] holds a line equal, ignoring case, to
        // extended=true.
        boolean computeByCatLvl = false;
        if(sections.get("[be-faktoren]") != null) {
        	for(String entry : sections.get("[be-faktoren]")) {
        		if(entry.equalsIgnoreCase("extended=true")) {
        			computeByCatLvl = true;
        			break;
        		}
        	}
        }
                
        // One slot per hour of day; any slot no branch below fills stays 0, and both tables stay
        // all 0 when neither branch applies.
        float correctionRules[] = new float[24];
        float beFactors[] = new float[24];
        for(int i = 0; i < 24; i++) {
        	correctionRules[i] = 0;
        	beFactors[i] = 0;
        }
        
        // Extended mode reads per-slot values straight from [extendedratios]; without that section
        // it falls through to the time-of-day branch below even when extended=true.
        if(computeByCatLvl && sections.get("[extendedratios]") != null) {
        	ArrayList<String> factors = sections.get("[extendedratios]");
        	for(int i = 0; i < factors.size(); i++) {
        		String entry = factors.get(i);
        		if(entry.startsWith("Corr-")) {
        			// Example: Corr-5=2,5 gives slot 5 and text 2,5, changed to 2.5 and stored in
        			// correctionRules[5]. The slot number is parsed outside the try, so a
        			// non-numeric slot ends parseResponse with NumberFormatException, while a slot
        			// outside 0 to 23 or a bad value is swallowed by the catch.
        			int cat = Integer.parseInt(entry.substring(5, entry.indexOf("=")));
        			entry = entry.substring(entry.indexOf("=") + 1);
        			entry = entry.replaceAll(",", ".");
        			try {
        				correctionRules[cat] = Float.parseFloat(entry);
        			} catch(Exception ex) {}        			
        		}
        		else if(entry.startsWith("Carb-")) {
        			// Same format as the Corr- lines, filling beFactors instead.
        			int cat = Integer.parseInt(entry.substring(5, entry.indexOf("=")));
        			entry = entry.substring(entry.indexOf("=") + 1);
        			entry = entry.replaceAll(",", ".");
        			try {
        				beFactors[cat] = Float.parseFloat(entry);
        			} catch(Exception ex) {}        			
        		}
        	}
        }
        else if(sections.get("[be-faktoren]") != null && sections.get("[zielbereich]") != null) {

        	// Without extended data, three daily values from each section are spread over the 24
        	// hours below.
        	ArrayList<String> s1 = sections.get("[be-faktoren]");
        	ArrayList<String> s2 = sections.get("[zielbereich]");
        	
        	float morning = 0;
        	float noon = 0;
        	float evening = 0;
        	for(int i = 0; i < s1.size(); i++) {
        		if(s1.get(i).startsWith("Morgens")) {
        			try {
	        			// Offset 8 skips the 7-letter key plus one separator, so Morgens=1,5
	        			// yields 1.5; a decimal comma becomes a point, and an unparsable value
	        			// leaves 0.
	        			String d = s1.get(i).substring(8);
	        			d = d.replaceAll(",", ".");
	        			morning = Float.parseFloat(d);
        			} catch(Exception ex) {}
        		}
        		else if(s1.get(i).startsWith("Mittags")) {
        			try {
	        			String d = s1.get(i).substring(8);
	        			d = d.replaceAll(",", ".");
	        			noon = Float.parseFloat(d);
        			} catch(Exception ex) {}
        		}
        		else if(s1.get(i).startsWith("Abends")) {
        			try {
	        			// Abends is one letter shorter than the other two keys, hence offset 7.
	        			String d = s1.get(i).substring(7);
	        			d = d.replaceAll(",", ".");
	        			evening = Float.parseFloat(d);
        			} catch(Exception ex) {}
        		}
        	}
        	
        	float corrMorning = 0;
        	float corrNoon = 0;
        	float corrEvening = 0;
        	for(int i = 0; i < s2.size(); i++) {
        		if(s2.get(i).startsWith("KorrekturRegel-Morgens")) {
        			try {
        				// KorrekturRegel-Morgens and KorrekturRegel-Mittags are 22 characters and
        				// KorrekturRegel-Abends 21; each offset skips the key and one separator.
        				String d = s2.get(i).substring(23);
        				d = d.replaceAll(",", ".");
        				corrMorning = Float.parseFloat(d);
        			} catch(Exception ex) {}
        		}
        		else if(s2.get(i).startsWith("KorrekturRegel-Mittags")) {
        			try {
	        			String d = s2.get(i).substring(23);
	        			d = d.replaceAll(",", ".");
	        			corrNoon = Float.parseFloat(d);
        			} catch(Exception ex) {}
        		}
        		else if(s2.get(i).startsWith("KorrekturRegel-Abends")) {
        			try {
	        			String d = s2.get(i).substring(22);
	        			d = d.replaceAll(",", ".");
	        			corrEvening = Float.parseFloat(d);
        			} catch(Exception ex) {}
        		}
        	} 
        
	        // Hours 0 to 11 take the morning values, 12 to 15 noon and 16 to 23 evening; hour 14,
	        // for example, gets noon and corrNoon.
	        for(int hour = 0; hour < 24; hour++) {
	        	if(hour <= 11) {
	        		beFactors[hour] = morning;
	        		correctionRules[hour] = corrMorning;
	        	}
	        	else if(hour <= 15) {
	        		beFactors[hour] = noon;
	        		correctionRules[hour] = corrNoon;
	        	}
	        	else {
	        		beFactors[hour] = evening;
	        		correctionRules[hour] = corrEvening;
	        	}
	        }
        }
        // Only the first Bolus-Wirkdauer= line is used; the break sits outside the try, so an
        // unparsable value still ends the search and leaves 0.
        float effectDuration = 0;
        if(sections.get("[insuline]") != null) {
	        for(String entry : sections.get("[insuline]")) {
	        	if(entry.startsWith("Bolus-Wirkdauer=")) {
	        		try {
		        		String d = entry.substring(16);
		        		d = d.replaceAll(",", ".");
		        		effectDuration = Float.parseFloat(d);
	        		} catch(Exception ex) {}
	        		break;
	        	}
	        }	        
        }
        // These three settings are written after every successful decryption, so missing sections
        // overwrite earlier values with zeros.
        ProfileSettings.getInstance(context).setBolusEffectDuration(effectDuration);
        ProfileSettings.getInstance(context).setCorrectionRules(correctionRules);
        ProfileSettings.getInstance(context).setBeFactors(beFactors);
        
        // Stored event groups are replaced only when both sections are present.
        if(sections.get("[group]") != null && sections.get("[event]") != null) {
	        Hashtable<Integer, NamedList> mapGroups = new Hashtable<Integer, NamedList>();
	        ArrayList<String> groups = sections.get("[group]");
	        for(int i = 0; i < groups.size(); i++) {
	        	String line = groups.get(i);
	        	// Group lines have the form id=name; each must contain '=', and a non-numeric id
	        	// skips the line.
	        	int index = line.indexOf('=');
	        	String idText = line.substring(0, index);
	        	Integer id = null;
	        	try {
	        		id = Integer.parseInt(idText);
	        	} catch(Exception ex) {}
	        	if(id != null) {
		        	NamedList group = new NamedList();
		        	group.setName(line.substring(index + 1));
		        	mapGroups.put(id, group);
	        	}
	        }	
	        
	        ArrayList<String> events = sections.get("[event]");
	        for(int i = 0; i < events.size(); i++) {
	        	String line = events.get(i);
	        	// Everything up to the first '=' is dropped, and the rest must split on # into
	        	// exactly four parts: part 1 is the group id, parts 2 and 3 the key and value, and
	        	// part 0 is not read. For example, x#3#a#b adds key a, value b to group 3; other
	        	// shapes are ignored.
	        	line = line.substring(line.indexOf('=') + 1);
	        	String[] eventPart = line.split("#");
	        	if(eventPart.length == 4) {
		        	Integer id = null;
		        	try {
		        		id = Integer.parseInt(eventPart[1]);
		        	} catch(Exception ex) {}
	        		if(id != null) {
	        			NamedList group = mapGroups.get(id);
	        			KeyValue event = new KeyValue();
	        			event.setKey(eventPart[2]);
	        			event.setValue(eventPart[3]);
	        			// An event whose group id is absent from [group] makes this get return
	        			// null and is skipped.
	        			if(group != null) {
	        				group.addEntry(event);
	        			}
	        		}        	
	        	}
	        }
	        
	        // Insertion sort: each id goes before the first larger one already placed, so keys 5,
	        // 2, 9 from the unordered Hashtable end up as 2, 5, 9.
	        Vector<Integer> sortedGroupCodes = new Vector<Integer>(); 
	        for(Enumeration<Integer> e = mapGroups.keys(); e.hasMoreElements(); ) {
	        	Integer id = e.nextElement();
	        	boolean inserted = false;
	        	for(int i = 0; i < sortedGroupCodes.size(); i++) {
	        		if(id.intValue() < sortedGroupCodes.get(i).intValue()) {
	        			sortedGroupCodes.insertElementAt(id, i);
	        			inserted = true;
	        			break;
	        		}
	        	}
	        	if(!inserted) {
	        		sortedGroupCodes.add(id);
	        	}
	        }
	        
	        ArrayList<NamedList> listOfGroups = new ArrayList<NamedList>();
	        for(Integer id : sortedGroupCodes) {
	        	listOfGroups.add(mapGroups.get(id));
	        }
	        
	        // Remove empty groups
	        for(int i = listOfGroups.size() - 1; i > -1; i--) {
	        	// Walking backwards keeps the indexes still to be visited valid after each remove.
	        	if(listOfGroups.get(i).getCount() == 0) {
	        		listOfGroups.remove(i);
	        	}
	        }
	        
	        // Saves the ordered non-empty groups; an empty list is still saved when no group
	        // received an event.
	        EventStore.getInstance(context).save(context, listOfGroups);
        }
		// Null is returned after storing; the only non-null return is the decryption error
		// message.
		return null;
	}
}
