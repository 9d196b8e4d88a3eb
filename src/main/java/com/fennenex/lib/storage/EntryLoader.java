/*
 * Loads stored month files for a date range into one list of SensorSlots held between two sentinel
 * entries, trims it to the range's date keys and an optional time window, then lets callers walk
 * it one day at a time. loadRange must run first: it calls readFile once per month, which fills
 * entries (and annotations when asked) using a shared growing buffer, and it sets the day cursor
 * and key bounds. advanceDay then moves a window over the entries of each following day, read
 * through getEntry and getCount, and reset rewinds the walk. A month that fails to load is
 * reported by a result of 2 and by getFileName.
 */
package com.fennenex.lib.storage;

import android.content.Context;
import android.os.Environment;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.exceptions.SdCardException;
import com.fennenex.lib.measurement.FileHeader;
import com.fennenex.lib.measurement.SensorSlots;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

public class EntryLoader {

  /**
   * Day cursor for advanceDay; it sits one day before the next day to visit, and null means there
   * is nothing to step through.
   */
  private Calendar currentDay = null;
  /**
   * Date key of the day before the first loaded day, used by reset to put the cursor back; -1
   * until a range with data is loaded.
   */
  private int firstKey = -1;
  /**
   * Date key of the last day advanceDay may visit.
   */
  private int lastKey = -1;
  /**
   * SensorSlots of the loaded range, kept between a lower sentinel at index 0 and an upper
   * sentinel at the end; each entry's version is compared as its date key and its code as its
   * time.
   */
  private Vector entries = null;
  /**
   * FileHeader records read alongside the entries when loadRange is asked for them; their getFlags
   * value is compared as a date key.
   */
  private Vector annotations = null;
  /**
   * Half-open window [startIndex, endIndex) over entries for the current day.
   */
  private int startIndex;
  private int endIndex;
  /**
   * Name of the most recent month file that failed to load; it is set only on failure.
   */
  private String fileName;
  /**
   * Read buffer shared by every readFile call; it starts at 100 KB, doubles as needed and keeps
   * its largest size.
   */
  private byte buffer[] = new byte[100 * 1024];

  public EntryLoader() {
    
    super();
  }

