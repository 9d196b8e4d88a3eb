package com.fennenex.lib.devices.ble;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
  
  /**
   * Set by the reply handler under the reader's lock, so a task that starts after a reply does
   * nothing.
   */
  boolean fired;
  private ReadCallbacks downloader;

  /**
   * owner is not stored; only the reader is kept.
   */
  public TimeoutTask(BleGlucoseMeter owner, ReadCallbacks object, boolean fired) {
    downloader = object;
    this.fired = fired;
  }

  @Override
  public void run() {
    // No answer arrived in time: let the reader resend its request.
    synchronized(downloader) {
      if (!fired) {
        fired = true;
        downloader.onTimerFired();
      }
    }
  }
}
