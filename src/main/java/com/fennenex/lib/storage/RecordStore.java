/*
 * Singleton that keeps, per integer type, a list of labelled counters and writes the whole table
 * to MesswertRecordsDB.txt after changes. The mutating methods change the lists in memory, then
 * call save and ignore its errors; insertSorted keeps each list with its leading entries ordered
 * by count and the rest by label. load runs once from the constructor, and the storage location
 * comes from AppSettings2 on each load and save.
 */
package com.fennenex.lib.storage;

import android.content.Context;
import android.os.Environment;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.measurement.LabeledCounter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class RecordStore {

  private static RecordStore instance = null;
  /**
   * Keys are autoboxed Integer types; every stored list is non-empty and its records carry the key
   * as their number, which load relies on.
   */
  private Hashtable recordsByType = new Hashtable();

  /**
   * Blank names are ignored. A case-insensitive match bumps the existing record; otherwise a new
   * record with the type as its number is placed by insertSorted, or a new list is started for the
   * type.
   */
  public void addRecord(int type, String name, Context context) {

    if (name.trim().length() == 0) {
      return;
    }
    Vector records = (Vector)recordsByType.get(type);
    if (records != null) {
      boolean exist = false;
      int index = 0;
      String lowerName = name.toLowerCase();
      for (index = 0; index < records.size(); index++) {
        LabeledCounter record = (LabeledCounter)records.elementAt(index);
        if (record.getLabel().toLowerCase().equals(lowerName)) {
          exist = true;
          break;
        }
      }
      if (exist) {
        // incrementRecord saves the store itself, so return early here to avoid a second save.
        incrementRecord(type, index, context);
        return;
      } else {
        LabeledCounter newRecord = new LabeledCounter();
        newRecord.setLabel(name);
        newRecord.setNumber(type);
        insertSorted(records, newRecord);
      }
    } else {
      records = new Vector();
      LabeledCounter newRecord = new LabeledCounter();
      newRecord.setLabel(name);
      newRecord.setNumber(type);
      records.add(newRecord);
      recordsByType.put(type, records);
    }

    // Save errors are ignored, and the change stays in memory.
    try {
      save(context);
    } catch (Exception ex) {}
  }

  public void renameRecord(
    int type,
    String name,
    int index,
    Context context) {
    
    // Throws if the type has no list. The rename is followed by a counter bump and re-sort through
    // incrementRecord.
    LabeledCounter elem =
      (LabeledCounter)((Vector)recordsByType.get(type)).elementAt(index);
    elem.setLabel(name);
    incrementRecord(type, index, context);
  }

  /**
   * Increments the record's count and reinserts it in sorted position.
   * Out-of-range indexes are ignored, but a missing type throws.
   */
  public void incrementRecord(
    int type,
    int index,
    Context context) {

    // An index past the end returns without saving; a negative index makes Vector.remove throw.
    Vector records = (Vector)recordsByType.get(type);
    if (index >= records.size()) {
      return;
    }
    // Removing first lets insertSorted place the record by its new count.
    LabeledCounter entry = (LabeledCounter)records.remove(index);
    entry.increment();
    insertSorted(records, entry);

    try {
      save(context);
    } catch (Exception ex) {}
  }

  /**
   * Removes the first record whose label matches ignoring case, and drops the type once its list
   * is empty, so every saved list stays non-empty. A type with no list throws.
   */
  public void removeRecordByName(
    String name,
    int type,
    Context context) {

    Vector records = (Vector)recordsByType.get(type);
    name = name.toLowerCase();
    for (Iterator i = records.iterator(); i.hasNext();) {
      LabeledCounter entry = (LabeledCounter)i.next();
      if (entry.getLabel().toLowerCase().equals(name)) {
        records.remove(entry);
        // Leaving right after the removal keeps the fail-fast iterator from advancing over the
        // changed Vector.
        break;
      }
    }
    if (records.size() == 0) {
      recordsByType.remove(type);
    }

    try {
      save(context);
    } catch (Exception ex) {}
  }

  /**
   * A failed load is printed, and the store keeps whatever lists were read, possibly none.
   */
  private RecordStore(Context context) {

    try {
      load(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // The first entries are ordered by count, the rest alphabetically
  private void insertSorted(Vector records, LabeledCounter newRecord) {
    
    // Only positions 0 to 4 are compared by count; the new record goes before the first of them
    // whose count it equals or exceeds, e.g. counts 9, 7, 4, 3 and a new count of 4 insert at
    // index 2.
    int sortedSize = 5;

    int count = 0;

    while ((count < sortedSize) && (count < records.size())) {
      LabeledCounter record = (LabeledCounter)records.elementAt(count);
      if (newRecord.getCount() >= record.getCount()) {
        records.insertElementAt(newRecord, count);
        return;
      }
      count++;
    }

    // Past those five, the record goes before the first label that sorts after it ignoring case,
    // or at the end.
    for (; count < records.size(); count++) {
      LabeledCounter record = (LabeledCounter)records.elementAt(count);
      if (newRecord.getLabel().compareToIgnoreCase(
        record.getLabel().toLowerCase()) < 0) {
        records.insertElementAt(newRecord, count);
        return;
      }
    }

    records.add(newRecord);
  }

  /**
   * Reads a little-endian version and type count, then for each type a record count and its
   * records, each parsed with the file version.
   */
  private void load(Context context) throws IOException {
    
    InputStream in = null;

    AppSettings2 appSettings = AppSettings2.getInstance(context);
    if (appSettings.isSaveDataOnSdCard()) {
      String status = Environment.getExternalStorageState();
      if (!status.toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase())) {
        throw new IOException("SD-Card not mounted!");
      }
      File root = Environment.getExternalStorageDirectory();
      File dir = new File(root.getAbsolutePath() + "/Android/data/com.fennenex.app/files");
      if (dir.exists() == false) {
        if (dir.mkdirs() == false) {
          throw new IOException("SD-Card not ready!");
        }
      }
      File file = new File(dir.getAbsolutePath(), "MesswertRecordsDB.txt");
      in = new FileInputStream(file);
    } else {
      in = context.openFileInput("MesswertRecordsDB.txt");
    }

    // At end of stream read returns -1, which masks to 0xff, so an empty file gives block -1 and
    // the loop reads nothing.
    int version =
      (in.read() & 0xff) |
      ((in.read() & 0xff) << 8) |
      ((in.read() & 0xff) << 16) |
      ((in.read() & 0xff) << 24);
    int block =
      (in.read() & 0xff) |
      ((in.read() & 0xff) << 8) |
      ((in.read() & 0xff) << 16) |
      ((in.read() & 0xff) << 24);

    for (int i = 0; i < block; i++) {
      Vector records = new Vector();
      int size =
        (in.read() & 0xff) |
        ((in.read() & 0xff) << 8) |
        ((in.read() & 0xff) << 16) |
        ((in.read() & 0xff) << 24);
      for (int j = 0; j < size; j++) {
        LabeledCounter entry = LabeledCounter.read(in, version);
        records.add(entry);
      }
      // The list is keyed by its first record's number, so a saved list must not be empty.
      recordsByType.put(
        ((LabeledCounter)records.firstElement()).getNumber(),
        records);
    }

    in.close();
  }

  public static RecordStore getInstance(Context context) {

    if (instance == null) {
      instance = new RecordStore(context);
    }

    return instance;
  }

  /**
   * Returns the stored list itself, or null for a type never added.
   */
  public Vector getRecords(int type) {

    return (Vector)recordsByType.get(type);
  }

  /**
   * Writes the table in load's format with version 1. Lists follow the Hashtable's enumeration
   * order, which load does not depend on since it keys each list by record number.
   */
  public void save(Context context) throws IOException {
    
    OutputStream out = null;
    
    AppSettings2 appSettings = AppSettings2.getInstance(context);
    if (appSettings.isSaveDataOnSdCard()) {
      String status = Environment.getExternalStorageState();
      if (!status.toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase())) {
        throw new IOException("SD-Card not mounted!");
      }
      File root = Environment.getExternalStorageDirectory();
      File dir = new File(root.getAbsolutePath() + "/Android/data/com.fennenex.app/files");
      if (dir.exists() == false) {
        if (dir.mkdirs() == false) {
          throw new IOException("SD-Card not ready!");
        }
      }
      File file = new File(dir.getAbsolutePath(), "MesswertRecordsDB.txt");
      out = new FileOutputStream(file);
    } else {
      out = context.openFileOutput("MesswertRecordsDB.txt", 0);
    }
    
    try {
      out.write(1);
      out.write(0);
      out.write(0);
      out.write(0);
      // write(int) keeps only the low eight bits, so shifting by 8, 16 and 24 emits the count
      // little-endian, e.g. 300 gives bytes 0x2C, 0x01, 0x00, 0x00.
      out.write(recordsByType.size());
      out.write(recordsByType.size() >> 8);
      out.write(recordsByType.size() >> 16);
      out.write(recordsByType.size() >> 24);
      for (Enumeration e = recordsByType.elements(); e.hasMoreElements();) {
        Vector records = (Vector)e.nextElement();
        out.write(records.size());
        out.write(records.size() >> 8);
        out.write(records.size() >> 16);
        out.write(records.size() >> 24);
        for (int i = 0; i < records.size(); i++) {
          LabeledCounter entry = (LabeledCounter)records.elementAt(i);
          LabeledCounter.write(out, entry);
        }
      }
    } finally {
      // Flush and close errors are only printed.
      try {
        out.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        out.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
