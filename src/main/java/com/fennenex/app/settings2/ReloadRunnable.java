/*
 * Calls rebuildPages on the given StatisticView when run; MainSettingsView queues it on the UI
 * thread.
 */
package com.fennenex.app.settings2;

import com.fennenex.app.chart.StatisticView;

class ReloadRunnable implements Runnable  {

    final StatisticView target;

    ReloadRunnable(MainSettingsView screen, StatisticView target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.rebuildPages();
    }

}
