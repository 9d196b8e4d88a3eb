/*
 * Polls each device in a list in turn, on the calling thread, and reports results and failures to
 * a ResultListener. BLE devices are handed to a BluetoothConnector, and the runner blocks on its
 * own monitor until the connector sets finished. Other devices are reached through a bonded
 * classic socket; their bytes are transferred, then parsed and built into a tracker under the
 * database mutex. start stores its arguments and calls run directly, so it returns only after the
 * whole list is processed.
 */
package com.fennenex.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppStorage;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.listeners.ResultListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.Iterator;
import java.util.Vector;

public class BluetoothBatchRunner implements Runnable
  {
  private SyncRequest request;
  private Vector devices;
  private Context context;
  private ResultListener callback;
  
  
  @Override
  public void run()
    {
    // make sure, Bluetooth is enabled
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // With Bluetooth off, the whole batch is skipped and no callback is made.
    if (!btAdapter.isEnabled())
      {
      return;
      }
    
    for (Iterator it=devices.iterator(); it.hasNext(); )
      {
      DeviceHandler device = (DeviceHandler) it.next();
      
      String error = null;

      BluetoothSocket s = null;
      byte []data = null;
      
      
      if (device instanceof BleDevice)
        {
        // A new connector is made for each BLE device, with this runner as the monitor it
        // notifies.
        BluetoothConnector bleConnector = new BluetoothConnector(this, context, (BleDevice) device, callback);
        
        if (bleConnector.start())
          {
          try
            {
            synchronized (this)
              {
              // wait() runs only after start() returned true, since a false start never notifies
              // and would block forever. The connector's flag keeps a notify that came first, and
              // a wakeup without one waits again.
              while (!bleConnector.finished)
                this.wait();
              }
            }
          catch (Exception e)
            {
            e.printStackTrace();
            }
          }
        // BLE devices never reach the socket path below; their results arrive through the
        // connector's own callbacks.
        continue;
        }
      
      try
        {
        // paired devices
        s = AppHelpers.connectBondedDevice(device);

        // A null socket becomes a localized error text, and the transfer is skipped.
        if (s == null)
          error = Localizer.getInstance(context).getText(context, "956");
        else
          {
          data = device.transfer (s.getInputStream(), s.getOutputStream(), request);
          }
        }
      catch (Throwable e)
        {
        error = "Error: " + e.getMessage();
        e.printStackTrace();
        }
      finally
        {
        try
          {
          // When no socket was opened, s is null and the exception from close is swallowed here.
          s.close();
          }
        catch (Exception e) {}
        }

      if (error == null)
        {
        try
          {
          // Parse and build hold the database mutex, the same one BluetoothConnector.onData takes,
          // so the two paths do not build results at the same time.
          SyncMutex.getDatabaseMutex().acquire();
          
          CountingTracker tracker = device.build(device.parse(data, request, context), request, context);
          callback.onResult(device, tracker, request);
          }
        catch (Exception e)
          {
          AppStorage.getInstance().appendToLog("Error: " + e + "; " + e.getMessage());
          callback.onFailure(e.getMessage());
          }
        finally
          {
          SyncMutex.getDatabaseMutex().release();
          }
        }
      else
        {
        callback.onFailure(error);
        }
      }
    }

  /**
   * Runs synchronously; BluetoothSyncTask calls it from its own worker thread.
   */
  public void start (Vector devices, ResultListener callback, SyncRequest request, Context context)
    {
    this.context = context;
    this.devices = devices;
    this.callback = callback;
    this.request = request;

    run();
    }
  }
