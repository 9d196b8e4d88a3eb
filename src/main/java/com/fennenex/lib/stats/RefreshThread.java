/*
 * Worker thread that runs one StatsManager refresh, then posts the finish task to the manager's
 * handler.
 */
package com.fennenex.lib.stats;

class RefreshThread extends Thread {
   final StatsManager refresher;

   RefreshThread(StatsManager pRefresher) {
      refresher = pRefresher;
   }

   public void run() {
      StatsManager.runRefresh(refresher, refresher.context);
      refresher.handler.post(refresher.finishTask);
   }
}
