/*
 * Works through the stored addresses for one BLE device type, one device at a time. For each one
 * it connects, checks the serial the device reports against the addresses saved for its hardware
 * address, then lets the type's connection callback and device callback take over until data
 * arrive. A fresh GattCallbackForwarder is created for each connection and re-pointed at the
 * session, the connection callback or the device callback for each stage. The owner's wait ends
 * when onData, onError or onInfo runs, when the serial does not match, or when onMessage finds the
 * queue empty.
 */
package com.fennenex.lib.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.devices.ble.BleConnection;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.GattCallbackForwarder;
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;
import com.fennenex.lib.listeners.ResultListener;
import com.fennenex.lib.listeners.StatusListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;

import java.util.Vector;

/**
 * Drives one BLE device type through connect, serial check, pairing and data read; every terminal
 * callback must set finished and notify the owner, which waits until finished is set.
 */
class BluetoothConnector implements DataListener, StatusListener, MessageListener {
	  
  private BleDevice device;
  private Context context;
  private ResultListener callback;
  /**
   * Devices still to try for this type; start fills it and connectNext takes from the front.
   */
  private Vector deviceQueue;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Device being handled now; onWarning looks up its saved addresses by its hardware address.
   */
  private BluetoothDevice currentDevice;
  private String address;
  private DeviceCallback pairer;

  private BleConnection bleSession;
  private ConnectionCallback connector;
  final private BluetoothBatchRunner owner;
  private GattCallbackForwarder gattHelper;
  private BluetoothManager bluetoothManager;
  // Set under the owner's lock with each notify, so the owner waits only until this type is done.
  boolean finished;
  
 
 
  /**
   * Returns false on an empty queue without touching the session; otherwise it begins a connect
   * with this object as the listener for the outcome.
   */
  private boolean connectNext ()
    {
    if (deviceQueue.size() == 0)
      return false;
    
    
    BluetoothDevice bluetoothDevice = (BluetoothDevice) deviceQueue.remove(0);
    
    currentDevice = bluetoothDevice;
    bleSession = device.getConnection();
    gattHelper = new GattCallbackForwarder();
    // The forwarder points at the session first, so connection events reach it.
    gattHelper.registerCallback(bleSession);
    bleSession.connect(context, bluetoothDevice, gattHelper, this);

    return true;
    }
  
  /**
   * Drops the current device and tries the next one in the queue; the owner is woken only when no
   * device is left.
   */
  @Override
  public void onMessage (String message)
    {
    gattHelper.registerCallback(bleSession);
    bleSession.disconnect();
   
    
    if (connectNext())
      {
      // attempts to connect a device in the queue
      }
    else
      {
      // no device left in queue
      synchronized (owner)
        {
        finished = true;
        owner.notify();
        }
      }
    }
  


  @Override
  public void onWarning (String deviceAddress)
    {
    String serial = deviceAddress.trim();
    this.address = serial;
    boolean match = false;
    // A match needs exact equality between the trimmed serial and one of the addresses saved for
    // the current hardware address.
    String [] addresses = AppSettings2.getInstance(context).findBtAddresses (currentDevice.getAddress());
    for (String device2 : addresses)
      {
      if (device2.equals(serial))
        {
        match = true;
        break;
        }
      }
    
    if (!match)
      {
      // serial number does not belong to the current device
      gattHelper.registerCallback(bleSession);
      bleSession.disconnect();
      synchronized (owner)
        {
        finished = true;
        owner.notify();
        }
      return;
    }

    
    SyncRequest request = new SyncRequest ();
    request.setMessage(serial);
    request.setCancellable(false);
    // The request's icon id field carries the last read timestamp for this serial to the
    // connection callback.
    request.setIconId(AppSettings2.getInstance(context).getLastReadTimestamp(serial));
    connector = device.getConnectionCallback();
    gattHelper.registerCallback(connector);
    // The forwarder now points at the connection callback, which continues with this object as its
    // listener.
    connector.onConnected (bleSession.getGatt(), request, this);
    }
  

  /**
   * Hands the GATT to the type's device callback, after re-pointing the forwarder at it.
   */
  @Override
  public void onComplete ()
    {
    pairer = device.getDeviceCallback();
    gattHelper.registerCallback(pairer);
    pairer.onDeviceFound(bleSession.getGatt(), this);
    }
  

  /**
   * Disconnects first, then parses and builds under the database mutex. finished is set in the
   * finally block, so the owner wakes even when parsing throws.
   */
  @Override
  public void onData (byte[] value, SyncRequest request)
    {
    gattHelper.registerCallback(bleSession);
    bleSession.disconnect();
   
    
    try
      {
      SyncMutex.getDatabaseMutex().acquire();
      
      CountingTracker tracker = device.build (device.parse(value, request, context), request, context);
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
      
      synchronized (owner)
        {
        finished = true;
        owner.notify();
        }
      }
    }
  

  /**
   * Ends this type without trying the remaining queued devices, unlike onMessage.
   */
  @Override
  public void onError (String error)
    {
    gattHelper.registerCallback(bleSession);
    bleSession.disconnect();
   
    
    synchronized (owner)
      {
      finished = true;
      owner.notify();
      }
    }
  


  /**
   * Like onError, this stops the whole queue for this type.
   */
  @Override
  public void onInfo (String info)
    {
    gattHelper.registerCallback(bleSession);
    bleSession.disconnect();
   
    
    synchronized (owner)
      {
      finished = true;
      owner.notify();
      }
    }
  

  /**
   * Builds the queue from the saved addresses for this type, skipping null entries, and connects
   * the first. A false result means nothing was connected, and no callback will set finished.
   */
  @SuppressLint("InlinedApi")
  public boolean start ()
    {
    bluetoothManager = (BluetoothManager) context.getSystemService (Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
    
    String [] addresses = AppSettings2.getInstance(context).getDeviceAddresses (device.getType());
    deviceQueue = new Vector ();
    for (String address : addresses)
      if (address != null)
        deviceQueue.add(bluetoothAdapter.getRemoteDevice (address));

    return connectNext();
    }
  
  
  /**
   * start must run before any callback, because the queue is null until then.
   */
  public BluetoothConnector (BluetoothBatchRunner owner, Context context, BleDevice device, ResultListener callback)
    {
    this.owner = owner;
    deviceQueue = null;
    currentDevice = null;
    this.device = device;
    this.context = context;
    this.callback = callback;
    }



  }
