/*
 * Runs one background Bluetooth poll. start7 stores the context and starts a thread whose run
 * takes the Bluetooth mutex, keeps a 5 second gap after the previous run and holds a partial wake
 * lock. It then collects handlers for bonded devices and for BLE types with stored serials, and
 * passes them to a BluetoothBatchRunner on the same thread. As the runner's ResultListener, it
 * sets a fixed group of app options and refreshes the logbook on failure or when a result has a
 * positive total. It also stores a device alert when a result's count at index 1 is positive.
 */
package com.fennenex.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.PowerManager;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.logbook.LogbookLayout;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.listeners.ResultListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.sync.SyncMutex;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class BluetoothSyncTask implements ResultListener, Runnable
  {
  private Context context;
  /**
   * Math.random is in [0,1), so the id lies in [0, Long.MAX_VALUE); for example, 0.5 gives about
   * 4.6e18.
   */
  public long syncId;

  
  public BluetoothSyncTask ()
    {
    this.syncId = (long)(Math.random()*Long.MAX_VALUE);
    }
  
  
  @Override
  public void onFailure (String actionText)
    {
    // These are the same option values a result with a positive total sets, so both a failure and
    // new data refresh the logbook.
    AppSettings.getInstance().setOptionA(true);
    AppSettings.getInstance().setOptionB(false);
    AppSettings.getInstance().setOptionC(true);
    AppSettings.getInstance().setOptionD(true);
    AppSettings.getInstance().setOptionE(true);
    AppSettings.getInstance().setOptionF(false);
    AppSettings.getInstance().setOptionG(false);
    LogbookLayout.refreshInstance();
    }

  
  @Override
  public void onResult (DeviceHandler device, CountingTracker result, SyncRequest request)
    {
    // A null result is ignored.
    if (result != null)
      {
      if (result.getTotal() > 0)
        {
        AppSettings.getInstance().setOptionA(true);
        AppSettings.getInstance().setOptionB(false);
        AppSettings.getInstance().setOptionC(true);
        AppSettings.getInstance().setOptionD(true);
        AppSettings.getInstance().setOptionE(true);
        AppSettings.getInstance().setOptionF(false);
        AppSettings.getInstance().setOptionG(false);
        LogbookLayout.refreshInstance();
        }


      // Only a result with a positive count at index 1 produces an alert.
      if (result.getCount(1) > 0)
        {
        LightReading reading = result.getCallback().getLight();
        
        String date = AppHelpers.timeText (result.getCallback().getTime(), context);
        
        String value = AppHelpers.dateText(result.getLevel(), context);
        
        // The reading's value must be an integer string; otherwise NumberFormatException is
        // thrown, and both callers' catch blocks turn it into onFailure.
        int iconId = Integer.parseInt(reading.getValue());
        
        String unit = "";
        String val;
        
        // A unit setting of 0 gives mg/dl; any other value gives mmol/l.
        if (ProfileSettings.getInstance(context).getBloodGlucoseUnit() == 0)
          unit = "mg/dl";
        else
          unit = "mmol/l";

        val = UnitFormatter.convertSingleValue(String.valueOf(iconId), context);

        // The alert text joins value and date with a space, and the request message is passed with
        // them.
        AlertManager.storeDeviceAlert(device.getName(), request.getMessage(), value + " " + date, val, unit, "Ok", device.getIcon(context));
        
        }
      }
    }
  

  
  @Override
  public void run()
    {
    // only one Bluetooth batch run at a time
    if (!SyncMutex.getBluetoothMutex().tryAcquire())
      {
    
      // another Bluetooth batch run is already active, no need to start a new one
      return;
      }
    
    // keep a pause of at least 5 seconds after the end of the previous run
    if (System.currentTimeMillis() - AppSettings2.getInstance(context).getLastBtPollingThreadEnd() < 5000)
      {
      // The mutex must be released on this early return, or every later run would fail tryAcquire.
      SyncMutex.getBluetoothMutex().release();
      return;
      }
    
    
    // aquire Wake Lock, but do not wake up screen
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BTBroadcastReceiver");
    
    wakeLock.acquire();
    
    
    
    try
      {
      // known Bluetooth devices
      Set devices = AppHelpers.bondedDevices();
      int []types = AppSettings2.getInstance(context).getPollingDevices();

      Vector deviceList = new Vector();
      
      for (Iterator it=devices.iterator(); it.hasNext(); )
        {
        BluetoothDevice device = (BluetoothDevice) it.next();
        for (int type : types)
          {
          DeviceHandler handler = DeviceRegistry.findDevice(type);
          if (handler != null)
            {
            // A bonded device matches when its trimmed name equals a handler's label; a device
            // with a null name is skipped.
            if (device.getName() != null && device.getName().trim().equals(handler.getLabel()))
              deviceList.add(handler);
            }
          }
        }
      
      // add BLE devices that have stored serial numbers
      for (int type : types)
        {
        DeviceHandler handler = DeviceRegistry.findDevice(type);
        if (handler != null && handler instanceof BleDevice)
          {
          // A BLE type is added only if it has at least one stored serial, and contains keeps out
          // a handler already matched by name.
          if (AppSettings2.getInstance(context).getSerialNumbersForType(type).length > 0)
            {
            if (!deviceList.contains(handler))
              deviceList.add(handler);
            }
          }
        }

      // The runner works synchronously here, so the release and timestamp below come after every
      // device has been handled.
      if (deviceList.size() > 0)
        {
        (new BluetoothBatchRunner()).start (deviceList, this, new SyncRequest(), context);
        }
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    
    // This is reached after the catch, so an Exception in the try block still frees the mutex.
    SyncMutex.getBluetoothMutex().release();
    
    // remember when this run ended
    AppSettings2.getInstance(context).setLastBtPollingThreadEnd (System.currentTimeMillis());
    wakeLock.release();
    }
  

  
  
  @Override
  public void onCancel() {
  }


  
  /**
   * The context is set before the thread starts because run reads it at once.
   */
  public void start7 (Context context)
    {
    this.context = context;
    (new Thread (this)).start();
    }
  }
