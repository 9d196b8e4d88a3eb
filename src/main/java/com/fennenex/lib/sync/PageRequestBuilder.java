/*
 * Builds the HTTP requests and reads the replies for syncing attached files with a server, in a
 * mode chosen by setMode: 0 lists remote files, 1 uploads one local file, and 2 downloads one
 * remote file. buildEntity stores the date range, and parseResponse in mode 0 then uses it to fill
 * fileNames and remoteNames. fileNames holds listed files that exist locally, and remoteNames
 * holds attachments that local entries name but that are missing on the device. Callers walk these
 * lists with advanceFile and advancePage, bounded by getFileCount and getRemoteCount.
 */
package com.fennenex.lib.sync;

import android.content.Context;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import android.util.Base64;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.StorageException;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.obj.ByteNameValuePair;
import com.fennenex.lib.storage.EntryLoader;
import com.fennenex.lib.sync.http.SyncProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicNameValuePair;

import com.fennenex.lib.BleUtils;

public class PageRequestBuilder implements SyncProtocol {
	private Context context;
	/**
	 * Listing from the last mode-0 reply split on ';', or null when its first item has no '-'.
	 */
	private String[] entries;
	private String password;
	/**
	 * 0 lists, 1 uploads, 2 downloads; with any other value buildUrl returns the bare sync URL.
	 */
	private int mode = 0;
	/**
	 * Position in fileNames of the next upload; advanceFile stops it at the list size.
	 */
	private int fileIndex = 0;
	private List fileNames = null;
	private int pageIndex = 0;
	/**
	 * Names of attachments missing locally, each a number, a backslash and the stored value; null
	 * until a mode-0 reply is parsed.
	 */
	private List remoteNames = null;
	private int year;
	/**
	 * Set by buildEntity and used by the mode-0 parseResponse to load local entries over the same
	 * range.
	 */
	private Calendar fromDate = null;
	private Calendar toDate = null;

