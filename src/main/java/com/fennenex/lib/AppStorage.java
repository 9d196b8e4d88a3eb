package com.fennenex.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Makes the app's external files directory on first use, creating missing parent folders, and
 * keeps the app's log: lines go to the system log and are buffered for the log file there.
 */
public class AppStorage {
	private static final String TAG = "FenneNex";
	private static AppStorage instance;
	private File dataDir;
	private final StringBuilder pending = new StringBuilder();
	private int currentDate;
	public String bluetoothError;

	private AppStorage() {
		this.dataDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/" + "Android/data/com.fennenex.app/files");
		if (!dataDir.exists()) {
			this.dataDir.mkdirs();
		}
	}

	/**
	 * Lazily created and not synchronized.
	 */
	public static AppStorage getInstance() {
		if (instance == null) {
			instance = new AppStorage();
		}
		return instance;
	}

	public void log(String message) {
		log(TAG, message);
	}

	public void log(String tag, String message) {
		Log.i(tag, String.valueOf(message));
		synchronized (pending) {
			pending.append(currentDate).append(' ').append(tag).append(": ").append(message).append("\r\n");
		}
	}

	public void log(Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		log(trace.toString());
	}

	public void appendToLog(String message) {
		log(message);
	}

	public void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	/**
	 * The diary date shown (yyyymmdd) that log lines are stamped with.
	 */
	public void setCurrentDate(int yyyymmdd) {
		this.currentDate = yyyymmdd;
	}

	/**
	 * Writes the buffered log lines to FenneNexLog.txt in the data directory.
	 */
	public void sync() {
		synchronized (pending) {
			if (pending.length() == 0) {
				return;
			}
			FileWriter out = null;
			try {
				out = new FileWriter(new File(dataDir, "FenneNexLog.txt"), true);
				out.write(pending.toString());
			} catch (IOException e) {
				Log.w(TAG, "log not written: " + e.getMessage());
			} finally {
				pending.setLength(0);
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void unsync() {
		sync();
	}

	public void pauseTemplateCache() {
		sync();
	}

	public void closeTemplateCache(boolean finishing) {
		sync();
		if (finishing) {
			bluetoothError = null;
		}
	}

	/**
	 * Drops the instance when the app finishes; the next use starts afresh.
	 */
	public void clearAll() {
		sync();
		instance = null;
	}
}
