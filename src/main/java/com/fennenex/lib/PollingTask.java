/*
 * Runs a countdown on its own thread that calls ticker.stop() after each 500 ms sleep, retries + 1
 * times. It then reports through a non-null callback, which must be a ConnectionCallback:
 * onPollingFinished(true) when the count runs out, or false when cancel() is seen first.
 */
package com.fennenex.lib;

import com.fennenex.lib.devices.ble.ConnectionCallback;
import com.fennenex.lib.listeners.OptionalMarker;
import com.fennenex.lib.listeners.Stoppable;

public class PollingTask implements Runnable {

	private Stoppable ticker;
	private int retries;
	private OptionalMarker callback;

	private boolean cancelled;

	public PollingTask(long interval, int retries, OptionalMarker callback, Stoppable ticker) {
		this.cancelled = false;
		this.ticker = ticker;
		this.retries = retries;
		this.callback = callback;
	}

	public void start() {
		cancelled = false;
		new Thread(this).start();
	}

	public void cancel() {
		synchronized (this) {
			cancelled = true;
		}
	}

	public void run() {

		while (true) {

			try {
				Thread.sleep(500);
			} catch (Exception e) {	e.printStackTrace();
			}

			synchronized (this) {
				if (cancelled) {
					if (callback != null) {
						ConnectionCallback connectionCallback = (ConnectionCallback) callback;
						connectionCallback.onPollingFinished(false);
					}
					return;
				}
			}

			ticker.stop();

			// start() does not restore retries, so a restarted task continues from what is left;
			// with 2 it ticks three times.
			retries--;
			if (retries < 0) {
				break;
			}
		}

		if (callback != null) {
			ConnectionCallback connectionCallback = (ConnectionCallback) callback;
			connectionCallback.onPollingFinished(true);
		}
	}

}
