/*
 * Singleton that keeps a list of NamedList event blocks and a parallel list of their names, loaded
 * once from EventsDB.txt and rewritten by save. The file lives either in the external app
 * directory or in app-private storage, chosen through AppSettings2 on each load and save. The file
 * holds a version int, a block count, then each block as written by NamedList.write.
 */
package com.fennenex.lib.storage;

import android.content.Context;
import android.os.Environment;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.measurement.NamedList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class EventStore {
  
  /**
   * Created on the first getInstance call.
   */
  private static EventStore instance = null;
  private ArrayList events = new ArrayList();
  /**
   * Names of the blocks in events, index for index.
   */
  private ArrayList eventNames = new ArrayList();
  
  /**
   * Replaces both lists with the given blocks and their names, then writes the file. The lists
   * change before the file is opened, so memory holds the new blocks even when the write fails.
   * The caller's list is stored as it is.
   */
  public void save(
    Context context,
    ArrayList events)
    throws IOException {
    
    ArrayList eventNames = new ArrayList();
    
    for (Iterator i = events.iterator(); i.hasNext();) {
      NamedList item = (NamedList)i.next();
      eventNames.add(item.getName());
    }
    
    this.eventNames = eventNames;
    this.events = events;
    
    OutputStream out = null;
    
    AppSettings2 appSettings = AppSettings2.getInstance(context);
    if (appSettings.isSaveDataOnSdCard()) {
      String status = Environment.getExternalStorageState();
      if (!status.toLowerCase().equals(
        Environment.MEDIA_MOUNTED.toLowerCase())) {
        throw new IOException("SD-Card not mounted!");
      }
      File root = Environment.getExternalStorageDirectory();
      File dir = new File(root.getAbsolutePath() + "/Android/data/com.fennenex.app/files");
      if ((dir.exists() == false)) {
        if (dir.mkdirs() == false) {
          throw new IOException("SD-Card not ready!");
        }
      }
      File file = new File(dir.getAbsolutePath(), "EventsDB.txt");
      out = new FileOutputStream(file);
    } else {
      // Mode 0 is Context.MODE_PRIVATE, which overwrites the file.
      out = context.openFileOutput("EventsDB.txt", 0);
    }
    
    try {
      // Version 1 and the block count lead the file, matching what load reads.
      AppHelpers.writeInt(out, 1);
      AppHelpers.writeInt(out, this.events.size());
      
      for (Iterator i = this.events.iterator(); i.hasNext();) {
        NamedList eventBlock = (NamedList)i.next();
        NamedList.write(out, eventBlock);
      }
    } finally {
      // Flush and close errors are printed and not rethrown, so save reports only errors from
      // writing.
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
  
  /**
   * Any load failure is ignored, so the store starts with whatever blocks were read, possibly
   * none.
   */
  private EventStore(Context context) {
    
    try {
      load(context);
    } catch (Exception e) {}
  }
  
  public static EventStore getInstance(Context context) {
    
    if (instance == null) {
      instance = new EventStore(context);
    }
    
    return instance;
  }
  
  /**
   * Appends to the lists, which are empty here because load runs only from the constructor.
   */
  private void load(Context context) throws IOException {
    
    InputStream in = null;
    
    AppSettings2 appSettings = AppSettings2.getInstance(context);
    if (appSettings.isSaveDataOnSdCard()) {
      String status = Environment.getExternalStorageState();
      if (!status.toLowerCase().equals(
        Environment.MEDIA_MOUNTED.toLowerCase())) {
        throw new IOException("SD-Card not mounted!");
      }
      File root = Environment.getExternalStorageDirectory();
      File dir = new File(root.getAbsolutePath() + "/Android/data/com.fennenex.app/files");
      if ((dir.exists() == false)) {
        if (dir.mkdirs() == false) {
          throw new IOException("SD-Card not ready!");
        }
      }
      File file = new File(dir.getAbsolutePath(), "EventsDB.txt");
      in = new FileInputStream(file);
    } else {
      in = context.openFileInput("EventsDB.txt");
    }
    
    // The version read here is handed to each NamedList.read.
    int version = AppHelpers.readInt(in);
    int block = AppHelpers.readInt(in);
    
    for (int i = 0; i < block; i++) {
      NamedList eventBlock = NamedList.read(in, version);
      events.add(eventBlock);
      eventNames.add(eventBlock.getName());
    }
    
    in.close();
  }
  
  /**
   * pos must lie inside the list, or ArrayList.get throws.
   */
  public NamedList getEvent(int pos) {
    
    return (NamedList)events.get(pos);
  }
  
  /**
   * Returns the live list; once save replaces it, a list fetched earlier no longer matches the
   * store.
   */
  public ArrayList getEventNames() {
    
    return eventNames;
  }
}
