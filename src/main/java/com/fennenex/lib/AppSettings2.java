package com.fennenex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.ServerConfig;

/**
 * Class with application settings.
 */
public class AppSettings2 {
	
	/**
	 * Backed by the private "Settings" preferences file. List-valued settings are stored as
	 * delimited strings.
	 */
	private SharedPreferences							preferences;
	
	private static AppSettings2 						instance;
	
	@SuppressWarnings("rawtypes")
	private Vector										visibleDevices;
	
	/**
	 * This singleton class must be created like this--> AppSettings2.getInstance(context).
	 * 
	 * @param context
	 *            Context of the main class
	 */
	private AppSettings2(final Context context) {
		super();
		
		// Uses the application context so the long-lived singleton does not hold on to an
		// Activity.
		final Context applicationContext = context.getApplicationContext();
		this.preferences = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);

		// Settings.ini is looked up in the app folder on external storage, and only its SYNC_URL
		// line is used.
		String settingsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.fennenex.app/files/Settings.ini";

   	    File file = new File(settingsPath);
   	    
   	    final String SyncURL = "SYNC_URL=";
   	    
   	    FileInputStream fis = null;
   	    try {   	    	
   	    	if (file.exists()) {
   	   	    	fis = new FileInputStream(file);
   	   	    	int capacity = 1024;
   	   	    	byte[] buffer = new byte[capacity];
   	   	    	int read;
   	   	    	int size = 0;
   	   	    	// Reads into the unused tail of the buffer. The buffer is doubled as soon as it is
   	   	    	// full, so the requested length is never zero, and the loop ends only at end of
   	   	    	// file. Example: a 1500-byte file first fills 1024 bytes, the buffer grows to
   	   	    	// 2048, and the next read returns the remaining 476.
   	   	    	while ((read = fis.read(buffer, size, buffer.length - size)) > 0) {
   	   	    		size += read;
   	   	    		if (size == buffer.length) {
   	   	    			byte[] temp = new byte[buffer.length * 2];
   	   	    			System.arraycopy(buffer, 0, temp, 0, size);
   	   	    			buffer = temp;
   	   	    		}
   	   	    	}
   	   	    	// Bytes are decoded with the platform default charset.
   	   	    	String value = new String(buffer, 0, size);
   	   	    	final String[] array = value.split("\\n");
   	   	    	for (String line : array) {
   	   	    		// The key match ignores case. The value after "=" is trimmed, which also drops
   	   	    		// a trailing '\r' from CRLF lines. If several lines match, the last one wins.
   	   	    		if (line.toUpperCase().startsWith(SyncURL)) {
   	   	    			String url = line.substring(SyncURL.length()).trim();
   	   	    			ServerConfig.syncUrl = url;
   	   	    		}
   	   	    	}
   	    	}
   	    } catch (Throwable t) {
   	    	// Any failure while reading is only printed. Construction still succeeds, and
   	    	// ServerConfig.syncUrl keeps whatever value it had.
   	    	t.printStackTrace();	    	
   	    } finally {
   	    	// close is also reached when the file did not exist and fis is still null; the empty
   	    	// catch absorbs the resulting exception.
   	    	try {
   	    		fis.close();
   	    	} catch (Exception e1) {
   	    	}
   	    
   	    } 
	}	

	public int getLastEmailSync() {
		// When nothing is stored, the default is derived from the current calendar on each call.
		return preferences.getInt("LastEmailSync", androidx.core.app.AppHelpers.dateOf(Calendar.getInstance()));
	}

	public void setLastEmailSync(int lastEmailSync) {
		BleUtils.putInt(preferences, "LastEmailSync", lastEmailSync);
	}

	/**
	 * Remove a device.
	 */
	public void removeDevice(final int deviceId, final String serialNumber) {
		// remove mapping of adresses
		String oldBtAddresses = preferences.getString("BTAddresses", "");
		String tmpSerialNumber = serialNumber.trim();
		String tmp = BleUtils.concat(tmpSerialNumber, "-");
		// This is only a substring pre-check. When the serial has no address entry, the method
		// returns here, and the serial mapping, configuration and timestamp are left as they are.
		if ( ! oldBtAddresses.contains(tmpSerialNumber)) {
			return;
		}
		final String[] array = oldBtAddresses.split(";");
		String newBtAddresses = "";
		for (int i = 0; i < array.length; i++) {
			// This is the exact filter. It drops every entry beginning with "serial-", which
			// removes all addresses mapped to that serial.
			if ( ! array[i].startsWith(tmp)) {
				if (newBtAddresses.length() > 0) {
					newBtAddresses = BleUtils.concat(newBtAddresses, ";");
				}
				newBtAddresses = BleUtils.newBuilder(newBtAddresses).append(array[i]).toString();
			}
		}
		BleUtils.putString(preferences, "BTAddresses",
				newBtAddresses);
		
		// remove mapping of serial numbers
		removeDeviceSerialNumber(deviceId, tmpSerialNumber);
		
		// remove configuration data
		tmpSerialNumber = tmpSerialNumber.trim();
		// DeviceConfigurations holds "deviceId-serial-configuration" entries separated by '$'.
		// split takes a regex, hence the escape. Empty pieces are skipped so a blank list stays
		// blank.
		final String[] deviceConfigs = preferences.getString("DeviceConfigurations", "").split("\\$");
		String s1 = deviceId + "-" + tmpSerialNumber + "-";
		String s2 = "";
		for (int i = 0; i < deviceConfigs.length; i++) {
			if (deviceConfigs[i].length() == 0) {
				continue;
			}
			if ( ! deviceConfigs[i].startsWith(s1)) {
				if (s2.length() > 0) {
					s2 = BleUtils.concat(s2, "$");
				}
				s2 = BleUtils.newBuilder(s2).append(deviceConfigs[i]).toString();
			}
		}
		BleUtils.putString(preferences, "DeviceConfigurations", s2);
		
		// delete last read value timestamp
		setLastReadTimestamp(tmpSerialNumber, 0);
	}
	
	/**
	 * Add a visible device.
	 * 
	 * @param id
	 *            ID of the device
	 */
	public void addVisibleDevice(int id) {
		// getVisibleDevices() must run first, because it loads the cached Vector, which is null
		// until then.
		if ( ! getVisibleDevices().contains(id)) {
			visibleDevices.add(id);
			saveVisibleDevices();
		}
	}
	
	/**
	 * Get the Bluetooth addresses mapped to the serial numbers of a device type.
	 */
	public String[] getDeviceAddresses(int type) {
		String[] serialNumbers = getSerialNumbersForType(type);
		if (serialNumbers.length == 0) {
			return serialNumbers;
		}
		
		// The result has one slot per serial number, in the same order. A slot is null when that
		// serial has no address entry, and the first matching entry wins.
		String[] addresses = new String[serialNumbers.length];
	
		for (int i = 0; i < serialNumbers.length; i++) {
			String s1 = serialNumbers[i].trim() + "-";
			String btAdresses = preferences.getString("BTAddresses", "");
			String[] array = btAdresses.split(";");
			String hit = null;
			for (String s : array) {
				if (s.startsWith(s1)) {
					hit = s.substring(s1.length());
					break;
				}
			}
			addresses[i] = hit;
		}
		return addresses;
	}
	
	/**
	 * Save all visible device ids.
	 */
	@SuppressWarnings("rawtypes")
	private void saveVisibleDevices() {
		// Joins the ids as "3;7;12;"; the trailing ';' is removed below.
		String s = "";
		Iterator i = visibleDevices.iterator();
		while (i.hasNext()) {
			s += ((Integer) i.next()) + ";";
		}
		if (s.length() > 0) {
			s = s.substring(0, s.length() - 1);
		}
		// This key must match the one read in getVisibleDevices.
		BleUtils.putString(preferences, "VisibleUdtes", s);
	}
	
	/**
	 * Get a global instance of application settings. Please note that every change of the settings is made directly in the global instance of
	 * settings. So don't manipulate the instance.
	 * 
	 * @param context
	 *            Context of the main class
	 * @return Instance of application settings
	 */
	public static AppSettings2 getInstance(final Context context) {
		// The instance is created on the first call only; the context passed to later calls is
		// ignored.
		if (instance == null) {
			instance = new AppSettings2(context);
		}
		return instance;
	}
	
	/**
	 * Get the LimitMaxEmail.
	 * 
	 * @return Limit Max Email
	 */
	public int getLimitMaxEmail() {
		return preferences.getInt("LimitMaxEmail", 0);
	}	
	
	/**
	 * Get the HBA1CInterpolieren.
	 * 
	 * @return HBA1CInterpolieren
	 */
	public boolean isHBA1CInterpolieren() {
		return preferences.getBoolean("HBA1CInterpolieren", false);
	}
	
	public String getOnlinePassword() {
		return preferences.getString("OnlinePassword", "");
	}
	
	public void setOnlinePassword(final String pw) {
		// commit writes synchronously, and this call blocks until the preferences file is written.
		preferences.edit().putString("OnlinePassword", pw).commit();
		// Changing the plain password always clears the stored coded password.
		setCodedOnlinePassword("");
	}	
	
	/**
	 * Get the LimitMinEmail.
	 * 
	 * @return Limit Min Email
	 */
	public int getLimitMinEmail() {
		return preferences.getInt("LimitMinEmail", 0);
	}
	
	public boolean isNfcEnabled(final int id) {
		String[] array = preferences.getString("NFCEnabled", "").split(";");
		String s = String.valueOf(id);
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(s)) {
				return true;
			}
		}
		return false;
	}
	
	public void setOnlineUserName(final String onlineUserName) {
		BleUtils.putString(preferences, "OnlineUserName", onlineUserName);
	}	
	
	/**
	 * Get the Lizenz Nummer.
	 * 
	 * @return Lizenz Nummer
	 */
	public String getLizenzNummer() {
		return preferences.getString("LizenzNummer", "");
	}		
	
	/**
	 * Check if NFC device is configured
	 * 
	 * @return boolean
	 */
	public boolean hasNfcDevices() {
		String s = preferences.getString("NFCEnabled", "");
		return s.length() > 0;
	}	
	
	public void setPatientNameEmail(final String patientNameEmail) {
		BleUtils.putString(preferences, "PatientNameEmail", patientNameEmail);
	}	
	
	public int getIntForKey(final byte[] key) {
		// The preference key is the hex form of the bytes. It defaults to -1 when unset, whereas
		// getIntValue defaults to 0.
		return preferences.getInt(UnitFormatter.bytesToHex(key), -1);
	}	
	

	/**
	 * Get the NightAutoSync.
	 * 
	 * @return Night Auto Sync
	 */
	public boolean isNightAutoSync() {
		return preferences.getBoolean("NightAutoSync", false);
	}
	
	
	public void setReceiverEmail(final String receiverEmail) {
		BleUtils.putString(preferences, "ReceiverEmail", receiverEmail);
	}
	
	
	/**
	 * Get the RoundTime.
	 * 
	 * @return Round Time
	 */
	public boolean isRoundTime() {
		return preferences.getBoolean("RoundTime", false);
	}

	public void setReceiverNameEmail(final String receiverNameEmail) {
		BleUtils.putString(preferences, "ReceiverNameEmail", receiverNameEmail);
	}
	
	/**
	 * Get the Save Data On Sd Card.
	 * 
	 * @return Save Data On Sd Card
	 */
	public boolean isSaveDataOnSdCard() {
		return preferences.getBoolean("SaveDataOnSDCard", false);
	}
	
	public void setRequestedReminderPermissionCount(int count) {
		BleUtils.putInt(preferences, "RequestedReminderPermissionCount", count);
	}

	public String getOnlineUserName() {
		return preferences.getString("OnlineUserName", "");
	}
	
	/**
	 * Get the Sport Sichtbar.
	 * 
	 * @return Sport Sichtbar
	 */
	public boolean isSportSichtbar() {
		return preferences.getBoolean("SportSichtbar", true);
	}
	
	/**
	 * Set the Round Time.
	 * 
	 * @param isRoundTime
	 */
	public void setRoundTime(final boolean isRoundTime) {
		BleUtils.putBoolean(preferences, "RoundTime", isRoundTime);
	}


	public String getPatientNameEmail() {
		return preferences.getString("PatientNameEmail", "");
	}
	
	public boolean isStatusBarVisible() {
		return preferences.getBoolean("StatusBarVisible", false);
	}
	
	/**
	 * Set the Save Data On Sd Card.
	 * 
	 * @param isSaveDataOnSdCard
	 */
	public void setSaveDataOnSdCard(final boolean isSaveDataOnSdCard) {
		BleUtils.putBoolean(preferences, "SaveDataOnSDCard", isSaveDataOnSdCard);
	}

	
	public int[] getPollingDevices() {
		String[] array = preferences.getString("PollingDevices", "").split(";");
		// "".split(";") yields one empty string rather than an empty array, so that case is caught
		// here.
		if (array.length == 0 || array[0].length() == 0) {
			return new int[0];
		}
		int[] devices = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			// Throws NumberFormatException if a stored piece is not an integer. An id stored twice
			// is returned twice.
			devices[i] = Integer.parseInt(array[i]);
		}
		return devices;
	}
	

	/**
	 * Get the USDateFormat.
	 * 
	 * @return isUSDateFormat
	 */
	public boolean isUsDateFormat() {
		return preferences.getBoolean("USDateFormat", false);
	}	
	

	/**
	 * Set the Serial Number.
	 * 
	 * @param serialNumber
	 */
	public void setSerialNumber(final String serialNumber) {
		BleUtils.putString(preferences, "SerialNumber", serialNumber);
	}
	

	/**
	 * Get the Ppsea Max.
	 * 
	 * @return Ppsea Max
	 */
	public int getPpSeaMax() {
		return preferences.getInt("PpSeaMax", 120);
	}	
	
	public boolean isVisibleDevice(int id) {
		return getVisibleDevices().contains(id);
	}

	
	/**
	 * Set the Sport Sichtbar.
	 * 
	 * @param isSportSichtbar
	 */
	public void setSportSichtbar(final boolean isSportSichtbar) {
		BleUtils.putBoolean(preferences, "SportSichtbar", isSportSichtbar);
	}
	
	/**
	 * Get the Ppsea Min.
	 * 
	 * @return Ppsea Min
	 */
	public int getPpSeaMin() {
		return preferences.getInt("PpSeaMin", 60);
	}

	
	/**
	 * Set the Statistik Blutzucker Messzeiten.
	 * 
	 * @param statistikBlutzuckerMesszeiten
	 */
	public void setStatistikBlutzuckerMesszeiten(final int statistikBlutzuckerMesszeiten) {
		BleUtils.putInt(preferences, "StatistikBlutzuckerMesszeiten", statistikBlutzuckerMesszeiten);
	}
	
	public void removeDeviceSerialNumber(final int deviceID, final String serialNumber) {
		String serialNumbers = preferences.getString("DeviceSerialNumbers", "");
		String hit = deviceID + "-" + serialNumber.trim();
		// This is only a substring pre-check. The loop then removes every entry exactly equal to
		// "deviceId-serial".
		if ( ! serialNumbers.contains(hit)) {
			return;
		}
		
		final String[] array = serialNumbers.split(";");
		serialNumbers = "";
		for (int i = 0; i < array.length; i++) {
			if ( ! array[i].equals(hit)) {
				if (serialNumbers.length() > 0) {
					serialNumbers = BleUtils.concat(serialNumbers, ";");
				}
				serialNumbers = BleUtils.newBuilder(serialNumbers).append(array[i]).toString();
			}
		}
		BleUtils.putString(preferences, "DeviceSerialNumbers",
				serialNumbers);
	}

	public String getReceiverEmail() {
		return preferences.getString("ReceiverEmail", "");
	}	
	

	/**
	 * Set the Statistik Date Bis.
	 * 
	 * @param statistikDateBis
	 */
	public void setStatistikDateBis(final int statistikDateBis) {
		BleUtils.putInt(preferences, "StatistikDateBis", statistikDateBis);
	}
	
	/**
	 * Get the ReceiverNameEmail.
	 * 
	 * @return Receiver Name Email
	 */
	public String getReceiverNameEmail() {
		return preferences.getString("ReceiverNameEmail", "");
	}	
	
	public void removePollingDevice(final int id) {
		String[] array = preferences.getString("PollingDevices", "").split(";");
		String s = String.valueOf(id);
		String list = "";
		for (String t : array) {
			// Removes every occurrence of the id, not only the first.
			if ( ! t.equals(s)) {
				if (list.length() > 0) {
					list = BleUtils.concat(list, ";");
				}
				list = BleUtils.concat(list, t);
			}
		}
		BleUtils.putString(preferences, "PollingDevices", list);
	}

	
	/**
	 * Set the Statistik Date Von.
	 * 
	 * @param statistikDateVon
	 */
	public void setStatistikDateVon(final int statistikDateVon) {
		BleUtils.putInt(preferences, "StatistikDateVon", statistikDateVon);
	}
	
	public int getRequestedReminderPermissionCount() {
		return preferences.getInt("RequestedReminderPermissionCount", 0);
	}

	/**
	 * Remove a visible device.
	 * 
	 * @param id
	 *            ID of the device
	 */
	public void removeVisibleDevice(int id) {
		// removeElement takes an Object, so id is boxed and matched by value, not used as an
		// index.
		getVisibleDevices().removeElement(id);
		saveVisibleDevices();
	}	
	

	/**
	 * Set the Statistik Zeitraum.
	 * 
	 * @param statistikZeitraum
	 */
	public void setStatistikZeitraum(final int statistikZeitraum) {
		BleUtils.putInt(preferences, "StatistikZeitraum", statistikZeitraum);
	}	
	

	/**
	 * Get the Serial Number.
	 * 
	 * @return Serial Number
	 */
	public String getSerialNumber() {
		return preferences.getString("SerialNumber", "");
	}
	
	/**
	 * Set the Status Bar Visible.
	 * 
	 * @param isStatusBarVisible
	 */
	public void setStatusBarVisible(final boolean isStatusBarVisible) {
		BleUtils.putBoolean(preferences, "StatusBarVisible", isStatusBarVisible);
	}


	/**
	 * Find the serial numbers whose stored Bluetooth address entry contains the given value.
	 */
	public String[] findBtAddresses(String serialNumber) {
		final String btAddresses = preferences.getString("BTAddresses", "");
		final String[] array = btAddresses.split(";");
		// BTAddresses stores addresses upper-cased, so the argument is upper-cased to match. The
		// test is a substring search over the whole entry, serial part included.
		serialNumber = serialNumber.toUpperCase();
		String[] array2 = new String[array.length];
		int count = 0;

		for (String adress : array) {
			if (adress.contains(serialNumber)) {
				// Keeps the text before the last '-', so "SN1-00:11:22:33:44:55" yields "SN1".
				String s = adress.substring(0, adress.lastIndexOf('-'));
				array2[count] = s;
				count++;
			}
		}
		// Trims the result array to the number of hits.
		String[] array3 = new String[count];
		System.arraycopy(array2, 0, array3, 0, count);
		return array3;
	}
	
	/**
	 * Set the Abo Valid Until.
	 * 
	 * @param aboValidUntil
	 */
	public void setAboValidUntil(final long aboValidUntil) {
		preferences.edit().putLong("AboValidUntil", aboValidUntil).commit();
	}
	
	/**
	 * Set the Transaktions Nummer.
	 * 
	 * @param transaktionsNummer
	 */
	public void setTransaktionsNummer(final String transaktionsNummer) {
		BleUtils.putString(preferences, "TransaktionsNummer", transaktionsNummer);
	}

	/**
	 * Get the StatistikBlutzuckerMesszeiten.
	 * 
	 * @return Statistik Blutzucker Messzeiten
	 */
	public int getStatistikBlutzuckerMesszeiten() {
		return preferences.getInt("StatistikBlutzuckerMesszeiten", 2);
	}

	/**
	 * Set the Ad Cycle Count.
	 * 
	 * @param adCycleCount
	 */
	public void setAdCycleCount(final int adCycleCount) {
		BleUtils.putInt(preferences, "AdCycleCount", adCycleCount);
	}
	
	/**
	 * Set the Trend Messzeiten.
	 * 
	 * @param trendMesszeiten
	 */
	public void setTrendMesszeiten(final int trendMesszeiten) {
		BleUtils.putInt(preferences, "TrendMesszeiten", trendMesszeiten);
	}
	
	
	/**
	 * Get the StatistikDateBis.
	 * 
	 * @return Statistik Date Bis
	 */
	public int getStatistikDateBis() {
		return preferences.getInt("StatistikDateBis", -1);
	}

	/**
	 * Set the Am Pm.
	 * 
	 * @param isAmPm
	 */
	public void setAmPm(final boolean isAmPm) {
		BleUtils.putBoolean(preferences, "AmPm", isAmPm);
	}
	/**
	 * Set the Trend Zeitraum.
	 * 
	 * @param trendZeitraum
	 */
	public void setTrendZeitraum(final int trendZeitraum) {
		BleUtils.putInt(preferences, "TrendZeitraum", trendZeitraum);
	}
	
	/**
	 * Get the StatistikDateVon.
	 * 
	 * @return Statistik Date Von
	 */
	public int getStatistikDateVon() {
		return preferences.getInt("StatistikDateVon", -1);
	}

	/**
	 * Set the App Finish Auto Sync.
	 * 
	 * @param appFinishAutoSync
	 */
	public void setAppFinishAutoSync(final boolean appFinishAutoSync) {
		BleUtils.putBoolean(preferences, "AppFinishAutoSync", appFinishAutoSync);
	}

	/**
	 * Set the USDateFormat.
	 * 
	 * @param usDateFormat
	 */
	public void setUsDateFormat(final boolean usDateFormat) {
		BleUtils.putBoolean(preferences, "USDateFormat", usDateFormat);
	}
	
	/**
	 * Get the StatistikZeitraum.
	 * 
	 * @return Statistik Zeitraum
	 */
	public int getStatistikZeitraum() {
		return preferences.getInt("StatistikZeitraum", 2);
	}
	/**
	 * Set the App Mode.
	 * 
	 * @param appMode
	 */
	public void setAppMode(final int appMode) {
		BleUtils.putInt(preferences, "AppMode", appMode);
	}

	/**
	 * Get the TransaktionsNummer.
	 */
	public String getTransaktionsNummer() {
		return preferences.getString("TransaktionsNummer", "");
	}
	/**
	 * Set the Attachment Sichtbar.
	 * 
	 * @param isAttachmentSichtbar
	 */
	public void setAttachmentSichtbar(final boolean isAttachmentSichtbar) {
		BleUtils.putBoolean(preferences, "AttachmentSichtbar", isAttachmentSichtbar);
	}
	
	public void setIntValue(final String key, final int value) {
		BleUtils.putInt(preferences, key, value);
	}	
	

	/**
	 * Get the Trend HbA1C Befriedigend value.
	 * 
	 * @return Trend HbA1C Befriedigend value
	 */
	public float getTrendHbA1CBefriedigend() {
		return preferences.getFloat("TrendHbA1CBefriedigend", 9.0F);
	}
	
	
	public void setAvoidClonesForDevice(final int deviceUserIndex, final boolean enabled) {
		preferences.edit().putBoolean("EnableAvoidClonesForDevice-" + deviceUserIndex, enabled).commit();
	}	
	
	
	public void setIntForKey(final int value, final byte[] key) {
		preferences.edit().putInt(UnitFormatter.bytesToHex(key), value).commit();
	}	

	/**
	 * Get the Trend HbA1C gut value.
	 * 
	 * @return Trend HbA1C gut value
	 */
	public float getTrendHbA1CGut() {
		return preferences.getFloat("TrendHbA1CGut", 7.5F);
	}
	/**
	 * Set the Basal Sichtbar.
	 * 
	 * @param isBasalSichtbar
	 */
	public void setBasalSichtbar(final boolean isBasalSichtbar) {
		BleUtils.putBoolean(preferences, "BasalSichtbar", isBasalSichtbar);
	}	

	/**
	 * Get the Trend HbA1C sehr gut value.
	 * 
	 * @return Trend HbA1C sehr gut value
	 */
	public float getTrendHbA1CSehrGut() {
		return preferences.getFloat("TrendHbA1CSehrGut", 6.5F);
	}	

	/**
	 * Set the Be KH Sichtbar.
	 * 
	 * @param isBeKheSichtbar
	 */
	public void setBeKheSichtbar(final boolean isBeKheSichtbar) {
		BleUtils.putBoolean(preferences, "BeKheSichtbar", isBeKheSichtbar);
	}
	
	/**
	 * Get the Trend Häufigkeit Befriedigend value.
	 * 
	 * @return Trend Häufigkeit Befriedigend value
	 */
	public float getTrendMesshaeufigkeitBefriedigend() {
		return preferences.getFloat("TrendMesshaeufigkeitBefriedigend", 2.0F);
	}	

	/**
	 * Set the Bemerkung Sichtbar.
	 * 
	 * @param isBemerkungSichtbar
	 */
	public void setBemerkungSichtbar(final boolean isBemerkungSichtbar) {
		BleUtils.putBoolean(preferences, "BemerkungSichtbar", isBemerkungSichtbar);
	}
	
	/**
	 * Get the Trend Häufigkeit Gut value.
	 * 
	 * @return Trend Häufigkeit Gut value
	 */
	public float getTrendMesshaeufigkeitGut() {
		return preferences.getFloat("TrendMesshaeufigkeitGut", 3.0F);
	}	

	/**
	 * Set the Blind Mode.
	 * 
	 * @param isBlindMode
	 */
	public void setBlindMode(final boolean isBlindMode) {
		BleUtils.putBoolean(preferences, "BlindMode", isBlindMode);
	}
	
	/**
	 * Map a Bluetooth address to a serial number and register the serial number for the device.
	 */
	public void addBtAddress(final int deviceID, final String serialNumber, final String address) {
		String btAddresses = preferences.getString("BTAddresses", "");
		String tmpSerialNumber = serialNumber.trim();
		// The entry has the form "serial-ADDRESS" with the address upper-cased; findBtAddresses
		// relies on this.
		String entry = BleUtils.builderWith(tmpSerialNumber, "-").append(address.toUpperCase()).toString();
		// This is a substring test on the whole list. An existing mapping returns before
		// addDeviceSerialNumber runs.
		if (btAddresses.contains(entry)) {
			return;
		}
		
		if (btAddresses.length() > 0) {
			btAddresses = BleUtils.concat(btAddresses, ";");
		}
		btAddresses = BleUtils.concat(btAddresses, entry);
		BleUtils.putString(preferences, "BTAddresses", btAddresses);
		addDeviceSerialNumber(deviceID, tmpSerialNumber);
	}
	
	/**
	 * Get the Trend Häufigkeit Sehr Gut value.
	 * 
	 * @return Trend Häufigkeit Sehr Gut value
	 */
	public float getTrendMesshaeufigkeitSehrGut() {
		return preferences.getFloat("TrendMesshaeufigkeitSehrGut", 3.0F);
	}	
	/**
	 * Set the Blutdruck Sichtbar.
	 * 
	 * @param isBlutdruckSichtbar
	 */
	public void setBlutdruckSichtbar(final boolean isBlutdruckSichtbar) {
		BleUtils.putBoolean(preferences, "BlutdruckSichtbar", isBlutdruckSichtbar);
	}
	
	public void addDeviceSerialNumber(final int deviceID, final String serialNumber) {
		String serialNumbers = preferences.getString("DeviceSerialNumbers", "");
		String hit = deviceID + "-" + serialNumber.trim();
		// This is a substring test, so a hit found inside a longer entry also counts as present.
		if (serialNumbers.contains(hit)) {
			return;
		}
		
		if (serialNumbers.length() > 0) {
			serialNumbers = BleUtils.concat(serialNumbers, ";");
		}
		serialNumbers = BleUtils.concat(serialNumbers, hit);
		BleUtils.putString(preferences, "DeviceSerialNumbers",
				serialNumbers);
	}	

	/**
	 * Get the Trend Messzeiten value.
	 * 
	 * @return Trend Messzeiten value
	 */
	public int getTrendMesszeiten() {
		return preferences.getInt("TrendMesszeiten", 2);
	}

	/**
	 * Set the Bolus Sichtbar.
	 * 
	 * @param isBolusSichtbar
	 */
	public void setBolusSichtbar(final boolean isBolusSichtbar) {
		BleUtils.putBoolean(preferences, "BolusSichtbar", isBolusSichtbar);
	}
	
	public void addPollingDevice(final int deviceId) {
		String devices = preferences.getString("PollingDevices", "");
		// There is no duplicate check, so the same id can be appended more than once.
		if (devices.length() > 0) {
			devices = BleUtils.concat(devices, ";");
		}
		devices = BleUtils.concatInt(devices, deviceId);
		BleUtils.putString(preferences, "PollingDevices", devices);
	}
	
	/**
	 * Get the Trend PP Lage Befriedigend value.
	 * 
	 * @return Trend PP Lage Befriedigend value
	 */
	public float getTrendPPLageBefriedigend() {
		return preferences.getFloat("TrendPPLageBefriedigend", 100.0F);
	}	

	/**
	 * Set the Coded Online Password.
	 * 
	 * @param codedOnlinePassword
	 */
	public void setCodedOnlinePassword(final String codedOnlinePassword) {
		BleUtils.putString(preferences, "CodedOnlinePassword", codedOnlinePassword);
	}	
	
	/**
	 * Get the Trend PP Lage Gut value.
	 * 
	 * @return Trend PP Lage Gut value
	 */
	public float getTrendPPLageGut() {
		return preferences.getFloat("TrendPPLageGut", 80.0F);
	}	

	public void setDeviceConfiguration(final int deviceID, String serialNumber, final String configuration) {
		serialNumber = serialNumber.trim();
		String deviceConfigs = preferences.getString("DeviceConfigurations", "");
		final String[] array = deviceConfigs.split("\\$");
		
		String s1 = deviceID + "-" + serialNumber + "-";
		String s2 = "";
		boolean found = false;
		for (int i = 0; i < array.length; i++) {			
			if (array[i].length() == 0) {
				continue;
			}
			// Every entry with this prefix is rewritten and the others are kept in order. A new
			// entry is appended only if none matched.
			if (array[i].startsWith(s1)) {				
				array[i] = BleUtils.concat(s1, configuration);
				found = true;
			}
			
			if (s2.length() > 0) {
				s2 = BleUtils.concat(s2, "$");
			}
			s2 = BleUtils.newBuilder(s2).append(array[i]).toString();
		}
		if ( ! found) {
			if (s2.length() > 0) {
				s2 = BleUtils.concat(s2, "$");
			}
			s2 = BleUtils.concatThree(s2, s1, configuration);
		}
		BleUtils.putString(preferences, "DeviceConfigurations", s2);
	}

	/**
	 * Get the AboValidUntil.
	 * 
	 * @return AboValidUntil
	 */
	public long getAboValidUntil() {
		return preferences.getLong("AboValidUntil", 140975661476498566L);
	}	
	
	/**
	 * Get the Trend PP Lage Sehr Gut value.
	 * 
	 * @return Trend PP Lage Sehr Gut value
	 */
	public float getTrendPPLageSehrGut() {
		return preferences.getFloat("TrendPPLageSehrGut", 60.0F);
	}	

	/**
	 * Entries have the form "serial-timestamp" and are separated by ';'. A null or empty serial is
	 * ignored.
	 */
	public void setLastReadTimestamp(String deviceSerialNumber, final int timestamp) {
		if ((deviceSerialNumber == null) || (deviceSerialNumber.length() == 0)) {
			return;
		}
		
		deviceSerialNumber = deviceSerialNumber.trim();
		String lastValueTimestamps = preferences.getString("DeviceLastReadValueTimestamp", "");
		final String[] array = lastValueTimestamps.split(";");
		
		String s1 = BleUtils.concat(deviceSerialNumber, "-");
		String s2 = "";
		boolean found = false;
		for (int i = 0; i < array.length; i++) {
			if (array[i].length() == 0) {
				continue;
			}
			if (array[i].startsWith(s1)) {
				array[i] = BleUtils.concatInt(s1, timestamp);
				found = true;
			}
			
			s2 = BleUtils.appendToString(BleUtils.newBuilder(s2), array[i], ";");
		}
		if ( ! found) {
			s2 = s2 + s1 + timestamp;
		}
		// Drops a trailing ';' so the stored list never ends with one.
		if (s2.endsWith(";")) {
			s2 = s2.substring(0, s2.length() - 1);
		}
		
		BleUtils.putString(preferences,
				"DeviceLastReadValueTimestamp", s2);
	}	
	
	/**
	 * Get the Ad Cycle Count.
	 * 
	 * @return Ad Cycle Count
	 */
	public int getAdCycleCount() {
		return preferences.getInt("AdCycleCount", 0);
	}	
	
	/**
	 * Get the Trend Standardabweichung Befriedigend value.
	 * 
	 * @return Trend Standardabweichung Befriedigend value
	 */
	public float getTrendStandardabweichungBefriedigend() {
		return preferences.getFloat("TrendStandardabweichungBefriedigend", 80.0F);
	}		

	/**
	 * Set the Email PIN.
	 * 
	 * @param emailPin
	 */
	public void setEmailPin(final String emailPin) {
		BleUtils.putString(preferences, "EmailPIN", emailPin);
	}		
	

	/**
	 * Get the Ad Distribution.
	 * 
	 * @return Ad Distribution
	 */
	public String getAdDistribution() {
		return preferences.getString("AdDistribution", "ADWHIRL=100;MOBFOX=0");
	}		

	/**
	 * Get the Trend Standardabweichung gut value.
	 * 
	 * @return Trend Standardabweichung gut value
	 */
	public float getTrendStandardabweichungGut() {
		return preferences.getFloat("TrendStandardabweichungGut", 70.0F);
	}		
	
	/**
	 * Set the Ereignis Sichtbar.
	 * 
	 * @param isEreignisSichtbar
	 */
	public void setEreignisSichtbar(final boolean isEreignisSichtbar) {
		BleUtils.putBoolean(preferences, "EreignisSichtbar", isEreignisSichtbar);
	}

	/**
	 * Get a list of all visible devices ids.
	 * 
	 * @return List of all visible devices ids or an empty list if no visible devices are found.
	 */
	@SuppressWarnings("rawtypes")
	public Vector getVisibleDevices() {
		// Ids are loaded from preferences once and then cached. Later calls return the same
		// Vector, so changes made to the key outside this class are not seen. A non-numeric piece
		// makes parseInt throw.
		if (visibleDevices == null) {
			visibleDevices = new Vector();
			String idString = preferences.getString("VisibleUdtes", "");
			if (idString.length() == 0) {				
				return visibleDevices;
			}
			String[] ids = idString.split(";");
			for (String id : ids) {
				visibleDevices.add(Integer.parseInt(id));
			}			
		}
		return visibleDevices;
	}	
	
	/**
	 * Get the Trend Standardabweichung sehr gut value.
	 * 
	 * @return Trend Standardabweichung sehr gut value
	 */
	public float getTrendStandardabweichungSehrGut() {
		return preferences.getFloat("TrendStandardabweichungSehrGut", 60.0F);
	}		

	/**
	 * Set the Zeige Erinnerung.
	 * 
	 * @param isZeigeErinnerung
	 */
	public void setZeigeErinnerung(final boolean isZeigeErinnerung) {
		BleUtils.putBoolean(preferences, "zeigeErinnerung", isZeigeErinnerung);
	}		

	/**
	 * Get the App Mode.
	 * 
	 * @return App Mode
	 */
	public int getAppMode() {
		return preferences.getInt("AppMode", 1);
	}		

	/**
	 * Get the Trend Zeitraum.
	 * 
	 * @return Trend Zeitraum
	 */
	public int getTrendZeitraum() {
		return preferences.getInt("TrendZeitraum", 2);
	}		

	/**
	 * Set the First Start.
	 * 
	 * @param isFirstStart
	 */
	public void setFirstStart(final boolean isFirstStart) {
		BleUtils.putBoolean(preferences, "FirstStart", isFirstStart);
	}	
	
	/**
	 * Get the Coded Online Password.
	 * 
	 * @return Coded Online Password
	 */
	public String getCodedOnlinePassword() {
		return preferences.getString("CodedOnlinePassword", "");
	}		

	public boolean hasPollingDevices() {
		String devices = preferences.getString("PollingDevices", "");
		return devices.length() > 0;
	}
	
	/**
	 * Set the Font Color.
	 * 
	 * @param isFontColor
	 */
	public void setFontColor(final int isFontColor) {
		BleUtils.putInt(preferences, "FontColor", isFontColor);
	}	


	public String getDeviceConfiguration(int deviceID, String serialNumber) {
		serialNumber = serialNumber.trim();
		final String deviceConfigs = preferences.getString("DeviceConfigurations", "");
		final String[] array = deviceConfigs.split("\\$");
		
		String s1 = deviceID + "-" + serialNumber + "-";
		for (int i = 0; i < array.length; i++) {
			if (array[i].startsWith(s1)) {
				String[] tmp = array[i].split("-");
				// Returns only the text after the last '-', so "2-SN1-cfg" gives "cfg". Returns
				// null when there is no entry.
				return tmp[tmp.length - 1];
			}
		}
		return null;
	}	

	/**
	 * Get the Am Pm.
	 * 
	 * @return Am Pm
	 */
	public boolean isAmPm() {
		return preferences.getBoolean("AmPm", false);
	}	
	
	/**
	 * Set the Gewicht Sichtbar.
	 * 
	 * @param isGewichtSichtbar
	 */
	public void setGewichtSichtbar(final boolean isGewichtSichtbar) {
		BleUtils.putBoolean(preferences, "GewichtSichtbar", isGewichtSichtbar);
	}	
	
	/**
	 * Get the device id for a Bluetooth address.
	 * 
	 * @param address
	 *            Bluetooth address
	 * @return Device id
	 */
	public int getDeviceIdForAddress(String address) {
		String[] array = findBtAddresses(address);
		if (array.length == 0) {
			// -1 means no address mapping. It is also returned below when the serial has no id
			// entry.
			return -1;
		}
		final String serialNumbers = preferences.getString("DeviceSerialNumbers", "");
		final String[] array2 = serialNumbers.split(";");
		for (String s : array2) {
			// Only the first serial found is used. It is matched against the first
			// DeviceSerialNumbers entry that contains it as a substring, and the id is the text
			// before that entry's first '-'.
			if (s.contains(array[0])) {
				return Integer.parseInt(s.substring(0, s.indexOf('-')));
			}
		}
		return -1;
	}	

	/**
	 * Get the App Finish Auto Sync.
	 * 
	 * @return App Finish Auto Sync
	 */
	public boolean isAppFinishAutoSync() {
		return preferences.getBoolean("AppFinishAutoSync", false);
	}		

	/**
	 * Set the Language.
	 * 
	 * @param isLanguage
	 */
	public void setLanguage(final String isLanguage) {
		BleUtils.putString(preferences, "Language", isLanguage);
	}	
	
	public int getLastReadTimestamp(String deviceSerialNumber) {
		if ((deviceSerialNumber == null) || (deviceSerialNumber.length() == 0)) {
			return 0;
		}
		
		deviceSerialNumber = deviceSerialNumber.trim();
		String lastValueTimestamps = preferences.getString("DeviceLastReadValueTimestamp", "");
		final String[] array = lastValueTimestamps.split(";");
		String s1 = BleUtils.concat(deviceSerialNumber, "-");
		for (int i = 0; i < array.length; i++) {
			if (array[i].startsWith(s1)) {
				String[] tmp = array[i].split("-");
				// Reads the text after the last '-', so serials containing '-' still parse. A
				// non-numeric value makes parseInt throw.
				return Integer.parseInt(tmp[tmp.length - 1]);
			}
		}
		return 0;
	}	

	/**
	 * Get the Attachment Sichtbar.
	 * 
	 * @return Attachment Sichtbar
	 */
	public boolean isAttachmentSichtbar() {
		return preferences.getBoolean("AttachmentSichtbar", true);
	}	
	
	/**
	 * Set the Last BT Polling Thread End.
	 * 
	 * @param lastBTPollingThreadEnd
	 */
	public void setLastBtPollingThreadEnd(final long lastBTPollingThreadEnd) {
		preferences.edit().putLong("LastBTPollingThreadEnd", lastBTPollingThreadEnd).commit();
	}	
	
	/**
	 * Get the Email PIN.
	 * 
	 * @return Email PIN
	 */
	public String getEmailPin() {
		// When unset, this returns the literal "empty", not "".
		return preferences.getString("EmailPIN", "empty");
	}		
	
	public boolean isAvoidClonesForDevice(final int id) {
		// There is one key per id, and it defaults to true.
		return preferences.getBoolean("EnableAvoidClonesForDevice-" + id, true);
	}
	
	/**
	 * Set the Last Night Sync.
	 * 
	 * @param lastNightSync
	 */
	public void setLastNightSync(final int lastNightSync) {
		BleUtils.putInt(preferences, "LastNightSync", lastNightSync);
	}	
	
	/**
	 * Get the Font Color.
	 * 
	 * @return Font Color
	 */
	public int getFontColor() {
		return preferences.getInt("FontColor", -16737844);
	}	

	/**
	 * Get the Basal Sichtbar.
	 * 
	 * @return Basal Sichtbar
	 */
	public boolean isBasalSichtbar() {
		return preferences.getBoolean("BasalSichtbar", true);
	}	

	/**
	 * Set the Last Picture Compression.
	 * 
	 * @param lastPictureCompression
	 */
	public void setLastPictureCompression(final int lastPictureCompression) {
		BleUtils.putInt(preferences, "LastPictureCompression", lastPictureCompression);
	}	
	
	public int getIntValue(final String key) {
		return preferences.getInt(key, 0);
	}	
	
	/**
	 * Get the Be KH Sichtbar.
	 * 
	 * @return Be KH Sichtbar
	 */
	public boolean isBeKheSichtbar() {
		return preferences.getBoolean("BeKheSichtbar", true);
	}	

	/**
	 * Set the Last Remember Value.
	 * 
	 * @param lastRememberValue
	 */
	public void setLastRememberValue(final String lastRememberValue) {
		BleUtils.putString(preferences, "LastRememberValue", lastRememberValue);
	}
	
	/**
	 * Get the Bemerkung Sichtbar.
	 * 
	 * @return Bemerkung Sichtbar
	 */
	public boolean isBemerkungSichtbar() {
		return preferences.getBoolean("BemerkungSichtbar", true);
	}
	
	/**
	 * Set the Last Saved BE Value.
	 * 
	 * @param lastSavedBEValue
	 */
	public void setLastSavedBeValue(final String lastSavedBEValue) {
		BleUtils.putString(preferences, "LastSavedBEValue", lastSavedBEValue);
	}	

	/**
	 * Get the serial numbers stored for a device type, or all of them for type -1.
	 */
	public String[] getSerialNumbersForType(final int deviceType) {
		String serialNumbers = "";
		final String deviceSerialNumbers = preferences.getString("DeviceSerialNumbers", "");
		final String[] array = deviceSerialNumbers.split(";");
		String s1 = deviceType + "-";
		for (String s2 : array) {
			// Type -1 takes every non-empty entry and strips it up to its first '-'; other types
			// need the exact "type-" prefix. Example: "3-AB;5-CD" gives ["AB"] for type 3 and
			// ["AB", "CD"] for -1.
			if (s2.startsWith(s1) || ((s2.length() > 0) && (deviceType == -1))) {
				serialNumbers = BleUtils.newBuilder(serialNumbers).append(s2.substring(deviceType == -1 ? s2.indexOf('-') + 1 : s1.length())).append(";").toString();
			}
		}		
		// The accumulated string ends with ';', and split drops the trailing empty piece. An empty
		// string still splits to one empty element, which is handled next.
		String[] array2 = serialNumbers.split(";");
		if ((array2.length == 1) && (array2[0].length() == 0)) {
			return new String[0];
		}
		return array2;
	}

	/**
	 * Get the Blind Mode.
	 * 
	 * @return Blind Mode
	 */
	public boolean isBlindMode() {
		return preferences.getBoolean("BlindMode", false);
	}	
	
	/**
	 * Set the Last Saved BZ Value.
	 * 
	 * @param lastSavedBZValue
	 */
	public void setLastSavedBzValue(final String lastSavedBZValue) {
		BleUtils.putString(preferences, "LastSavedBZValue", lastSavedBZValue);
	}	

	/**
	 * Get the Language.
	 * 
	 * @return Language
	 */
	public String getLanguage2() {
		String s1 = preferences.getString("Language", "");
		if (s1.length() == 0) {
			try {
				s1 = Locale.getDefault().getLanguage().toLowerCase();
			} catch (Exception e) {
			}
			// Only the locale fallback is checked against this list; a stored Language value is
			// returned unchanged. Locales that are not listed become "en".
			if ( ! (s1.equals("de") || s1.equals("en") || s1.equals("ba") || s1.equals("cn") || s1.equals("ct") || s1.equals("cz") || s1.equals("dk")
					|| s1.equals("es") || s1.equals("f") || s1.equals("fl") || s1.equals("gr") || s1.equals("ha") || s1.equals("hr") || s1.equals("i")
					|| s1.equals("mt") || s1.equals("nl") || s1.equals("pl") || s1.equals("pt") || s1.equals("ru") || s1.equals("se") || s1.equals("si")
					|| s1.equals("sk") || s1.equals("th") || s1.equals("tr"))) {
				s1 = "en";
			}
		}
		return s1;
	}	
	
	/**
	 * Get the Blutdruck Sichtbar.
	 * 
	 * @return Blutdruck Sichtbar
	 */
	public boolean isBlutdruckSichtbar() {
		return preferences.getBoolean("BlutdruckSichtbar", true);
	}	

	/**
	 * Set the Last Saved Value Time.
	 * 
	 * @param lastSavedValueTime
	 */
	public void setLastSavedValueTime(final int lastSavedValueTime) {
		BleUtils.putInt(preferences, "LastSavedValueTime", lastSavedValueTime);
	}
	
	public long getLastBtPollingThreadEnd() {
		return preferences.getLong("LastBTPollingThreadEnd", 0L);
	}
	
	/**
	 * Get the Bolus Sichtbar.
	 * 
	 * @return Bolus Sichtbar
	 */
	public boolean isBolusSichtbar() {
		return preferences.getBoolean("BolusSichtbar", true);
	}	

	/**
	 * Set the Last Success Abo Check.
	 * 
	 * @param lastSuccessAboCheck
	 */
	public void setLastSuccessAboCheck(final long lastSuccessAboCheck) {
		preferences.edit().putLong("LastSuccessAboCheck", lastSuccessAboCheck).commit();
	}	
	
	/**
	 * Get the Last Night Sync.
	 * 
	 * @return Last Night Sync
	 */
	public int getLastNightSync() {
		return preferences.getInt("LastNightSync", 0);
	}	

	public boolean hasSerialNumber(final int deviceID, final String serialNumber) {
		String deviceSerialNumbers = preferences.getString("DeviceSerialNumbers", "");
		final String hit = deviceID + "-" + serialNumber.trim();
		// Uses the same substring test on the whole list, not a comparison per entry.
		return deviceSerialNumbers.contains(hit);
	}	

	/**
	 * Set the Limit Max Email.
	 * 
	 * @param limitMaxEmail
	 */
	public void setLimitMaxEmail(final int limitMaxEmail) {
		BleUtils.putInt(preferences, "LimitMaxEmail", limitMaxEmail);
	}	

	/**
	 * Get the Last Picture Compression.
	 * 
	 * @return Last Picture Compression
	 */
	public int getLastPictureCompression() {
		return  preferences.getInt("LastPictureCompression", 0);
	}	

	public boolean isPollingDevice(int id) {
		final String[] array = preferences.getString("PollingDevices", "").split(";");		
		String s = String.valueOf(id);
		for (String s2 : array) {
			if (s2.equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the Limit Min Email.
	 * 
	 * @param limitMinEmail
	 */
	public void setLimitMinEmail(final int limitMinEmail) {
		BleUtils.putInt(preferences, "LimitMinEmail", limitMinEmail);
	}
		

	/**
	 * Get the Last Saved BE Value.
	 * 
	 * @return Last Saved BE Value
	 */
	public String getLastSavedBeValue() {
		return  preferences.getString("LastSavedBEValue", "");
	}	

	/**
	 * Get the Ereignis Sichtbar.
	 * 
	 * @return Ereignis Sichtbar
	 */
	public boolean isEreignisSichtbar() {
		return preferences.getBoolean("EreignisSichtbar", true);
	}
	
	/**
	 * Set the Lizenz Nummer.
	 * 
	 * @param lizenzNummer
	 */
	public void setLizenzNummer(final String lizenzNummer) {
		BleUtils.putString(preferences, "LizenzNummer", lizenzNummer);
	}	

	/**
	 * Get the Last Saved BZ Value.
	 * 
	 * @return Last Saved BZ Value
	 */
	public String getLastSavedBzValue() {
		return  preferences.getString("LastSavedBZValue", "");
	}	

	/**
	 * Get the Zeige Erinnerung.
	 * 
	 * @return Zeige Erinnerung
	 */
	public boolean isZeigeErinnerung() {
		return preferences.getBoolean("zeigeErinnerung", true);
	}		
	
	public void setNfcEnabled(final int id, final boolean enabled) {
		SharedPreferences.Editor editor = null;
		String list = "";
		// Enabling appends without a duplicate check; disabling removes every entry equal to the
		// id. editor is set in both branches.
		if (enabled) {
			String nfcEnabled = preferences.getString("NFCEnabled", "");
			if (nfcEnabled.length() > 0) {
				nfcEnabled = BleUtils.concat(nfcEnabled, ";");
			}
			nfcEnabled = BleUtils.concatInt(nfcEnabled, id);
			editor = preferences.edit().putString("NFCEnabled", nfcEnabled);
		} else {
			String[] array = preferences.getString("NFCEnabled", "").split(";");
			
			String s = String.valueOf(id);
			for (int i = 0; i < array.length; i++) {
				if ( ! array[i].equals(s)) {
					if (list.length() > 0) {
						list = BleUtils.concat(list, ";");
					}				
					list = BleUtils.newBuilder(list).append(array[i]).toString();
				}
			}
			editor = preferences.edit().putString("NFCEnabled", list);
		}
		editor.commit();
	}

	/**
	 * Get the Last Saved Value Time.
	 * 
	 * @return Last Saved Value Time
	 */
	public int getLastSavedValueTime() {
		return  preferences.getInt("LastSavedValueTime", -1);
	}	

	/**
	 * Get the First Start.
	 * 
	 * @return First Start
	 */
	public boolean isFirstStart() {
		return preferences.getBoolean("FirstStart", true);
	}		

	/**
	 * Set the NightAutoSync.
	 * 
	 * @param isNightAutoSync
	 */
	public void setNightAutoSync(final boolean isNightAutoSync) {
		BleUtils.putBoolean(preferences, "NightAutoSync", isNightAutoSync);
	}
	
	/**
	 * Get the Last Success Abo Check.
	 * 
	 * @return Last Success Abo Check
	 */
	public long getLastSuccessAboCheck() {
		return  preferences.getLong("LastSuccessAboCheck", 0L);
	}	

	/**
	 * Get the Gewicht Sichtbar.
	 * 
	 * @return Gewicht Sichtbar
	 */
	public boolean isGewichtSichtbar() {
		return preferences.getBoolean("GewichtSichtbar", true);
	}

}