  /**
   * Builds entries for a date range, or for every stored month when startDate is null, and
   * prepares the day cursor. Returns 0, or 2 when a month file could not be read; an unusable SD
   * card leaves as SdCardException. flag also loads annotations.
   */
  public int loadRange(
    Calendar startDate,
    Calendar endDate,
    int startTime,
    int endTime,
    Vector annotations,
    boolean flag,
    Context context) {
    
    int result = 0;
    firstKey = -1;
    lastKey = -1;

    // entries is rebuilt on every call, while annotations is replaced only when flag is set.
    entries = new Vector();
    if (flag) {
      this.annotations = new Vector();
    }

    int year = -1;
    int month = -1;
    int keyStart = -1;
    int keyEnd = -1;
    int span = 0;
    boolean flag2 = false;

    if (startDate != null) {
      currentDay = Calendar.getInstance();
      // Starting one day early lets the first advanceDay land on startDate itself.
      currentDay.setTimeInMillis(startDate.getTimeInMillis() - 24L * 3600L * 1000L);
      year = startDate.get(Calendar.YEAR);
      month = startDate.get(Calendar.MONTH);
      // Date keys are year*10000 + month*100 + day with Calendar's 0-based month shifted up by
      // one, e.g. 5 March 2023 gives 20230305, so keys compare in calendar order.
      keyStart = (year * 100 * 100) + ((month + 1) * 100) + startDate.get(Calendar.DAY_OF_MONTH);
      int yearEnd = endDate.get(Calendar.YEAR);
      int monthEnd = endDate.get(Calendar.MONTH);
      keyEnd = (yearEnd * 100 * 100) + ((monthEnd + 1) * 100) + endDate.get(Calendar.DAY_OF_MONTH);
      // Months are counted from year 0 so the span is inclusive across years, e.g. November 2022
      // to February 2023 gives span 4.
      int startMonth = (year * 12) + month + 1;
      int endMonth = (yearEnd * 12) + monthEnd + 1;
      span = endMonth - startMonth + 1;
      // Swapping keeps keyStart no greater than keyEnd for the filters below and starts reading at
      // the end date's month; span keeps the value computed above.
      if (keyStart > keyEnd) {
        year = yearEnd;
        month = monthEnd;
        int temp = keyStart;
        keyStart = keyEnd;
        keyEnd = temp;
      }
      firstKey = AppHelpers.dateOf(currentDay);
      lastKey = keyEnd;
    } else {
      // One-element arrays act as holders for the oldest and newest file month found.
      int yearStart[] = new int[1];
      int monthStart[] = new int[1];
      int yearEnd[] = new int[1];
      int monthEnd[] = new int[1];
      yearStart[0] = -1;
      monthStart[0] = -1;
      yearEnd[0] = -1;
      monthEnd[0] = -1;

      String files[];
      // Lists the same directory that readFile opens, so the scan matches where data is read from.
      if (AppSettings2.getInstance(context).isSaveDataOnSdCard()) {
        files = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
          + "/Android/data/com.fennenex.app/files").list();
        if (files == null) {
          files = new String[0];
        }
      } else {
        files = context.fileList();
      }

      // Find the oldest and newest month among the stored data files
      int startMonth = Integer.MAX_VALUE;
      int endMonth = Integer.MIN_VALUE;
      for (int i = 0; i < files.length; i++) {
        if (files[i].startsWith("FenneNexData_")) {
          // Takes the seven characters after the prefix and its underscore: four year digits, one
          // separator character, then two month digits.
          String part = files[i].substring("FenneNexData".length() + 1, "FenneNexData".length() + 8);
          int y = Integer.parseInt(part.substring(0, 4));
          int m = Integer.parseInt(part.substring(5));
          // y*100 + m orders months, e.g. 2023 and 3 give 202303.
          int pos = (y * 100) + m;
          if (pos > endMonth) {
            yearEnd[0] = y;
            monthEnd[0] = m;
            endMonth = pos;
          }
          if (pos < startMonth) {
            yearStart[0] = y;
            monthStart[0] = m;
            startMonth = pos;
          }
        }
      }

      year = yearStart[0];
      month = monthStart[0];
      int yearE = yearEnd[0];
      int monthE = monthEnd[0];
      if (year > -1) {
        // With day 00 the start key lies below every day of the oldest month, e.g. March 2023
        // gives 20230300.
        keyStart = (year * 10000) + (month * 100);
        // Inclusive month count, e.g. files for 2023-11 through 2024-02 give span 4.
        int startM = ((year * 12) + month) - 1;
        int endM = ((yearE * 12) + monthE) - 1;
        span = endM - startM + 1;
        // The file names hold months 1..12; the loop below reads by Calendar month (0-based).
        month--;
        // Moving to the month after the newest file with day 00 puts keyEnd above every day of the
        // newest month, e.g. December 2023 gives 20240100.
        monthE++;
        if (monthE == 13) {
          monthE = 1;
          yearE++;
        }
        keyEnd = (yearE * 100 * 100) + (monthE * 100);
        // The cursor is set later from the first entry that survives filtering.
        currentDay = null;
        flag2 = true;
      } else {
        // With no data files nothing is read, and the method returns early once the sentinels are
        // in place.
        keyStart = 0;
        keyEnd = 0;
        span = 0;
        currentDay = null;
        flag2 = false;
      }
    }

    // Lower sentinel entry
    SensorSlots slot = new SensorSlots();
    // MIN_VALUE in both fields keeps this sentinel below any date key, so the trailing trim loop
    // stops on it.
    slot.setVersion(Integer.MIN_VALUE);
    slot.setCode(Integer.MIN_VALUE);
    entries.add(slot);

    int annotationIndex = 0;
    // One readFile per month, from (year, month) onward, appending to entries in month order.
    for (int i = 0; i < span; i++) {
      try {
        readFile(year, month, flag, context);
      } catch (Exception e) {
        // An SD card problem aborts the whole load, while other failures only mark this month and
        // move on.
        if (e instanceof SdCardException) {
          throw sneakyThrow(e);
        }
        // fileName is set here because readFile keeps its name in a local variable.
        fileName = fileNameFor(year, month);
        result = 2;
      }
      if (flag) {
        int k;
        // Annotations of the first month may lie before keyStart, so all of them are filtered once
        // it is read.
        if (i == 0) {
          for (k = this.annotations.size() - 1; k >= 0; k--) {
            FileHeader header = (FileHeader)this.annotations.elementAt(k);
            if ((header.getFlags() < keyStart) || (header.getFlags() > keyEnd)) {
              this.annotations.removeElementAt(k);
            }
          }
        } else if (i == span - 1) {
          for (k = this.annotations.size() - 1; k >= annotationIndex; k--) {
            FileHeader header = (FileHeader)this.annotations.elementAt(k);
            if ((header.getFlags() < keyStart) || (header.getFlags() > keyEnd)) {
              this.annotations.removeElementAt(k);
            }
          }
        }
      }
      if (flag) {
        // Remembers where the next month's annotations will start.
        annotationIndex = this.annotations.size();
      }
      month++;
      // Calendar months run 0..11, so 12 wraps to January of the next year.
      if (month == 12) {
        month = 0;
        year++;
      }
    }

