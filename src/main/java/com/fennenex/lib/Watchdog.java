/*
 * Counts remaining down from timeout in 100 ms steps on its own thread and calls listener.stop()
 * when it reaches zero. reset() restarts the count, so resets that come in time keep the listener
 * from firing. With repeat the count rearms after each firing; otherwise the thread ends, as it
 * also does after stop().
 */
package com.fennenex.lib;

import com.fennenex.lib.listeners.Stoppable;

public class Watchdog implements Runnable {

	private Stoppable listener;
	private boolean stopped;
	private long timeout;
	private long remaining = 0;

	private boolean repeat;

	public Watchdog(long timeout, boolean repeat, Stoppable listener) {
		this.stopped = false;
		this.timeout = timeout;
		this.listener = listener;
		this.repeat = repeat;
	}

	public long getTimeout() {
		return timeout;
	}

	public void reset() {
		synchronized (this) {
			remaining = timeout;
		}
	}

	public void start() {
		stopped = false;
		reset();
		new Thread(this).start();
	}

	public void stop() {
		stopped = true;
	}

	public void run() {
		AppStorage.getInstance();

		while (!stopped) {
			boolean timeout = false;

			synchronized (this) {
				timeout = (remaining <= 0) || stopped;
			}

			if (timeout) {
				if (!stopped) {
					if (repeat) {
						reset();
					} else {
						stopped = true;
					}
					listener.stop();
				}
				continue;
			}

			try {
				Thread.sleep(100);
			} catch (Exception e) {	e.printStackTrace();
			}

			// With a timeout of 1000 the listener fires after about ten sleeps.
			remaining -= 100;
		}
		System.out.println("Watchdog Ending...");
		AppStorage.getInstance();
	}

}
