/*
 * Describes one BLE meter model: its name, label, codes and icon, its lazily created connection
 * objects, and parse, which turns a downloaded byte array into a Vector of readings and
 * measurements. getConnectionCallback and getDeviceCallback return the same lazily created object.
 * getConnector reuses one BleDeviceHandler but rebinds it to each caller's Activity. transfer,
 * getConnectionListener and getServiceCallback return null.
 */
package com.fennenex.lib.devices.ble;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennenex.app.R;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.listeners.ConnectionListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.callbacks.DownloadCallback;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.devices.ble.beurer.BleDeviceHandler;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.bluetooth.SyncRequest;

import com.fennenex.lib.BleUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

public class WellionGalileoDevice extends BleDevice {

  private BleConnection settings;
  private ConnectionCallback storage;
  private BleDeviceHandler connector;

  public WellionGalileoDevice() {
    super(26);
  }

  /**
   * The out argument is ignored; each call builds a fresh reading from the comment alone. It uses
   * common.device.record.util.BleUtils, a different class from the imported
   * com.fennenex.lib.BleUtils.
   */
  public LightReading createRecord(LightReading out, String comment) {
    return common.device.record.util.BleUtils.makeReading(comment, (byte) 1, 2);
  }

  @Override
  public String getName() {
    return "Wellion GALILEO GLU/KET BTE";
  }
  
  @Override
  public boolean isSpecialDevice() {
	  return true;
  }

  @Override
  public Bitmap getIcon(Context context) {
    Resources resources = context.getResources();
    return BitmapFactory.decodeResource(resources, R.drawable.wellion_galileo);
  }

  @Override
  public String getLabel() {
    return "WELLWW";
  }

  @Override
  public int getCode() {
    return 36;
  }

  @Override
  public CountingTracker build(Vector input, SyncRequest settings, Context context) {
    return common.device.record.util.BleUtils.createTracker(input, settings, context);
  }

  @Override
  public byte[] transfer(InputStream in, OutputStream out, SyncRequest settings) {
    return null;
  }

  @Override
  public BleConnection getConnection() {
    // Created on the first call and returned on every later call.
    if (settings == null) {
      settings = new BleConnection();
    }
    return settings;
  }

  @Override
  public DownloadCallback getConnectionCallback() {
    // Shares the same field with getDeviceCallback, so both methods hand out one object.
    if (storage == null) {
      storage = new ConnectionCallback();
    }
    return storage;
  }

  @Override
  public ConnectionListener getConnectionListener() {

    return null;
  }

  @Override
  public ServiceCallback getServiceCallback() {
    return null;
  }

  @Override
  public BleConnectionListener getConnector(Activity parent) {
    if (connector == null) {
      connector = new BleDeviceHandler(this);
    }
    // The activity is set again on every call, so the last caller's Activity is the one in use.
    connector.setActivity(parent);
    return connector;
  }

  @Override
  public DeviceCallback getDeviceCallback() {
    if (storage == null) {
      storage = new ConnectionCallback();
    }
    return storage;
  }

  @Override
  public Vector parse(byte[] input, SyncRequest settings, Context context) {
    
 	// Reads 7-byte records back to back until pos reaches ConnectionCallback.getDataLength(). The
 	// check runs after each record, so at least one record is always parsed, and input must cover
 	// every record read.
 	Vector result = new Vector();
    int pos = 0;
    boolean isFinished = false;
    LightReading bg = null;
    Measurement out = null;
    while (isFinished == false) {
      // Byte 0 holds the time-record flag in bit 7 and the year after 2000 in bits 0 to 5. Byte 1
      // holds the month in bits 4 to 7 and the type in bits 0 and 1.
      boolean isTime = ((input[pos] >> 7) & 0x01) != 0;
      int year = (input[pos] & 0x3f) + 2000;
      pos++;
      int month = (input[pos] >>> 4) & 0x0f;
      int type = input[pos] & 0x03;
      pos++;
      int day = input[pos] & 0x1f;
      pos++;
      int hour = input[pos] & 0x1f;
      pos++;
      int minute = input[pos] & 0x3f;
      pos++;
      int date = androidx.core.app.AppHelpers.makeDate(year, month, day);
      // Time is stored as hhmm, so hour 9 and minute 30 give 930.
      int time = (hour * 100) + minute;

      // Bytes 5 and 6 form the value big-endian, so 0x01 then 0x2C gives 300.
      int value = (input[pos] & 0xff) << 8;
      pos++;
      value = value | (input[pos] & 0xff);
      pos++;

      // records without a matching marker add nothing besides the reading itself
      out = null;
      // A reading record adds its value through BleUtils.addRecord, then at most one marker
      // measurement chosen by type.
      if (isTime == false) {
        bg = new LightReading();
        bg.setValue(String.valueOf(value));
        bg.setFrequency((byte) 1);
        bg.setType(1);
        BleUtils.addRecord(bg, date, time, "472", result);
        // Type 0 gets a marker only when out of range: HI above 630 and LO below 20. For example,
        // 100 adds nothing.
        if (type == 0) {
          if (value > 630) {
            out = new Measurement(
                createRecord(bg, "HI"), date, time, "472");
          } else if (value < 20) {
            out = new Measurement(
                createRecord(bg, "LO"), date, time, "472");
          }
        } else if (type == 1) {
          // Types 1 and 2 always get a marker, P1 or P2, prefixed with HI or LO when out of range;
          // for example, type 1 with 700 gives HI | P1. Type 3 gets no marker.
          if (value > 630) {
            out = new Measurement(
                createRecord(bg, "HI | P1"), date, time, "472");
          } else if (value < 20) {
            out = new Measurement(
                createRecord(bg, "LO | P1"), date, time, "472");
          } else {
            out = new Measurement(createRecord(bg, "P1"), date, time, "472");
          }
        } else if (type == 2) {
          if (value > 630) {
            out = new Measurement(
                createRecord(bg, "HI | P2"), date, time, "472");
          } else if (value < 20) {
            out = new Measurement(
                createRecord(bg, "LO | P2"), date, time, "472");
          } else {
            out = new Measurement(createRecord(bg, "P2"), date, time, "472");
          }
        }
      } else {
    	  // A time record adds an MC measurement, then a text entry made of the formatted time and
    	  // localized text key 1816, with %1 replaced by the converted value.
    	  Measurement calibration = new Measurement(
            createRecord(bg, "MC"), date, time, "472");
        result.add(calibration);
        bg = new LightReading();
        String stringTime = androidx.core.app.AppHelpers.timeText(time, context);
        Localizer l = Localizer.getInstance(context);
        String stringValue = UnitFormatter.convertSingleValue(String.valueOf(value), context);
        String stringBg = l.getText(context, "1816").replaceAll("%1", stringValue);
        bg.setValue(stringTime + ": " + stringBg);
        bg.setFrequency((byte) 0);
        bg.setType(7);
        out = new Measurement(bg, date, time, "472");
      }
      if (out != null) {
        result.add(out);
      }
      // Checked only after a whole record has been consumed.
      if (pos >= ConnectionCallback.getDataLength()) {
        isFinished = true;
      }
    }
    for (Iterator it = result.iterator(); it.hasNext();) {
      out = (Measurement) it.next();
    }
    // Entries follow input order. Each reading record contributes what addRecord appends plus an
    // optional marker; each time record contributes two measurements.
    return result;
  }
}
