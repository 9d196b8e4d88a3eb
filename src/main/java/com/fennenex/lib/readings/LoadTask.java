/*
 * Thread that runs StatsRefresher.runRefresh with the refresher's context, then posts its
 * finishTask to its handler.
 */
package com.fennenex.lib.readings;

class LoadTask extends Thread {
	final StatsRefresher settings;

	LoadTask(StatsRefresher oSettings) {
		super();
		this.settings = oSettings;
	}

	@Override
	public void run() {
		StatsRefresher.runRefresh(settings, settings.context);
		settings.handler.post(settings.finishTask);
	}
}
