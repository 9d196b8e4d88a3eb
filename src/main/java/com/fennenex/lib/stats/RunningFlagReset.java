/*
 * Finish task posted after a refresh: refreshes the controller first, then clears running so start
 * succeeds again.
 */
package com.fennenex.lib.stats;

class RunningFlagReset implements Runnable {
   final StatsManager refresher;

   RunningFlagReset(StatsManager pRefresher) {
      refresher = pRefresher;
   }

   public void run() {
      refresher.settings.refresh();
      refresher.running = false;
   }
}
