package com.fennenex.lib;

import android.os.Environment;

import java.io.File;

/**
 * Makes the app's external files directory on first use, creating missing parent folders.
 */
public class AppStorage {
	private static AppStorage instance;
	private File dataDir;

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
}
