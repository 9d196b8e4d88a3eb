/*
 * Receives warning messages and info messages as plain strings.
 */
package com.fennenex.lib.listeners;

public interface MessageListener {
	
	void onWarning(String message);
	
	void onInfo(String message);

}
