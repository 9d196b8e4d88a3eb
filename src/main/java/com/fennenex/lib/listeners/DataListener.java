/*
 * Receives raw bytes together with their sync request, or an error message.
 */
package com.fennenex.lib.listeners;

import com.fennenex.lib.bluetooth.SyncRequest;

public interface DataListener {
	
	void onData(byte[] data, SyncRequest t);
	
	void onError(String message);
	
}
