/*
 * Handler bound to a given Looper that ignores every message it receives.
 */
package com.fennenex.lib.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WakeUpHandler extends Handler {
	
	public WakeUpHandler(Looper looper) {
		super(looper);
	}

	@Override	
	public void handleMessage(Message activityHandler) {
		// messages are not processed
	}	
	
}
