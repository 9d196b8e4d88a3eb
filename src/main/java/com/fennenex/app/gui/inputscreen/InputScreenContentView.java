/*
 * Holds the entry list as the first page of a navigation stack and turns its checked items into
 * diary records. saveEntries sorts the items into two Session objects, one on the loaded entry at
 * the selected time and one on the store's pending day, and merges them through DiaryStore. It
 * also sends an e-mail when a blood glucose value falls outside the configured limits, records the
 * last saved values and releases the database mutex, and it returns the merge code to
 * InputScreenActivity. loadEntry sets the entry that the first session is built on, and
 * saveEntries and cancelEditing both clear it again. Times travel as hhmm codes: openTimePicker
 * hands one to the activity's dialog 4, and onTimeSet writes the chosen time back into the list.
 */
package com.fennenex.app.gui.inputscreen;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.TimePicker;

import com.fennenex.app.gui.inputscreen.list.EntryListAdapter;
import com.fennenex.app.gui.lib.navbar.NavStackBar;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.NotificationHelper;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.measurement.Session;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.Iterator;
import java.util.Vector;

public class InputScreenContentView extends NavStackBar implements TimePickerDialog.OnTimeSetListener {
	
    /**
     * The single page pushed in the constructor; it holds the items, their values and the selected
     * hhmm time.
     */
    private InputItemListScreen entryList;

    /**
     * Set by loadEntry and cleared after each save or cancel.
     */
    private SensorSlots    entryDate;
    
    /**
     * Owning activity, used for settings, localization, results, dialogs and finishing.
     */
    private InputScreenActivity activity2;

    /**
     * Hauptkonstruktor
     * 
     * @param context
     *            Der Kontext.
     */
    public InputScreenContentView(InputScreenActivity context) {

        super(context);

        activity2 = context;
        
        entryList = new InputItemListScreen(context, this);
        entryList.setFadingEdgeLength(0);

        // The list becomes the first page of the navigation stack.
        pushPage(entryList);
    }

