package com.fennenex.lib.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Keeps asking accessibility services to focus the view until it is no longer shown. The event
 * type arguments of the constructor are not stored.
 */
public class AccessibilityPinger implements Runnable {
   private View view;

   public AccessibilityPinger(View view, int eventType, int contentChangeType) {
      this.view = view;
   }

   public void run() {
      // The first ping comes after one second; later pings follow every five seconds.
      long sleepFor = 1000;

      while (true) {
         try {
            Thread.sleep(sleepFor);
         }
         catch (Exception e) {
            // an interrupted sleep is ignored
         }

         // The only way out of the loop, so the thread ends only once the view is hidden or
         // detached.
         if (!view.isShown()) {
            // the view is gone -> stop pinging
            break;
         }

         try {
            // move the accessibility focus to the view again
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
         }
         catch (Throwable e) {
            e.printStackTrace();
         }

         sleepFor = 5000; // after the first ping repeat every 5 seconds
      }
   }
}
