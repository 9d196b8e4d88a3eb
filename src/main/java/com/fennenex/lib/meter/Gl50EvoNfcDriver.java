/*
 * Reads a meter's 4096-byte memory image over NFC-V and turns its ring of 8-byte records into
 * reading, flag and note entries. parseIntent fetches the image in 32 chunks of 128 bytes,
 * retrying each chunk up to three times. parse then reads a record count and a start index from
 * fixed header offsets and walks that many records, wrapping inside a 3840-byte ring. All entries
 * are collected in one Vector, which build hands to BleUtils.buildResult.
 */
package com.fennenex.lib.meter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import androidx.core.app.AppHelpers;

import com.fennenex.app.R;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.nfc.TagProcessor;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.text.Localizer;

import com.fennenex.lib.BleUtils;

import java.io.IOException;
import java.util.Vector;

public class Gl50EvoNfcDriver extends TagProcessor {
  
  /**
   * Device identifier attached to every entry that parse adds.
   */
  private static final String DEVICE_ID = "332";
  
  public Gl50EvoNfcDriver() {
    super(6);
  }
  
  @Override
  public String getName() {
    return "GL50 Evo NFC";
  }
  
  @Override
  public Bitmap getIcon(Context context) {
    return BitmapFactory.decodeResource(context.getResources(), R.drawable.gl50_evo);
  }
  
  @Override
  public String getLabel() {
    return null;
  }
  
  @Override
  public int getCode() {
    return 35;
  }
  
  @Override
  public CountingTracker build(Vector result, SyncRequest request, Context context) {
    return BleUtils.buildResult(result, request, context);
  }
  
  @Override
  public byte[] parseIntent(Intent intent, SyncRequest request) throws IOException {
    Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    NfcV nfcvTag = NfcV.get(tag);
    int currentRecord = 0;
    int bytesToRead = 128;
    byte[] data = new byte[32 * bytesToRead];
    byte[] cmd = new byte[] {
        (byte) 0x0A, // protocol specific
        (byte) 0x23, // read command
        (byte) (currentRecord & 0xff), // address (low byte)
        (byte) (currentRecord >> 8 & 0xff), // address (high byte)
        (byte) 0x1F // 32 blocks
    };
    byte[] resp = null;
    
    for (int i = 0; i < 32; i++) {
      currentRecord = i * 32;
      cmd[2] = (byte) (currentRecord & 0xff);
      cmd[3] = (byte) (currentRecord >> 8 & 0xff);
      
      // every failed attempt counts
      int t = 1;
      // A reply whose first byte is 0x00 or 0x01 ends the retries. An exception or any other
      // first byte retries and moves t towards the limit.
      while (true) {
        try {
          // Each attempt closes and reopens the connection before sending the command.
          nfcvTag.close();
          nfcvTag.connect();
          resp = nfcvTag.transceive(cmd);
          if (resp[0] == 0x00 || resp[0] == 0x01) {
            break;
          }
        } catch (Exception e) {
        }
        t++;
        // t starts at 1, so the third failed attempt reaches 4 and aborts the read.
        if (t == 4) {
          throw new IOException("Cannot read data from device!");
        }
      }
      
      // A 0x01 status also ends the retry loop above, so it is rejected here instead of being
      // retried.
      if (resp[0] == 0x01) {
        throw new IOException("Invalid data!");
      }
      
      // Skips the status byte and copies data.length / 32 = 128 bytes into chunk i's slot.
      System.arraycopy(resp, 1, data, i * bytesToRead, data.length / 32);
    }
    
    return data;
  }
  