    /**
     * Übernimmt alle in dieser Activity ausgefüllten Werte in die Datenbank.
     * 
     * @return Das Ergebnis des Speicherns
     */
    public int saveEntries() {
    	
        // Result of mergeRecords, returned unchanged; the activity treats 2, 3 and 4 as errors.
        int existRecord;

        // Clears the adapter's cached items before the checked items are read.
        EntryListAdapter.clearCachedItems();
        Vector<InputItem> entries = entryList.getCheckedItems();

        /* Tage mit ihren Daten anlegen, um sie bei Bedarf in die Datenbank zu speichern. */
        Session tmpDoc1 = new Session(entryDate);
        // Values of group 1 go into tmpDoc1, built on the loaded entry; values of any other group
        // go into tmpDoc2, built on the store's pending day.
        Session tmpDoc2 = new Session(DiaryStore.getInstance(activity2).getPendingDay());

        String bzValue = null, comment = null;

        // Stays -1 unless an entry item of type 0 or 1 with kind 1 or 3 is present. Only then are
        // the last saved values stored after the merge.
        int timeSetting = -1;

        /* Der Zeitpunkt wird gesetzt. */
        tmpDoc1.setCode(entryList.getSelectedIndex());
        // tmpDoc1 takes the selected hhmm time, while tmpDoc2 keeps code -1.
        tmpDoc2.setCode(-1);

        AppStorage.getInstance().getClass();
        AppStorage.getInstance().getClass();

        for (Iterator<InputItem> i = entries.iterator(); i.hasNext();) {

            InputItem item = i.next();

            // Items of this type are skipped entirely.
            if (item.getType() == -1412567295) {
                continue;
            }

            // Only entry items become LightReading values; any other item can only supply bzValue
            // and comment below.
            if (item.isEntry()) {

                // Each value takes its frequency from the item's group and its type from the
                // item's kind.
                LightReading value = new LightReading();
                value.setFrequency(item.getGroup());
                value.setType(item.getKind());
                AppStorage.getInstance().getClass();

                // Types 0 and 1 keep their raw text. Kind 1 is the blood glucose value checked
                // against the e-mail limits, and kind 3 is the comment.
                if ((item.getType() == 1 || item.getType() == 0)) {

                    if (item.getKind() == 1) {

                        bzValue = item.getValue();
                        timeSetting = entryList.getSelectedIndex();

                        if (bzValue != null && !bzValue.equals("")) {

                            // The text is converted by UnitFormatter and its leading number is
                            // taken as an int; a result of zero or below skips the limit check.
                            int iBzValue = (int) androidx.core.app.AppHelpers.leadingNumber(UnitFormatter.formatSignedInt(bzValue, activity2));

                            if (iBzValue > 0) {

                                int bzMin = AppSettings2.getInstance(activity2).getLimitMinEmail();
                                int bzMax = AppSettings2.getInstance(activity2).getLimitMaxEmail();

                                // An e-mail is sent only with a receiver address and both limits
                                // above zero, and only for a value outside them. For example, with
                                // limits 70 and 180 a reading of 200 takes the upper branch, while
                                // a reading of 120 sends nothing.
                                if (AppSettings2.getInstance(activity2).getReceiverEmail().length() > 0 && bzMin > 0
                                        && bzMax > 0 && (iBzValue < bzMin || iBzValue > bzMax)) {

                                    String receivedName = AppSettings2.getInstance(activity2).getReceiverNameEmail();
                                    String receiverEmail = AppSettings2.getInstance(activity2).getReceiverEmail();
                                    String patien = AppSettings2.getInstance(activity2).getPatientNameEmail();
                                    String bzUnit = "";

                                    if (receiverEmail != null && receiverEmail.length() > 0) {
                                        boolean isBGUnitMg = (ProfileSettings.getInstance(activity2)
                                                .getBloodGlucoseUnit() == 0);

                                        // The unit suffix follows the profile setting: 0 gives
                                        // mg/dl and any other value gives mmol/l.
                                        bzUnit += isBGUnitMg ? " mg/dl" : " mmol/l";

                                        String message;

                                        /* Für Messwert kleiner - Untergrenze. */
                                        if (iBzValue < bzMin) {
                                            // The body is formatted from text 255 the same way in
                                            // both branches; only the subject differs.
                                            message = Localizer.getInstance(activity2).formatThree(
                                                    activity2,
                                                    "255",
                                                    receivedName,
                                                    patien,
                                                    UnitFormatter.convertSingleValue(String.valueOf(iBzValue), activity2)
                                                            + bzUnit);

                                            // The subject shows "<" with the lower limit, followed
                                            // by the entered text and its unit.
                                            String subject = "FenneNex - "
                                                    + Localizer.getInstance(activity2).formatTwo(
                                                            activity2,
                                                            "1836",
                                                            "<" + androidx.core.app.AppHelpers.wholeGlucoseText(AppSettings2.getInstance(activity2).getLimitMinEmail(),
                                                                            activity2), item.getValue() + bzUnit);
                                            NotificationHelper.getInstance().send(receiverEmail,
                                                    subject, message);

                                        } else {
                                            /* Für Messwert grösser - Obergrenze. */

                                            message = Localizer.getInstance(activity2).formatThree(
                                                    activity2,
                                                    "255",
                                                    receivedName,
                                                    patien,
                                                    UnitFormatter.convertSingleValue(String.valueOf(iBzValue), activity2)
                                                            + bzUnit);

                                            // The subject shows ">" with the upper limit, followed
                                            // by the entered text and its unit.
                                            String subject = "FenneNex - "
                                                    + Localizer.getInstance(activity2).formatTwo(
                                                            activity2,
                                                            "1836",
                                                            ">" + androidx.core.app.AppHelpers.wholeGlucoseText(AppSettings2.getInstance(activity2).getLimitMaxEmail(),
                                                                            activity2), item.getValue() + bzUnit);
                                            NotificationHelper.getInstance().send(receiverEmail,
                                                    subject, message);

                                        }
                                    }

                                }
                            }

                        }

                    } else if (item.getKind() == 3) {
                        comment = item.getValue();
                        timeSetting = entryList.getSelectedIndex();
                    }
                    // Text fields store their entered text unchanged, including an empty string.
                    value.setValue(item.getValue());

                } else if (item.getType() == 3) {
                    
                    String bValue = "";
                    
                    // Yes/no choice: selection 0 stores "1", any other selection stores "0", and
                    // no selection (-1) stores an empty string.
                    if (item.getSelectedIndex() != -1) {
                    	bValue = item.getSelectedIndex() == 0 ? "1" : "0";
                    }
                    /* Es muss noch die Selektion aus der Liste aktiviert werden. */
                    value.setValue(bValue);

                } else if (item.getType() == 2) {

                    String lValue = "";
                    
                    if (item.getSelectedIndex() != -1) {
                    	// List choice: stores the option text at the selected index, or an empty
                    	// string when nothing is selected.
                    	lValue = (String) item.getOptions().elementAt(item.getSelectedIndex());
                    }
                    /* Es muss noch die Selektion aus der Liste aktiviert werden. */
                    value.setValue(lValue);
                }

                if (item.getGroup() == 1) {
                    tmpDoc1.add(value);
                } else {
                    tmpDoc2.add(value);
                }
            } else if (item.getType() == 1 || item.getType() == 0) {

                /* Bei anderen Feldern nur Blutzuckerwert und Kommentar übernehmen. */
                if (item.getValue().length() > 0 && item.getKind() == 1) {
                    // Non-entry fields never become records and do not set timeSetting, so these
                    // values are kept only if an entry item also set it.
                    bzValue = item.getValue();
                } else if (item.getValue().length() > 0 && item.getKind() == 3) {
                    comment = item.getValue();
                }
            }
        }

        // Both sessions are merged in one call, after all items have been sorted.
        existRecord = DiaryStore.getInstance(activity2).mergeRecords(tmpDoc1, tmpDoc2, activity2, true);

        // Last saved values are stored only when timeSetting was set, with null values written as
        // empty strings.
        if (timeSetting > -1) {
            /* Speichern des Bzwertes und Zeitpunkts. */
            AppSettings2.getInstance(activity2).setLastSavedBzValue(bzValue != null ? bzValue : "");
            AppSettings2.getInstance(activity2).setLastSavedBeValue(comment != null ? comment : "");
            AppSettings2.getInstance(activity2).setLastSavedValueTime(timeSetting);
        }

        // The statistics and the trend are marked for a reload after every save, whatever the merge result.
        AppSettings.getInstance().setNeedsSync(true);
        AppSettings.getInstance().setNeedsUpload(true);
        
        // The entry is cleared after each save; loadEntry sets it again.
        entryDate = null;

        // Released on every save, whatever the merge result, just as in cancelEditing.
        SyncMutex.getDatabaseMutex().release();

        return existRecord;
    }