	public PageRequestBuilder(String password, Context context) {
		this.password = password;
		this.context = context;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public int processChunk(byte[] data, int size, Context ctx) {
		return -1;
	}

	@Override
	public String buildUrl() throws StorageException {
		// Modes 0 and 2 send their query encrypted in a single edata parameter, while mode 1 sends
		// it in plain with Hex=1, since its body carries hex text; the id differs per mode (22,
		// 21, 20).
		String url = ServerConfig.syncUrl;
		String query = "platform=android&zc=UTF-8&version=1.0.47&id=22";
		if (mode == 0) {
			url = BleUtils.builderJoining(url, "edata=")
					.append(UnitFormatter.encryptForQuery(query)).toString();
		} else if (mode == 2) {
			query = "platform=android&zc=UTF-8&version=1.0.47&id=20";
			url = BleUtils.builderJoining(url, "edata=")
					.append(UnitFormatter.encryptForQuery(query)).toString();
		} else if (mode == 1) {
			query = "platform=android&zc=UTF-8&version=1.0.47&id=21&Hex=1";
			url = BleUtils.builderStartingWith(url).append(query).toString();

		}
		return url;
	}

	@Override
	public boolean isSuccess(String result) {
		// This exact message is treated as success; any other reply starting with "Error" or
		// "Fehler" fails, and everything else, the empty string included, succeeds.
		if (result.equals("Error: Graphic file does not exists.")) {
			AppStorage storage = AppStorage.getInstance();
			storage.getClass();
			return true;
		} else {
			if (result.startsWith("Error") || result.startsWith("Fehler")) {
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public int findResultEnd(byte[] data) {
		return -1;
	}

	@Override
	public int checkHeader(byte[] data) {
		return -1;
	}

	/**
	 * Returns null when parsing succeeds, or the exception's localized message; modes other than 0
	 * and 2 do nothing.
	 */
	@Override
	public String parseResponse(String response, Context ctx) {
		try {
			if (mode == 0) {
				this.entries = decodeResponse(response).split(";");
				
				// A reply without '-' in its first item leaves fileNames at its earlier value
				// rather than clearing it.
				if (!entries[0].contains("-")) {
					entries = null;
				} 
				
				if (entries != null) {
					fileNames = new ArrayList();
					for (int i = 0; i < entries.length; i++) {
						// The first five characters are dropped before the local lookup; an item
						// shorter than that throws, and the outer catch returns its message.
						if (fileExists(entries[i].substring(5))) {
							fileNames.add(entries[i]);
						}
					}
				}

				EntryLoader entryLoader = new EntryLoader();
				// Cleared before loading, so a failed load leaves getRemoteCount at 0; the error
				// is printed and parseResponse still returns null.
				remoteNames = null;
				try {
					entryLoader.loadRange(fromDate, toDate, -1, -1, null, true,
							context);

					remoteNames = collectRemoteNames(entryLoader);
				} catch (Exception ex) {
					ex.printStackTrace();
					AppStorage storage = AppStorage.getInstance();
					ex.getMessage();
					storage.getClass();
				}
			} else if (mode == 2) {
				// A reply containing "Error" anywhere is not saved; otherwise its decrypted text
				// is stored under the current page's name.
				if (!response.contains("Error")) {
					String data = decodeResponse(response);
					saveFile(data);
				}

			}
		} catch (Exception ex) {
			return ex.getLocalizedMessage();
		}
		
		return null;
	}

	private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

	@Override
	public AbstractHttpEntity buildEntity(Calendar fromCalendar,
			Calendar toCalendar, Context context) {
		try {
			// pairs holds the fields for the mode-1 upload, with email and password
			// Base64-encoded, while username builds the same fields as a URL-encoded query that
			// modes 0 and 2 encrypt.
			ArrayList pairs = new ArrayList();

			String from = "";
			String to = "";
			fromDate = fromCalendar;
			toDate = toCalendar;

			// Dates are written as year, two-digit month and two-digit day, with MONTH counted
			// from 0, so month index 2 and day 5 give "0305" after the year.
			int year = fromCalendar.get(Calendar.YEAR);
			int month = fromCalendar.get(Calendar.MONTH) + 1;
			int day = fromCalendar.get(Calendar.DAY_OF_MONTH);
			from = String.valueOf(year);
			if (month < 10) {
				from += "0" + month;
			} else {
				from += String.valueOf(month);
			}
			if (day < 10) {
				from += "0" + day;
			} else {
				from += String.valueOf(day);
			}

			this.year = year;

			year = toCalendar.get(Calendar.YEAR);
			month = toCalendar.get(Calendar.MONTH) + 1;
			day = toCalendar.get(Calendar.DAY_OF_MONTH);
			to = String.valueOf(year);
			if (month < 10) {
				to += "0" + month;
			} else {
				to += String.valueOf(month);
			}
			if (day < 10) {
				to += "0" + day;
			} else {
				to += String.valueOf(day);
			}

			String username = "email="
					+ UnitFormatter.encodeForUrl(AppSettings2
							.getInstance(context).getOnlineUserName());
			pairs.add(new BasicNameValuePair("email", Base64.encodeToString(AppSettings2
					.getInstance(context).getOnlineUserName().getBytes(), Base64.NO_WRAP)));

			username += "&password="
					+ UnitFormatter.encodeForUrl(this.password);
			pairs.add(new BasicNameValuePair("password", Base64
					.encodeToString(this.password.getBytes(), Base64.NO_WRAP)));

			username += "&SE=examplevendor";
			pairs.add(new BasicNameValuePair("SE", "examplevendor"));

			username += "&datumVon=" + from;
			pairs.add(new BasicNameValuePair("datumVon", from));

			username += "&datumBis=" + to;
			pairs.add(new BasicNameValuePair("datumBis", to));

			username += "&Version=1.0.47";
			pairs.add(new BasicNameValuePair("Version", "1.0.47"));

			if (mode == 2) {
				// Needs a mode-0 parse first and pageIndex below remoteNames' size, or get throws;
				// the name goes only into the encrypted query.
				if (remoteNames.get(pageIndex) != null) {
					username += "&filename="
							+ ((String) remoteNames.get(pageIndex));
				}
			} else if (mode == 1) {
				// The filename pair keeps the full listing item, but the local lookup drops its
				// first five characters.
				if ((fileNames != null) && (fileNames.get(fileIndex) != null)) {
					String filename = (String) fileNames.get(fileIndex);
					pairs.add(new BasicNameValuePair("filename", filename));

					filename = filename.substring(5);
					FileInputStream in = null;

					try {
						String foo = UnitFormatter
								.getAttachmentsDir(context) + filename;
						File file = new File(foo);
						// The attachments directory is used when the file is there and resolves
						// inside it; otherwise the app's private files are read, and file is reset
						// so its length matches that stream.
						if (file.exists()
								&& isWithin(new File(UnitFormatter
										.getAttachmentsDir(context)), file)) {
							in = new FileInputStream(file);
						} else {
							in = context.openFileInput(filename);
							file = context.getFileStreamPath(filename);
						}

						byte[] buf = new byte[1024];
						// Each byte becomes two hex characters, so the buffer is twice the file
						// length; byte 0xA1 gives high nibble 10 → 'A' and low nibble 1 → '1'.
						byte[] data = new byte[(int) file.length() * 2];
						int numRead;
						int index = 0;
						while ((numRead = in.read(buf)) != -1) {
							for (int i = 0; i < numRead; i++) {
								int v = buf[i] & 0xFF;
								data[index++] = HEX_DIGITS[v >>> 4];
								data[index++] = HEX_DIGITS[v & 0xF];
							}
						}

						// Moves the first four hex digits to the end in pairs: digits 0,1 swap
						// with the last two, and digits 2,3 with the two before them. For "A1B2C3"
						// the result is "C3B2A1", so for a file of three bytes or more the first
						// and last byte trade places, and so do the second and second-to-last. A
						// file under two bytes is sent as it is, as the swaps would leave one byte
						// unchanged and their indexes fall outside an empty array.
						if (data.length >= 4) {
							byte b = data[0];
							data[0] = data[data.length - 2];
							data[data.length - 2] = b;
							b = data[1];
							data[1] = data[data.length - 1];
							data[data.length - 1] = b;
							b = data[2];
							data[2] = data[data.length - 4];
							data[data.length - 4] = b;
							b = data[3];
							data[3] = data[data.length - 3];
							data[data.length - 3] = b;
						}

						pairs.add(new ByteNameValuePair("data", data));

					} finally {
						try {
							in.close();
						} catch (Exception exception) {
						}
					}

					// When fileNames is null, the code falls through to the mode-1 branch below
					// and returns an entity without file data.
					return new SyncEntity(pairs);
				}

			}

			if (mode != 1) {
				ArrayList lst = new ArrayList(1);
				byte[] bytes = username.getBytes();
				int size = bytes.length;
				// The whole query is encrypted into one edata field and sent form-encoded.
				lst.add(UnitFormatter.encryptNameValue(bytes, "edata"));

				return new UrlEncodedFormEntity(lst);
			} else {
				SyncEntity entity = new SyncEntity(pairs);
				return entity;
			}
		} catch (Exception e) {
			// rethrowUnchecked throws e itself, checked exceptions included; the throw keyword
			// here only satisfies the return type.
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * True for a file inside the attachments directory, or failing that, one in the app's private
	 * files directory.
	 */
	private boolean fileExists(String filename) {
		File file = new File(UnitFormatter.getAttachmentsDir(context)
				+ filename);
		if (file.exists()
				&& isWithin(new File(UnitFormatter.getAttachmentsDir(context)),
						file)) {
			return true;
		} else {
			file = context.getFileStreamPath(filename);
			if (file != null && file.exists()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * The decrypted reply is Base64 of the file's bytes; the remote name loses its first five
	 * characters, so "1234\a.jpg" is saved as "a.jpg". An existing file is overwritten, and errors
	 * are printed and swallowed.
	 */
	private void saveFile(String response) {
		FileOutputStream fout = null;
		try {
			String name = ((String) remoteNames.get(pageIndex));
			name = name.substring(5);
			byte[] bytes = Base64.decode(response, Base64.DEFAULT);

			File dir = new File(UnitFormatter
					.getAttachmentsDir(context));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir.getAbsolutePath(), name);
			// Rejects names that resolve outside the directory, such as "../x".
			if (!isWithin(dir, file)) {
				throw new IOException("Invalid file name: " + name);
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			fout = new FileOutputStream(file);
			fout.write(bytes);
			fout.flush();
		} catch (Exception e) {
			AppStorage storage = AppStorage.getInstance();
			e.getMessage();
			storage.getClass();
			e.printStackTrace();
		} finally {
			try {
				fout.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and links; the trailing separator keeps "/data/att" from
	 * accepting "/data/attack/x". An IOException counts as outside.
	 */
	private static boolean isWithin(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Walks every day that loadRange loaded; for entry version 12345678 the prefix is 1234. Values
	 * already present locally are skipped.
	 */
	private ArrayList collectRemoteNames(EntryLoader entryLoader) {
		ArrayList list = new ArrayList();
		while (entryLoader.advanceDay()) {
			int len = entryLoader.getCount();
			for (int i = 0; i < len; ++i) {
				SensorSlots entry = entryLoader.getEntry(i);
				Enumeration elements = SensorSlots.elements(entry);
				while (elements.hasMoreElements()) {
					LightReading measurement = (LightReading) elements
							.nextElement();

					// entries of type 11 name an attached file
					if (measurement.getType() == 11) {
						if (!fileExists(measurement.getValue())) {
							list.add(entry.getVersion() / 10000 + "\\"
									+ measurement.getValue());
						}
					}
				}

			}
		}

		return list;
	}

	public int getRemoteCount() {
		if (remoteNames != null) {
			return remoteNames.size();
		} else {
			return 0;
		}
	}

	public int getFileCount() {
		if (fileNames != null) {
			return fileNames.size();
		} else {
			return 0;
		}
	}

	/**
	 * Reads the first chunk.length decrypted bytes as UTF-8; any failure becomes a
	 * StorageException carrying only its message.
	 */
	private String decodeResponse(String content) throws StorageException {
		try {
			ByteChunk chunk = UnitFormatter.decryptPayload(content);
			return new String(chunk.data, 0, chunk.length, "UTF-8");
		} catch (Exception ex) {
			throw new StorageException(ex.getMessage());
		}
	}

	/**
	 * Stops at the list size, so after the last download pageIndex equals the size; callers must
	 * check getRemoteCount before the next mode-2 request. It needs remoteNames to be set.
	 */
	public void advancePage() {
		if (pageIndex < remoteNames.size()) {
			pageIndex++;
		}
	}

	/**
	 * Stops at the list size like advancePage, and does nothing while no listing has been parsed.
	 */
	public void advanceFile() {
		if (fileNames != null) {
			if (fileIndex < fileNames.size()) {
				fileIndex++;
			}
		}
	}

	// passes checked exceptions on unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call, and the cast is not checked at run time,
		// so the original throwable propagates as it is.
		throw (T) thrown;
	}

}
