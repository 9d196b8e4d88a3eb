/*
 * Receives progress messages and a signal when the work is complete.
 */
package com.fennenex.lib.listeners;

public interface StatusListener {
	
	void onMessage(String message);

	void onComplete();
	
}
