package com.fennenex.lib.readings;

/**
 * Runs on the handler after loading: it closes the progress view and clears the running flag.
 */
class RefreshTask implements Runnable {
	final StatsRefresher settings;

	RefreshTask(StatsRefresher oSettings) {
		this.settings = oSettings;
	}

	@Override
	public void run() {
		settings.progressView.close();
		settings.running = false;
	}
}
