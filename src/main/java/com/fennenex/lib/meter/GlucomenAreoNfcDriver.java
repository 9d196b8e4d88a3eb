/*
 * Reads a meter's glucose log over NFC-V and turns each 7-byte record into reading, flag and note
 * entries. parseIntent first tries readTagData, which requests four records per command and checks
 * a checksum on every reply. Only when that attempt fails with a "Tag ... lost" IOException does
 * it fall back to a second protocol keyed by the tag ID, which assembles each record from a 4-byte
 * block and a 3-byte block. Both paths put the meter's identifier text into the request message
 * and return a byte array trimmed to whole records. parse decodes the packed date, time, flag bits
 * and value of each record.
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

public class GlucomenAreoNfcDriver extends TagProcessor {
  
  private static final String DEVICE_ID     = "322";
  
  private static final int    PAGE_CNT      = 730;
  
  /**
   * Room for 730 records of 7 bytes plus one byte: 5111 bytes. Both read paths start with a buffer
   * of this size.
   */
  private static final int    DEVICE_LENGTH = PAGE_CNT * (0x03 + 4) + 1;
  
  public GlucomenAreoNfcDriver() {
    super(3);
  }
  
  @Override
  public String getName() {
    return "Glucomen Areo";
  }
  
  @Override
  public Bitmap getIcon(Context context) {
    return BitmapFactory.decodeResource(context.getResources(), R.drawable.glucomen_aero);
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
    byte[] data = null;
        
    try {
      data = this.readTagData(tag, request);
    } catch (IOException e) {
      // Only an IOException whose message contains both "Tag" and "lost" triggers the fallback;
      // any other failure is rethrown unchanged.
      if (e.getMessage() != null && e.getMessage().indexOf("Tag") > -1 && e.getMessage().indexOf("lost") > -1) {
        // try alt strategy
        byte[] serialNumber = tag.getId();
        NfcV nfcvTag = NfcV.get(tag);
        data = new byte[DEVICE_LENGTH];
        int offset = 0;
        byte[] cmd = new byte[] {
            (byte) 0x2A, // Flags for nfc command for the impulsing module
            (byte) 0x20, // EXECUTE EXTERNAL COMMAND
            (byte) 0, // Serial Number
            (byte) 0, // Serial Number
            (byte) 0, // Serial Number
            (byte) 0, // Serial Number
            (byte) 0, //  Serial Number
            (byte) 0, //  Serial Number
            (byte) 0, //  Serial Number
            (byte) 0, //  Serial Number
            (byte) 0x00, // COMMAND SEQ
            (byte) 0x00, //  COMMAND SEQ
        };
        // The tag's 8 ID bytes fill command bytes 2 to 9, and bytes 10 to 11 carry the sequence
        // number.
        System.arraycopy(serialNumber, 0, cmd, 2, 8);
        byte[] resp = null;
        int pos = 0;
        
        try {
          nfcvTag.connect();
          if (nfcvTag.isConnected()) {
            // A reply of 2 bytes or fewer is retried; once more than 100 short replies have come
            // back, the read fails.
            while (true) {
              resp = nfcvTag.transceive(cmd);
              if (resp.length > 2) {
                break;
              }
              if (pos++ > 100) {
                break;
              }
            }
            if (pos > 100) {
              // timeout
              throw new IOException("Error read serial number: 1");
            }
          } else {
            throw new IOException("Cannot establish connection!");
          }
          // the first part of the serial number comes in reverse order
          String serialTmp = String.valueOf((char) resp[4]) + String.valueOf((char) resp[3]) + String.valueOf((char) resp[2]) + String.valueOf((char) resp[1]);
          
          /**
           * GET THE SECOND PART; THE FLAG VALUE IS 1 ON POS: 10
           */
          cmd[10] = (byte) 0x01;
          pos = 0;
         
          while (true) {
            resp = nfcvTag.transceive(cmd);
            if (resp.length > 2) {
              break;
            }
            if (pos++ > 100) {
              break;
            }
          }
          if (pos > 100) {
            throw new IOException("Error read serial number: 2");
          }
          String s = String.valueOf((char) resp[4]) + String.valueOf((char) resp[3]) + String.valueOf((char) resp[2]) + String.valueOf((char) resp[1]);
          // The second part is placed before the first, giving an 8-character identifier.
          s = s + serialTmp;
          request.setMessage(s);
          
          // now read the data
          int records = 10;
          boolean processing = true;
          boolean skip = false;
          int skipCnt = 0;
          while (processing) {
            cmd[10] = (byte) records;
            cmd[11] = (byte) (records >> 8);
            pos = 0;
            while (true) {
              resp = nfcvTag.transceive(cmd);
              if (resp.length > 2) {
                break;
              }
              if (pos++ > 100) {
                break;
              }
            }
            if (pos > 100) {
              throw new IOException("Error read data");
            }
            // A reply whose bytes 1 to 4 are all 0xFF marks the end of the data.
            if ((resp[4] & 0xFF) == 0xFF && (resp[1] & 0xFF) == 0xFF && (resp[2] & 0xFF) == 0xFF && (resp[3] & 0xFF) == 0xFF) {
              // last block
              processing = false;
            } else {
              // every second block contributes only 3 bytes
              if (skip) {
                System.arraycopy(resp, 1, data, offset, 3);
                offset += 3;
                skipCnt++;
                // Reading stops after 730 record pairs (5110 bytes), which fits in DEVICE_LENGTH.
                if (skipCnt == PAGE_CNT)
                  processing = false;
              } else {
                System.arraycopy(resp, 1, data, offset, 4);
                offset += 4;
              }
              skip = !skip;
            }
            records++;
          }
        } finally {
          try {
            nfcvTag.close();
          } catch (Exception exc) {
          }
        }
        // Trims the buffer to the bytes actually received.
        byte[] tmp = new byte[offset];
        System.arraycopy(data, 0, tmp, 0, offset);
        data = tmp;
      } else {
        throw e;
      }
    }
    return data;
  }
  
  @Override
  public Vector parse(byte[] data, SyncRequest request, Context context) {
    Vector result = new Vector(data.length / 7);
    // Any trailing bytes that do not fill a whole 7-byte record are ignored.
    for (int i = 0; i < data.length / 7; i++) {
      int offset = i * 7;
      boolean isHigh = false;
      boolean isLow = false;
      boolean isMarker = false;
      boolean isP1 = false;
      boolean isP2 = false;
      
      // Byte 0 holds the unit flag (bit 7), the marker flag (bit 6) and year minus 2000 (bits 0 to
      // 5). Byte 1 holds the month in its high nibble, P2 in bit 2 and P1 in bit 1.
      int tagTest1 = data[offset] & 0x80;
      int year = (data[offset] & 0x3F) + 2000;
      int month = (data[offset + 1] & 0xFF) >> 4;
      int day = data[offset + 2] & 0x1F;
      // The hour is split across two bytes: bits 0 to 1 of byte 3 are its high bits and the top 3
      // bits of byte 2 are its low bits. For example byte 2 = 0xA7 and byte 3 = 0x79 give day 7,
      // hour (1 << 3) | 5 = 13 and minute 0x79 >> 2 = 30.
      int hour = ((data[offset + 3] & 3) << 3) | ((data[offset + 2] & 0xFF) >> 5);
      int min = (data[offset + 3] & 0xFF) >> 2;
      int tagTest2 = data[offset] & 0x40;
      int tagTest3 = data[offset + 1] & 4;
      int tagTest4 = data[offset + 1] & 2;
      
      if (tagTest2 == 0x40) {
        isMarker = true;
      }
      if (tagTest3 == 0x04) {
        isP2 = true;
      }
      if (tagTest4 == 0x02) {
        isP1 = true;
      }
      
      int glucose = 0;
      
      if (tagTest1 == 0x80) {
        // With bit 7 set, byte 4 holds tens and byte 6 holds units of a mg value, so 12 and 3 give
        // 123. Byte 5 is not used.
        glucose = (data[offset + 4] & 0xFF) * 10 + (data[offset + 6] & 0xFF);
      } else {
        // the meter stores the glucose value in mmol/l
        // mmol to mg = mmol * 18.0182; we use glucose only in mg
        float glucoseMmol = (data[offset + 4] & 0xFF) + (((float) (data[offset + 6] & 0xFF) / 10));
        // For example byte 4 = 5 and byte 6 = 4 give 5.4 mmol, and 5.4 * 18.0182 rounds to 97.
        glucose = Math.round(glucoseMmol * 18.0182f);
      }
      
      int d = AppHelpers.makeDate(year, month, day);
      int t = hour * 100 + min;
      
      // The clamp runs before the reading is stored, so a value of 640 is saved as 600 together
      // with a HI flag. Markers are left unclamped.
      if (glucose >= 600 && !isMarker) {
        isHigh = true;
        glucose = 600;
      } else if (glucose <= 20 && !isMarker) {
        isLow = true;
        glucose = 20;
      }
      
      if (!isMarker) {
        LightReading lr = new LightReading();
        lr.setValue(String.valueOf(glucose));
        lr.setFrequency((byte) 1);
        lr.setType(1);
        BleUtils.addReading(lr, d, t, DEVICE_ID, result);
      }
      
      LightReading ler = null;
      
      if (isHigh) {
        ler = BleUtils.createReading("HI", (byte) 1, 2);
        BleUtils.addReading(ler, d, t, DEVICE_ID, result);
      } else if (isLow) {
        ler = BleUtils.createReading("LO", (byte) 1, 2);
        BleUtils.addReading(ler, d, t, DEVICE_ID, result);
      }
      
      // The flags are separate bits, but only one entry is added: P1 wins over P2, and either one
      // suppresses the marker entries.
      if (isP1) {
        LightReading lr = BleUtils.createReading("P1", (byte) 1, 2);
        Measurement me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
      } else if (isP2) {
        LightReading lr = BleUtils.createReading("P2", (byte) 1, 2);
        Measurement me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
      } else if (isMarker) {
        LightReading lr = BleUtils.createReading("MC", (byte) 1, 2);
        Measurement me = new Measurement(lr, d, t, DEVICE_ID);
        result.add(me);
        lr = new LightReading();
        String markerStr = AppHelpers.timeText(t, context);
        Localizer loc = Localizer.getInstance(context);
        String value = UnitFormatter.convertSingleValue(String.valueOf(glucose), context);
        // The note reads "time: text", where the localized text has "%1" replaced by the converted
        // value.
        String text = loc.getText(context, "1816");
        text = text.replaceAll("%1", value);
        markerStr = markerStr + ": " + text;
        lr.setValue(markerStr);
        lr.setFrequency((byte) 0);
        lr.setType(7);
        BleUtils.addReading(lr, d, t, DEVICE_ID, result);
      }
    }
    return result;
  }
  
  /**
   * Sums bytes 2 to length - 1 and compares the low 8 bits with the byte at index length. With
   * length 11, bytes 2 to 10 are checked against byte 11.
   */
  private boolean verifyChecksum(byte[] tmpData, int length) {
    int sum = 0;
    for (int i = 2; i < length; i++) {
      sum += (tmpData[i] & 0xFF);
    }
    return (tmpData[length] & 0xFF) == (sum & 0xFF);
  }
  
  /**
   * The first command returns the identifier. Later commands each ask for four 7-byte records
   * starting at block i, beginning at block 1 and stepping by 4. Each reply is accepted only if
   * byte 1 is 0xDD and its checksum matches; after more than 100 failed tries the read fails. If
   * the tag does not report itself connected, nothing is read and an empty array is returned.
   */
  private byte[] readTagData(Tag tag, SyncRequest request) throws IOException {
    NfcV nfcvTag = NfcV.get(tag);
    int offset = 0;
    byte[] data = new byte[DEVICE_LENGTH];
    byte[] resp = null;
    byte[] cmd = new byte[] { (byte) 0x02, // Flags for nfc command for the impulsing module
                              (byte) 0xA2, // Flags for nfc command for the impulsing module
                              (byte) 0x2B, // COMMAND EXTERNAL COMMAND
                              (byte) 0x10, // advance mode
                              (byte) 0x0B,
                              (byte) 0xAA,
                              (byte) 0x0F, // command length
                              (byte) 0, //  block address (low byte)
                              (byte) 0, //  block address (high byte)
                              (byte) 0,
                              (byte) 0,
                              (byte) 0,
                              (byte) 0,
                              (byte) 0,
                              (byte) 0,
                              (byte) 0x0F, //  checksum
                              (byte) 0x1F
                            };
    try {
      nfcvTag.connect();
      if (nfcvTag.isConnected()) {
        // get the serial number
        int tries = 0;
        while (true) {
          resp = nfcvTag.transceive(cmd);
          try {
            Thread.sleep(20);
          } catch (Exception exc) {
          }
          if (resp[1] == (byte) 0xDD && verifyChecksum(resp, 11)) {
            break;
          }
          if (tries++ > 100) {
            throw new IOException("Error read serial number: 1");
          }
        }
        // Reply bytes 3 to 10 are read as characters in reverse order, giving an 8-character
        // identifier.
        String modelStr = String.valueOf((char) resp[10]) + String.valueOf((char) resp[9]) + 
                              String.valueOf((char) resp[8]) + String.valueOf((char) resp[7]) + String.valueOf((char) resp[6]) + 
                              String.valueOf((char) resp[5]) + String.valueOf((char) resp[4]) + String.valueOf((char) resp[3]);
        request.setMessage(modelStr);

        // read 4 blocks at once! Block 0 is unused.
        cmd[6] = 0x10;
        boolean isLastRecord = false;
        int i = 0x1;
        while (!isLastRecord) {
          cmd[7] = (byte) (i & 0xff);
          cmd[8] = (byte) (i >> 8 & 0xff);
          // The command's checksum byte is the length byte plus the block number, cast to a byte;
          // for example i = 5 gives 0x15.
          cmd[15] = (byte) (cmd[6] + i);
          tries = 0;
          while (true) {
            resp = nfcvTag.transceive(cmd);
            try {
              Thread.sleep(20);
            } catch (Exception exc) {
            }
            if (resp[1] == (byte) 0xDD && verifyChecksum(resp, 31)) {
              break;
            }
            if (tries++ > 100) {
              throw new IOException("Error read data");
            }
          }
          for(int k=0; k<4 && !isLastRecord; k++) {
            // The four records start at reply bytes 3, 10, 17 and 24.
            int pos = 3+(k*7);
            // A record whose first byte is 0xFF or 0 ends the whole read, including any records
            // after it in the same reply.
            if ((resp[pos] & 0xFF) == 0xFF || resp[pos] == 0) {
              isLastRecord = true;
              break;
            }
            // The buffer doubles whenever the next record would reach its end, so logs longer than
            // 730 records still fit.
            if (offset + 7 >= data.length) {
              byte[] buffer = new byte[data.length * 2];
              System.arraycopy(data, 0, buffer, 0, data.length);
              data = buffer;
            }
            System.arraycopy(resp, pos, data, offset, 7);
            offset += 7;
          }
          i += 4;
        }
      }
    } finally {
      try {
        nfcvTag.close();
      } catch (Exception exc) {
      }
    }
    // The result holds only whole 7-byte records, which is the layout parse expects.
    byte[] tmp = new byte[offset];
    System.arraycopy(data, 0, tmp, 0, offset);
    data = tmp;
    return data;
  }
  
}
