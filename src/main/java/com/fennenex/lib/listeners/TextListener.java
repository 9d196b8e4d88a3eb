/*
 * Lets a caller attach an Android TextWatcher under a string key.
 */
package com.fennenex.lib.listeners;

import android.text.TextWatcher;

public interface TextListener {
	
	void addWatcher(TextWatcher watcher, String key);
	
}
