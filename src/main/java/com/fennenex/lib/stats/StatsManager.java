package com.fennenex.lib.stats;

import android.content.Context;
import android.os.Handler;

import com.fennenex.app.trend.TrendController;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.sync.SyncMutex;

/**
 * The Readings Refresher refreshes the trend readings statistics. 
 * 
 */
public class StatsManager {
   public static StatsManager instance = new StatsManager();
   TrendController settings;
   Context context;
   Handler handler = new Handler();
   boolean running = false;
   private StatsReport report;
   private String errorMessage;
   private int errorCode;
   final Runnable finishTask = new RunningFlagReset(this);

   private StatsManager() {
   }

   /**
    * Returns an error message in the case of an error.
    * 
    * @return error message
    */
   public String getErrorMessage() {
      return errorMessage;
   }

   /**
    * Returns the error code. Zero indicates no error.
    * 
    * @return error code
    */
   public int getErrorCode() {
      return errorCode;
   }

   /**
    * Returns a new calculated trend report.
    * 
    * @return readings trend report
    */
   public StatsReport getReport() {
      return report;
   }

   /**
    * Not synchronized, so two quick calls from different threads could both start a worker. The
    * controller is replaced even when a run is already going, so the finish task refreshes the
    * latest one.
    *
    * @return <code>true</code> if a run was started, <code>false</code> if one was already going
    */
   public boolean start(TrendController obj, Context pContext) {
      settings = obj;
      if (running) {
         return false;
      }

      running = true;
      context = pContext;
      Thread t = new RefreshThread(this);
      t.start();
      return true;
   }

   static void runRefresh(StatsManager master, Context context) {
      // If trends are turned off, the last report and error stay as they were and no database lock
      // is taken.
      if (!AppSettings.getInstance().isTrendEnabled()) {
         return;
      }

      SyncMutex.getDatabaseMutex().acquire();
      try {

      master.errorMessage = null;
      StatsCalculator statsCalculator = new StatsCalculator();
      // Null when storage could not be read; the error code then is 3.
      master.report = statsCalculator.buildReport(context);
      
      master.errorCode = statsCalculator.getStatus();
      if (master.errorCode != 0) {
         master.errorMessage = statsCalculator.getErrorMessage();
      }

      } finally {
         // The release is in a finally block, so an exception in buildReport does not leave the
         // mutex held.
         SyncMutex.getDatabaseMutex().release();
      }
   }
}