    // Upper sentinel entry
    slot = new SensorSlots();
    // MAX_VALUE in both fields keeps this sentinel above any date key, so scans toward the end
    // stop on it.
    slot.setVersion(Integer.MAX_VALUE);
    slot.setCode(Integer.MAX_VALUE);
    entries.add(slot);

    // Without a date range or any data files there is nothing to filter, and currentDay stays
    // null.
    if ((currentDay == null) && (flag2 == false)) {
      currentDay = null;
      return result;
    }

    // Drops the leading run of entries dated before keyStart; the upper sentinel passes the test,
    // so the loop stops even if every entry is removed.
    startIndex = 1;
    while (true) {
      slot = (SensorSlots)entries.elementAt(startIndex);
      if (slot.getVersion() >= keyStart) {
        break;
      }
      entries.removeElementAt(startIndex);
    }

    while (true) {
      // Likewise drops the trailing run dated after keyEnd, stopping at the lower sentinel at the
      // latest.
      slot = (SensorSlots)entries.elementAt(entries.size() - 2);
      if (slot.getVersion() <= keyEnd) {
        break;
      }
      entries.removeElementAt(entries.size() - 2);
    }

    // Keep only entries inside the time window, which may wrap past midnight
    if (startTime > -1) {
      startIndex = 1;
      while (startIndex < entries.size() - 1) {
        slot = (SensorSlots)entries.elementAt(startIndex);
        if (slot.getCode() < 0) {
          startIndex++;
          continue;
        }
        // The ordinary window keeps codes in [startTime, endTime].
        if (startTime < endTime) {
          if ((slot.getCode() < startTime) || (slot.getCode() > endTime)) {
            entries.removeElementAt(startIndex);
          } else {
            startIndex++;
          }
        } else {
          // The wrapped window keeps codes at or after startTime or at or before endTime, e.g.
          // startTime 22 and endTime 6 keep 23 and 5 but drop 12; equal start and end keep every
          // code.
          if ((slot.getCode() >= startTime) || (slot.getCode() <= endTime)) {
            startIndex++;
          } else {
            entries.removeElementAt(startIndex);
          }
        }
      }
    }

    // When the range came from the files, the cursor goes one day before the first remaining entry
    // and lastKey becomes the last remaining entry's date key.
    if (flag2 && (entries.size() > 2)) {
      Calendar calBefore =
        AppHelpers.midnightOf(((SensorSlots)entries.elementAt(1)).getVersion());
      currentDay = Calendar.getInstance();
      currentDay.setTimeInMillis(calBefore.getTimeInMillis() - 24L * 3600L * 1000L);
      firstKey = AppHelpers.dateOf(currentDay);
      lastKey = ((SensorSlots)entries.elementAt(entries.size() - 2)).getVersion();
    }

    // With only the sentinels left, a null cursor makes advanceDay return false at once.
    if (entries.size() == 2) {
      currentDay = null;
    } else {
      // An empty window at index 1 makes the first advanceDay collect from the first real entry.
      startIndex = 1;
      endIndex = 1;
    }

