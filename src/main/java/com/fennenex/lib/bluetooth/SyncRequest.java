/*
 * Holds the data for one sync request: display texts, thresholds and ranges, an icon id, an Intent
 * and several flags, each with a getter and a setter. The BLE path puts the device serial in the
 * message and the last read timestamp in the icon id. The batch runner passes a new request with
 * default values.
 */
package com.fennenex.lib.bluetooth;

import android.content.Intent;

public class SyncRequest
  {
  private String title;
  private String subtitle;
  private String message;
  private int lowThreshold;
  private int minRange;
  private int maxRange;
  private int highThreshold;
  private int targetValue;
  private int iconId;
  private boolean autoRefresh;
  private boolean cancellable;
  private boolean sortable;
  private Intent intent;
  private int tabIndex;
  private boolean visible;
  private int alarmLevel;
  private boolean enabled;
  
  /**
   * -1 marks the threshold, target, alarm and range values as unset. Boolean fields not set here
   * start false, so a new request is neither cancellable nor enabled; iconId starts at 0, and
   * title, subtitle, message and intent start null.
   */
  public SyncRequest ()
    {
    lowThreshold = -1;
    highThreshold = -1;
    targetValue = -1;
    alarmLevel = -1;
    minRange = -1;
    maxRange = -1;
    tabIndex = 0;
    visible = true;
    autoRefresh = true;
    sortable = true;
    }
  
  public void setIntent (Intent intent)
    {
    this.intent = intent;
    }
  
  public void setVisible (boolean visible)
    {
    this.visible = visible;
    }
  
  public void setTabIndex (int tabIndex)
    {
    this.tabIndex = tabIndex;
    }
  
  /**
   * BluetoothConnector stores a last read timestamp here rather than an icon.
   */
  public void setIconId (int iconId)
    {
    this.iconId = iconId;
    }
  
  public void setLowThreshold (int lowThreshold)
    {
    this.lowThreshold = lowThreshold;
    }
  
  public void setCancellable (boolean cancellable)
    {
    this.cancellable = cancellable;
    }
  
  
  /**
   * BluetoothSyncTask passes this text into a device alert; on the BLE path it holds the serial.
   */
  public void setMessage (String message)
    {
    this.message = message;
    }
  
  public void setAlarmLevel (int alarmLevel)
    {
    this.alarmLevel = alarmLevel;
    }
  
  /**
   * Returns -1 unless setMinRange was called.
   */
  public int getMinRange ()
    {
    return minRange;
    }
  
  public int getMaxRange ()
    {
    return maxRange;
    }
  
  public int getHighThreshold ()
    {
    return highThreshold;
    }
  
  public int getTargetValue ()
    {
    return targetValue;
    }

  public String getTitle ()
    {
    return title;
    }
  
  /**
   * Returns false unless setEnabled(true) was called.
   */
  public boolean isEnabled ()
    {
    return enabled;
    }
  
  public String getSubtitle ()
    {
    return subtitle;
    }

  public Intent getIntent ()
    {
    return intent;
    }
  
  public int getTabIndex ()
    {
    return tabIndex;
    }
  
  public int getIconId ()
    {
    return iconId;
    }
  
  public int getLowThreshold ()
    {
    return lowThreshold;
    }

  
  public String getMessage ()
    {
    return message;
    }
  
  public int getAlarmLevel ()
    {
    return alarmLevel;
    }

  /**
   * Returns true by default, from the constructor.
   */
  public boolean isAutoRefresh ()
    {
    return autoRefresh;
    }

  public boolean isSortable ()
    {
    return sortable;
    }

  public boolean isVisible ()
    {
    return visible;
    }

  /**
   * Returns false by default; BluetoothConnector also sets it to false.
   */
  public boolean isCancellable ()
    {
    return cancellable;
    }

  public void setAutoRefresh (boolean autoRefresh)
    {
    this.autoRefresh = autoRefresh;
    }

  public void setSortable (boolean sortable)
    {
    this.sortable = sortable;
    }

  public void setMinRange (int minRange)
    {
    this.minRange = minRange;
    }
  
  public void setMaxRange (int maxRange)
    {
    this.maxRange = maxRange;
    }
  
  public void setHighThreshold (int highThreshold)
    {
    this.highThreshold = highThreshold;
    }
  
  public void setTargetValue (int targetValue)
    {
    this.targetValue = targetValue;
    }

  public void setTitle (String title)
    {
    this.title = title;
    }
  
  public void setEnabled (boolean enabled)
    {
    this.enabled = enabled;
    }
  
  public void setSubtitle (String subtitle)
    {
    this.subtitle = subtitle;
    }
  }
