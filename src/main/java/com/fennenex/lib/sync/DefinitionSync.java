/*
 * Fetches the sensor definition list from the server and replaces the locally stored definitions
 * with it, acting as a non-streaming SyncProtocol. buildEntity produces the encrypted login form,
 * buildUrl the encrypted request URL, and HttpSyncClient.send judges the reply text with isSuccess
 * and hands it to parseResponse. parseResponse decrypts the reply, turns each long pipe-separated
 * line into a SensorInfo, saves the whole set through ColumnRepository, marks the sync flags and
 * drops visible-device ids that match no definition. The streaming hooks just return -1 because
 * the reply is read into one string first.
 */
package com.fennenex.lib.sync;

import android.content.Context;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.exceptions.StorageException;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.obj.ByteChunk;
import com.fennenex.lib.storage.ColumnRepository;
import com.fennenex.lib.sync.http.SyncProtocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class DefinitionSync implements SyncProtocol {
	/**
	 * Used only in the login form built by buildEntity, where it is URL-encoded.
	 */
	private String password;

	public DefinitionSync(String password) {
		super();
		this.password = password;
	}

	@Override
	public boolean isStreaming() {
		// Returning false makes HttpSyncClient buffer the whole reply and never call checkHeader,
		// findResultEnd or processChunk.
		return false;
	}

	@Override
	public int processChunk(byte[] buffer, int maxLength, Context activity) {
		return -1;
	}

	@Override
	public String buildUrl() throws StorageException {
		// The fixed query parameters are encrypted as one string and sent as the single edata
		// parameter; HttpSyncClient.send catches a StorageException from this and reports that the
		// URL cannot be encrypted.
		return ServerConfig.syncUrl + "edata=" + UnitFormatter.encryptForQuery("platform=android&zc=UTF-8&version=1.0.47&id=3");
	}

	@Override
	public HttpEntity buildEntity(Calendar dateFrom, Calendar dateTo, Context activity) {
		ArrayList<NameValuePair> parameters;
		// Builds email=…&password=…&SE=… with user name and password URL-encoded, so an '&' or '='
		// inside them cannot split the pairs.
		String strData = new StringBuilder().append("email=")
				.append(UnitFormatter.encodeForUrl(AppSettings2.getInstance(activity).getOnlineUserName())).append("&password=")
				.append(UnitFormatter.encodeForUrl(this.password)).append("&SE=sinovo").toString();
		// getBytes uses the platform default charset; the bytes are then encrypted into one
		// name/value pair named edata.
		byte[] buffer = strData.getBytes();
		parameters = new ArrayList<NameValuePair>(1);
		parameters.add(UnitFormatter.encryptNameValue(buffer, "edata"));
		try {
			return new UrlEncodedFormEntity(parameters);
		} catch (UnsupportedEncodingException e) {
			// Rethrown unchecked because the SyncProtocol signature declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isSuccess(String result) {
		// A reply counts as failed only if it starts with the English or German error word;
		// anything else passes, including an empty string.
		return !result.startsWith("Error") && !result.startsWith("Fehler");
	}

	@Override
	public int checkHeader(byte[] data) {
		return -1;
	}

	@Override
	public int findResultEnd(byte[] data) {
		return -1;
	}

	@Override
	public String parseResponse(String result, Context activity) {
		String responseString = null;
		try {
			// Decrypts the reply and decodes only the chunk's used length as UTF-8.
			ByteChunk chunk = UnitFormatter.decryptPayload(result);
			responseString = new String(chunk.data, 0, chunk.length, "UTF-8");
		} catch (Exception e) {
			// On any decryption or decoding failure the failure's message is returned as the error
			// text; a non-null return makes send report failure, and stored definitions stay
			// untouched.
			try {
				throw new StorageException(e.getMessage());
			} catch (Exception e2) {
				return e2.getLocalizedMessage();
			}
		}
		String[] strParts = responseString.split("\n");
		Vector<SensorInfo> sensors = new Vector<SensorInfo>();
		// NumDefs stays -1 until a NumDefs line is read, so without one every line is scanned; idx
		// counts definition lines found.
		int NumDefs = -1;
		int idx = 0;
		for (String part : strParts) {
			// Stops once the announced count is reached, e.g. after NumDefs=3 the loop ends at the
			// first part following the third definition line.
			if (idx == NumDefs) {
				break;
			}
			part = part.trim();
			int numOfPipes = 0;
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) == '|') {
					numOfPipes++;
				}
			}
			// A definition line needs at least 12 pipes, i.e. 13 fields; shorter lines are ignored
			// unless they are the NumDefs line.
			if (numOfPipes >= 12) {
				idx++;
				// Text up to the first '=' is dropped; with no '=' indexOf gives -1 and the whole
				// line is kept.
				String strData = part.substring(part.indexOf("=") + 1);
				// Field order: id, name, unit, kind, data type, tags, min, max, value count,
				// scale, offset, then description and format.
				String[] data = strData.split("\\|");
				SensorInfo sensor = new SensorInfo();
				int column = 0;
				sensor.setId(Integer.parseInt(data[column]));
				column++;
				sensor.setName(data[column]);
				column++;
				sensor.setUnit(data[column]);
				column++;
				sensor.setKind(Integer.parseInt(data[column]));
				column++;
				sensor.setDataType(Integer.parseInt(data[column]));
				column++;
				// Only kind 2 carries a tag list, separated by <br>; for other kinds this field is
				// skipped.
				if (sensor.getKind() == 2) {
					String[] records = data[column].split("<br>");
					for (int i = 0; i < records.length; i++) {
						sensor.addTag(records[i]);
					}
				}
				column++;
				// Decimal commas become points, so 12,5 parses as 12.5.
				sensor.setMinValue(Float.parseFloat(data[column].replaceAll(",", ".")));
				column++;
				sensor.setMaxValue(Float.parseFloat(data[column].replaceAll(",", ".")));
				column++;
				int numOfValues = Integer.parseInt(data[column]);
				column++;
				sensor.setScale(Float.parseFloat(data[column].replaceAll(",", ".")));
				column++;
				sensor.setOffset(Float.parseFloat(data[column].replaceAll(",", ".")));
				column++;
				// Description and format are optional because split drops trailing empty fields,
				// so a line ending in "||" yields fewer than 13 entries.
				if (data.length > column) {
					sensor.setDescription(data[column]);
				}
				column++;
				if (data.length > column) {
					sensor.setFormat(data[column]);
				}
				sensors.add(sensor);
			} else if (part.startsWith("NumDefs")) {
				part = part.trim();
				// The count starts at index 8, after "NumDefs" and one separator character, e.g.
				// NumDefs=5 gives 5.
				NumDefs = Integer.parseInt(part.substring(8, part.length()));
			}
		}
		// The repository is cleared only after every line has parsed, then refilled and saved in
		// one pass.
		ColumnRepository.getInstance(activity).clear();
		for (SensorInfo sensor : sensors) {
			ColumnRepository.getInstance(activity).add(sensor);
		}
		try {
			ColumnRepository.getInstance(activity).save(activity);
		} catch (Exception e) {
			// A save failure returns its message as the error before any sync flag is set.
			return e.getMessage();
		}
		// All four sync flags are set only after a successful save.
		AppSettings.getInstance().setDefinitionsSynced(true);
		AppSettings.getInstance().setMeasurementsSynced(true);
		AppSettings.getInstance().setTypesSynced(true);
		AppSettings.getInstance().setSensorsSynced(true);
		Vector<Integer> visibleDevices = AppSettings2.getInstance(activity).getVisibleDevices();
		// Removes each visible device id that matches no definition id; walking from the end keeps
		// the remaining indexes unchanged should removal shrink this vector.
		for (int i = visibleDevices.size() - 1; i >= 0; i--) {
			int id = visibleDevices.elementAt(i);
			boolean found = false;
			for (int j = 0; j < sensors.size(); j++) {
				if (sensors.elementAt(j).getId() == id) {
					found = true;
					break;
				}
			}
			if (!found) {
				AppSettings2.getInstance(activity).removeVisibleDevice(id);
			}
		}
		// null tells HttpSyncClient.send that parsing succeeded.
		return null;
	}

}
