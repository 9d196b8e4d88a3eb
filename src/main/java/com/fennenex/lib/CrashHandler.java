package com.fennenex.lib;

/**
 * Writes an exception's stack trace to the app log (AppStorage). Installed as the default handler
 * (Main), it then hands the exception on to the handler that was the default before, which ends
 * the process; called directly for a caught exception (StatsRefresher), it only logs.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Main installs a new one each time it is created: keep the platform handler, not a chain.
		if (current instanceof CrashHandler) {
			current = ((CrashHandler) current).previous;
		}
		this.previous = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		AppStorage.getInstance().log(e);
		// Only the currently installed default handler syncs and forwards. A direct call only
		// logs, so a caught exception never ends the process.
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			// Synced before forwarding, because the previous handler ends the process and would
			// lose an unsynced log.
			AppStorage.getInstance().sync();
			if (previous != null) {
				previous.uncaughtException(thread, e);
			}
		}
	}
}