  @Override
  public Vector parse(byte[] data, SyncRequest request, Context context) {
    Vector result = new Vector(480);
    // The record count is stored little-endian, with its low byte at 3874 and its high byte at
    // 3875.
    int a = data[3875] & 0xFF;
    int b = data[3874] & 0xFF;
    int count = ((a << 8) | b);
    a = data[3878] & 0xFF;
    b = data[3877] & 0xFF;
    int limit = count;
    // Index of the first record to read; each record is 8 bytes, so it is turned into a byte
    // offset below.
    int nextRecord = ((a << 8) | b);
    byte[] dev_tail = new byte[10];
    // The 10 bytes from 0x0FF4 become the request's message text.
    System.arraycopy(data, 0x0FF4, dev_tail, 0, 10);
    request.setMessage(new String(dev_tail));
    LightReading lr;
    Measurement me;
    
    int offset = nextRecord * 8;
    String markerStr = null;
    
    for (int i = 0; i < limit; i++) {
      // Records sit in a 3840-byte ring (480 records of 8 bytes), so an offset past the end wraps
      // to 0.
      offset = offset % 3840;
      boolean isHigh = false;
      boolean isLow = false;
      boolean isMarker = false;
      
      // Value bytes are BCD hundreds and units; for example 0x01 0x23 gives 1 * 100 + 23 = 123.
      int sugarValue = UnitFormatter.decodeBcdByte(data[offset]) * 100;
      sugarValue += UnitFormatter.decodeBcdByte(data[offset + 1]);
      int year = UnitFormatter.decodeBcdByte(data[offset + 2]) + 2000;
      int month = UnitFormatter.decodeBcdByte(data[offset + 3]);
      int day = UnitFormatter.decodeBcdByte(data[offset + 4]);
      int hour = UnitFormatter.decodeBcdByte(data[offset + 5]);
      int min = UnitFormatter.decodeBcdByte(data[offset + 6]);
      // The low nibble of the last byte is the record kind: 2 gives a P1 flag, 3 a P2 flag and 4 a
      // marker.
      int tag = data[offset + 7] & 0x0F;
      
      isMarker = (tag == 0x04);
      int d = AppHelpers.makeDate(year, month, day);
      // Time is packed as hhmm; 14:05 gives 1405.
      int t = hour * 100 + min;
      
      if (!isMarker) {
        lr = new LightReading();
        // The value is stored before the clamp below, so a raw 700 is kept as 700 and also gets a
        // HI flag.
        lr.setValue(String.valueOf(sugarValue));
        lr.setFrequency((byte) 1);
        lr.setType(1);
        BleUtils.addReading(lr, d, t, DEVICE_ID, result);
      }
      
      // Markers are never clamped, so the note below shows their raw value.
      if (sugarValue >= 630 && !isMarker) {
        isHigh = true;
        sugarValue = 630;
      } else if (sugarValue <= 20 && !isMarker) {
        isLow = true;
        sugarValue = 20;
      }
      
      if (isHigh) {
        lr = BleUtils.createReading("HI", (byte) 1, 2);
        me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
      } else if (isLow) {
        lr = BleUtils.createReading("LO", (byte) 1, 2);
        me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
      }
      
      if (tag == 0x02) {
        lr = BleUtils.createReading("P1", (byte) 1, 2);
        me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
      } else if (tag == 0x03) {
        lr = BleUtils.createReading("P2", (byte) 1, 2);
        me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
      } else if (isMarker) {
        lr = BleUtils.createReading("MC", (byte) 1, 2);
        me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
        lr = new LightReading();
        // The note reads "time: text", where the localized text has "%1" replaced by the value
        // converted by UnitFormatter.
        markerStr = AppHelpers.timeText(t, context);
        Localizer loc = Localizer.getInstance(context);
        String value = UnitFormatter.convertSingleValue(String.valueOf(sugarValue),
            context);
        String text = loc.getText(context, "1816");
        text = text.replaceAll("%1", value);
        markerStr = markerStr + ": " + text;
        lr.setValue(markerStr);
        lr.setFrequency((byte) 0);
        lr.setType(7);
        BleUtils.addReading(lr, d, t, DEVICE_ID, result);
      }
      
      offset = offset + 8;
    }
    
    return result;
  }
  
}
