/*
 * Final outcome of a sync: a failure message, a cancel, or the handler together with its tracker
 * and the request.
 */
package com.fennenex.lib.listeners;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.obj.CountingTracker;

public interface ResultListener {
	
	void onFailure(String message);
	
	void onCancel();
	
	void onResult(DeviceHandler handler, CountingTracker tracker, SyncRequest request);
	
}
