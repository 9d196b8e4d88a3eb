package com.fennenex.lib.readings;

/**
 * Runs on the handler after loading: it hands the results to the date source (which closes the
 * progress view) and clears the running flag.
 */
class RefreshTask implements Runnable {
	final StatsRefresher settings;

	RefreshTask(StatsRefresher oSettings) {
		this.settings = oSettings;
	}

	@Override
	public void run() {
		settings.settings.clear();
		settings.running = false;
	}
}