    return result;
  }

  /**
   * Moves to the next day and sets the window to that day's entries; returns false when there is
   * no cursor or the day passes lastKey. A day without entries still returns true, with getCount()
   * 0.
   */
  public boolean advanceDay() {
    
    if (currentDay == null) {
      return false;
    }

    currentDay.add(Calendar.DAY_OF_MONTH, 1);
    int key = AppHelpers.dateOf(currentDay);

    if (key > lastKey) {
      return false;
    }

    startIndex = endIndex;
    SensorSlots slot;
    // Collects the run of entries whose date key equals the day, starting where the previous day
    // ended; the upper sentinel never matches, so the scan stops at the end. This relies on
    // entries being in day order.
    while (true) {
      slot = (SensorSlots)entries.elementAt(endIndex);
      if (slot.getVersion() != key) {
        break;
      }
      endIndex++;
    }

    return true;
  }

  /**
   * Name of a month's data file, built from AppHelpers.monthKey; the directory scan in loadRange
   * expects this prefix.
   */
  private String fileNameFor(int year, int month) {
    
    return new StringBuilder("FenneNexData_")
      .append(AppHelpers.monthKey(year, month))
      .append(".txt")
      .toString();
  }

  /**
   * Appends one month's entries, and its annotations when asked, to the lists. A missing file adds
   * nothing, an unusable SD card raises SdCardException, and a bad version or read error raises
   * IOException.
   */
  private void readFile(
    int year,
    int month,
    boolean loadAnnotations,
    Context context)
    throws SdCardException, IOException {
    
    String fileName = fileNameFor(year, month);

    InputStream in = null;

    try {
      AppSettings2 appSettings = AppSettings2.getInstance(context);
      if (appSettings.isSaveDataOnSdCard()) {
        // The mount state is compared ignoring case.
        String status = Environment.getExternalStorageState();
        if (!status.toLowerCase().equals(Environment.MEDIA_MOUNTED.toLowerCase())) {
          throw new SdCardException("SD-Card not ready!");
        }
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath() + "/Android/data/com.fennenex.app/files");
        // The directory is created if missing, and failing to create it counts as an SD card
        // problem.
        if (!dir.exists()) {
          if (!dir.mkdirs()) {
            throw new SdCardException("SD-Card permission denied!");
          }
        }
        File file = new File(dir.getAbsolutePath(), fileName);
        in = new FileInputStream(file);
      } else {
        in = context.openFileInput(fileName);
      }

      int pos = 0;

      int read = -1;

      // Read the whole file, doubling the buffer whenever it is full
      while ((read = in.read(buffer, pos, buffer.length - pos)) > -1) {
        pos += read;

        if (pos == buffer.length) {
          byte tempBuffer[] = new byte[pos << 1];
          System.arraycopy(buffer, 0, tempBuffer, 0, pos);
          buffer = tempBuffer;
        }
      }

      // Parses only the bytes actually read, not the whole buffer.
      ByteArrayInputStream dataIn = new ByteArrayInputStream(buffer, 0, pos);
      // Little-endian header values
      int version =
        (dataIn.read() & 0xff) |
        ((dataIn.read() & 0xff) << 8) |
        ((dataIn.read() & 0xff) << 16) |
        ((dataIn.read() & 0xff) << 24);

      // Records are parsed only for a positive version, and each record parser receives that
      // version.
      if (version > 0) {
        int count =
          (dataIn.read() & 0xff) |
          ((dataIn.read() & 0xff) << 8) |
          ((dataIn.read() & 0xff) << 16) |
          ((dataIn.read() & 0xff) << 24);
        for (int i = 0; i < count; i++) {
          SensorSlots slot = SensorSlots.read(dataIn, version);
          entries.add(slot);
        }

        // The annotation block follows the entries and is parsed only on request.
        if (loadAnnotations) {
          count =
            (dataIn.read() & 0xff) |
            ((dataIn.read() & 0xff) << 8) |
            ((dataIn.read() & 0xff) << 16) |
            ((dataIn.read() & 0xff) << 24);
          for (int i = 0; i < count; i++) {
            FileHeader annotation = FileHeader.read(dataIn, version);
            annotations.add(annotation);
          }
        }
      }

      // Only versions 1 and 2 pass; a higher version throws only after its records were appended.
      if (version > 2 ||
        version < 1) {
        throw new IOException();
      }
    } catch (FileNotFoundException e) {
      // No data
    } catch (IOException e) {
      // Printed, then rethrown so loadRange can record the failed month.
      e.printStackTrace();
      throw e;
    } finally {
      // The empty catch also absorbs the error when in was never opened because an SD card check
      // threw first.
      try {
        in.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * pos counts from the start of the current day's window, from 0 to getCount() - 1.
   */
  public SensorSlots getEntry(int pos) {
    
    return (SensorSlots)entries.elementAt(startIndex + pos);
  }

  /**
   * Null until loadRange has run with flag set.
   */
  public Vector getAnnotations() {
    
    return annotations;
  }

  /**
   * Meaningful only after loadRange returned 2.
   */
  public String getFileName() {
    
    return fileName;
  }

  /**
   * Number of entries for the current day; 0 before the first advanceDay.
   */
  public int getCount() {
    
    return endIndex - startIndex;
  }

  /**
   * Loads without annotations; declaring SdCardException makes callers handle what loadRange
   * rethrows through sneakyThrow.
   */
  public int loadRangeSimple(
    Calendar startDate,
    Calendar endDate,
    int startTime,
    int endTime,
    Context context) throws SdCardException {
    
    return loadRange(startDate, endDate, startTime, endTime, null, false, context);
  }

  /**
   * Puts the cursor back to firstKey and empties the window at index 1, so advanceDay replays the
   * days from the start. Does nothing when nothing was loaded.
   */
  public void reset() {
    
    if (currentDay == null) {
      return;
    }
    currentDay = AppHelpers.midnightOf(firstKey);
    startIndex = 1;
    endIndex = 1;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    
    // The cast to T is erased and unchecked, so the checked exception leaves without a throws
    // clause; the RuntimeException return type lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
