/*
 * Imports a batch of Measurement events into DiaryStore, saving each finished month, and returns a
 * CountingTracker with per-type counts and the latest event of certain types. processEvents moves
 * the store's date to each event and adds the event; when addEntry returns -1, the light reading
 * is merged into a session or into the pending day instead. The store's original date is put back
 * at the end.
 */
package com.fennenex.lib.storage;

import android.content.Context;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.Measurement;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.measurement.Session;
import com.fennenex.lib.obj.CountingTracker;

import java.util.Calendar;
import java.util.Vector;

public class EventProcessor {

  /**
   * Events with a blank light value are skipped. A nonzero status from saving a month stops the
   * loop, and the final save runs only when the last status is 0. An empty list returns an empty
   * tracker without touching the store.
   */
  public CountingTracker processEvents(
    Vector events,
    SyncRequest syncRequest,
    Context context) {

    DiaryStore diaryStore = DiaryStore.getInstance(context);
    int status = 0;

    CountingTracker tracker = new CountingTracker();
    if (events.isEmpty()) {
      return tracker;
    }
    // The store's date before the import, restored after it.
    Calendar calStart = diaryStore.getCalendar();
    diaryStore.refreshDate(
      ((Measurement)events.firstElement()).getDate(), context);

    // getDate() / 100 drops the last two digits, so dates differing only there count as one month,
    // e.g. 20230315 and 20230301 both give 202303.
    int lastMonth = ((Measurement)events.firstElement()).getDate() / 100;

    int lastEntryDate = -1;
    int lastEntryTime = -1;

    int count = events.size();
    for (int i = 0; i < count; i++) {
      Measurement event = (Measurement)events.elementAt(i);

      if (event.getLight().getValue().trim().length() == 0) {
        continue;
      }

      // On a month change the previous month is saved before the store moves on.
      if ((event.getDate() / 100) != lastMonth) {
        status = diaryStore.saveMonth(context);
        if (status != 0) {
          break;
        }
        lastMonth = event.getDate() / 100;
      }

      diaryStore.refreshDate(event.getDate(), context);

      // Matching is consulted only for sortable requests; there an event that already matches is
      // neither stored nor counted.
      if (!syncRequest.isSortable() ||
        !diaryStore.hasMatch(
          event.getLight(), event.getDate(), event.getTime())) {
        status = diaryStore.addEntry(context, event);
        // When addEntry returns -1 the reading is merged instead.
        if (status == -1) {
          boolean merged = false;
          // Frequency 0 attaches to the pending day: a type 7 reading with an existing slot 7 is
          // appended to that text on a new line.
          if (event.getLight().getFrequency() == 0) {
            SensorSlots entry = diaryStore.getPendingDay();
            if (entry != null) {
              if (event.getLight().getType() == 7) {
                LightReading existingValue = SensorSlots.getSlot7(entry);
                if (existingValue != null) {
                  existingValue.setValue(existingValue.getValue() +
                    System.getProperty("line.separator") +
                    event.getLight().getValue());
                  merged = true;
                  status = 0;
                }
              }
            }
            // Otherwise a session with code -1 built from the pending day, which may be null, is
            // merged as the second argument.
            if (merged == false) {
              Session newSession = new Session(entry);
              newSession.setCode(-1);
              newSession.setProtocolVersion(event.getDataSource());
              newSession.add(event.getLight());
              status = diaryStore.mergeRecords(null, newSession, context, false);
            }
          } else {
            // Other frequencies become a disabled session coded with the event time, merged as the
            // first argument.
            Session entry = new Session(null);
            entry.add(event.getLight());
            entry.setCode(event.getTime());
            entry.setProtocolVersion(event.getDataSource());
            entry.setEnabled(false);
            status = diaryStore.mergeRecords(entry, null, context, false);
          }
        }
        // Counted whatever the status.
        tracker.increment(event.getLight().getType());
        // For these types the tracker keeps the latest event by date, then time; a tie goes to the
        // later event in the list.
        if ((event.getLight().getType() == 1) ||
          (event.getLight().getType() == 6) ||
          (event.getLight().getType() == 114) ||
          (event.getLight().getType() == 9) ||
          (event.getLight().getType() == 115) ||
          (event.getLight().getType() == 116) ||
          (event.getLight().getType() == 117) ||
          (event.getLight().getType() == 4) ||
          (event.getLight().getType() == 5)) {
          // Only remember the latest entry
          if (lastEntryDate > event.getDate()) {
            // continue skips only the tracker update, since nothing follows in the loop.
            continue;
          } else if ((lastEntryDate == event.getDate()) &&
            (lastEntryTime > event.getTime())) {
            continue;
          }
          lastEntryDate = event.getDate();
          lastEntryTime = event.getTime();
          tracker.setLevel(event.getDate());
          tracker.setCallback(event);
        }
      }
    }

    // Saves the last month unless the loop ended on a failure.
    if (status == 0) {
      diaryStore.saveMonth(context);
    }
    // Restores the date the store had before the import.
    diaryStore.setDate(
      AppHelpers.dateOf(calStart), context);

    return tracker;
  }
}