    /**
     * Wird aufgerufen wenn der Anwender die Uhrzeit im TimePicker geändert hat.
     * 
     * @param hourOfDay
     *            Die neue Stunde für den Eintrag
     * @param minute
     *            Die neue Minute für den Eintrag
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Encodes the time as hhmm, e.g. 9:30 selects 930.
        entryList.selectIndex(hourOfDay * 100 + minute);
    }

    /**
     * Wird aufgerufen um die Erfassungsliste neu aufzubauen.
     */
    public void reloadList() {
        // Reapplies the list's default values; the entry itself is not loaded again.
        entryList.applyDefaultValue();
    }

    /**
     * Bricht die Erfassung ab.
     */
    public void cancelEditing() {

        // Same cleanup as saveEntries, but nothing is merged and the activity finishes with
        // RESULT_CANCELED.
        EntryListAdapter.clearCachedItems();
        entryDate = null;

        Intent intent = new Intent();
        activity2.setResult(Activity.RESULT_CANCELED, intent);
        activity2.finish();

        // The mutex is released after finishing has been requested.
        SyncMutex.getDatabaseMutex().release();
    }

    /**
     * Liefert den selektierten Zeitpunkt.
     * 
     * @return Die ausgewählte Uhrzeit als int (hhmm)
     */
    public int getSelectedIndex() {
        return entryList.getSelectedIndex();
    }

    /**
     * Lädt den Eintrag in die Liste.
     * 
     * @param entry
     *            Der Eintrag
     * @param date
     *            Das Datum
     * @param slot
     *            Der Zeitpunkt als Code
     */
    public void loadEntry(SensorSlots entry, String date, int slot) {

        // Kept for saveEntries, which builds the group 1 session on it.
        entryDate = entry;
        entryList.addEntry(entry, date, slot);

    }

	/**
	 * Öffnet die Zeitauswahl mit der übergebenen Uhrzeit (hhmm).
	 */
	public void openTimePicker(int hourIndex) {

		// Stores hour and minute in the activity before showDialog(4), whose prepare step copies
		// them into the picker; e.g. 1405 opens the picker at 14:05.
		activity2.setTimeValue(hourIndex);
		activity2.showDialog(4);
	}
}
