/*
 * Collects measurement values for one diary entry in a full-screen activity whose content is an
 * InputScreenContentView, loaded in onCreate with the static date field and a time slot code.
 * Leaving by back press or finishWithError saves through that view and maps its result code either
 * to a finish with RESULT_FIRST_USER or to error dialog 5, whose Ok button clears dialogBusy so
 * the user can try again. Time selection runs through dialog 4: hour and minute are stored by
 * setTimeValue and pushed into the picker in onPrepareDialog, and the chosen time returns to the
 * content view as an hhmm index. onResume hands the activity to AlertManager, onPause clears it
 * again, and the registry entry made in onCreate is removed in onDestroy.
 */
package com.fennenex.app.gui.inputscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.fennenex.app.R;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.SDTimerPicker;
import com.fennenex.app.logbook.LogbookLayout;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.ActivityLifecycle.ActivityRegistry;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.text.Localizer;

/**
 * Dieser Kontext dient zur Erfassung von Messwerten.
 */
public class InputScreenActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener,
        TimePickerDialog.OnTimeSetListener {

    /* Das Datum für das Einlesen der Werte. */
    public static String   date;

    /* Inhalt der Seite. */
    private InputScreenContentView contentView;

    /**
     * Time slot code passed to loadEntry in onCreate, taken from the selected logbook entry or
     * from the current time.
     */
    private int                    timeSetting;

    /**
     * Created only in blind mode, on the first showDialog(4); onPrepareDialog then updates its
     * time.
     */
    private TimePickerDialog       timePickerDialog;

    /**
     * Hour and minute last set through setTimeValue; onPrepareDialog copies them into whichever
     * picker dialog 4 uses.
     */
    private int                    hour;
    private int                    minute;
    /**
     * Picker, OK button and dialog are created together in onCreateDialog(4) outside blind mode,
     * and onClick(View) uses all three.
     */
    private SDTimerPicker          timePicker;
    private Button                 okButton;
    private AlertDialog            timeDialog;

    /**
     * True from the start of a back press until the error dialog's button is pressed or the
     * activity resumes, so repeated back presses during a save or while the error dialog is open
     * return early.
     */
    private boolean                dialogBusy;

    private AlertDialog            errorDialog;

    /**
     * Text for dialog 5, set before each showDialog(5) and copied into the dialog by
     * onPrepareDialog.
     */
    private String                 errorMessage;

    /**
     * Set when onBackPressed first reports a save error; a later back press with this flag set
     * finishes with RESULT_CANCELED instead of showing the dialog again.
     */
    private boolean                errorShown;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	AppStorage.getInstance().getClass();

        /* Doppelklick verhindern. */
        if (dialogBusy) {
            return;
        }

        // Set before saving, so a second press that arrives during the save returns early.
        dialogBusy = true;

        // The merge result code decides the outcome: 2 reports a file error naming the diary file,
        // 3 and 4 report storage not ready, and any other value counts as success.
        int retVal = contentView.saveEntries();

        if (retVal == 2) {
        	// On the first failure the error is shown and the activity stays open, with dialogBusy
        	// still true until Ok is pressed; a later press falls through to cancel and leave.
        	if (this.errorShown == false) {
				this.errorShown = true;
				this.errorMessage = Localizer.getInstance(this).formatTwo(this, "5054", " ", DiaryStore.getInstance(InputScreenActivity.this).getFileName());
				// The dialog may already exist from an earlier error, so its title and message are
				// updated here as well as in onPrepareDialog.
				if (this.errorDialog != null) {
					this.errorDialog.setTitle("Error");
					this.errorDialog.setMessage(this.errorMessage);
				}
				this.showDialog(5);
				return;
			}
            // Reached only on a repeated back press after the error was shown, and only after
            // saveEntries above has been tried again.
            setResult(RESULT_CANCELED);
        } else if (retVal == 3 || retVal == 4) {
        	if (this.errorShown == false) {
				this.errorShown = true;
				this.errorMessage = "SD-Card not ready!";
				if (this.errorDialog != null) {
					this.errorDialog.setTitle("Error");
					this.errorDialog.setMessage(this.errorMessage);
				}
				this.showDialog(5);
				return;
			}
            setResult(RESULT_CANCELED);
        } else {
            // RESULT_FIRST_USER tells the caller that the entries were saved.
            setResult(RESULT_FIRST_USER);
        }

        // Finishes the activity with the result set above.
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 4) {
            // Only request code 4 is handled, and only a denied first grant raises an alert; an
            // empty grant array does nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Localizer localizer = Localizer.getInstance(this);
                // Text 986 must contain a "|", because its second "|"-separated part is the name
                // that replaces %1 in text 985.
                String storageTxt = Localizer.getInstance(this).getText(this, "986").split("\\|")[1];
                String message = localizer.getText(this, "985").replaceAll("%1", storageTxt);
                message = message + "\r\n" + Localizer.getInstance(this).getText(this, "988");
                AlertManager.storeAlert("Error", message);
            }
        }
    }

    /**
     * Liefert den selektierten Zeitpunkt.
     * 
     * @return Die selektierte Zeit (hhmm).
     */
    public int getSelectedValue() {
        // Returns the hhmm time code held by the entry list, e.g. 1405 for 14:05.
        return contentView.getSelectedIndex();
    }

    /**
     * Saves like onBackPressed, but without the errorShown or dialogBusy checks. On an error code
     * it only shows dialog 5 and keeps the activity open; on success it finishes with
     * RESULT_FIRST_USER.
     */
    public void finishWithError() {
        int retVal = contentView.saveEntries();

        if (retVal == 2) {
        	this.errorMessage = Localizer.getInstance(this).formatTwo(this, "5054", " ", DiaryStore.getInstance(InputScreenActivity.this).getFileName());
			if (this.errorDialog != null) {
				this.errorDialog.setTitle("Error");
				this.errorDialog.setMessage(this.errorMessage);
			}
			this.showDialog(5);
        } else if (retVal == 3 || retVal == 4) {
        	this.errorMessage = "SD-Card not ready!";
			if (this.errorDialog != null) {
				this.errorDialog.setTitle("Error");
				this.errorDialog.setMessage(this.errorMessage);
			}
			this.showDialog(5);
        } else {
            setResult(RESULT_FIRST_USER);
            InputScreenActivity.this.finish();
        }
    }

    /**
     * Setzt die Eintrag-Uhrzeit, welcher z.B. mit dem Timepicker gesetzt wurde.
     * 
     * @param time
     *            Die Uhrzeit als int (hhmm)
     */
    public void setTimeValue(int time) {
        // Splits an hhmm code, e.g. 1405 gives hour 14 and minute 5. The values are read only when
        // dialog 4 is prepared, so call this before showDialog(4).
        this.hour = time / 100;
        this.minute = time % 100;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returning RESULT_FIRST_USER makes the list reapply its default values;
        // any other result leaves the list as it is.
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
            contentView.reloadList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wird aufgerufen wenn ein Knopf im Fehlerdialog gedrückt wurde.
     * 
     * @param dialog
     *            Die Nachricht (Fehler)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// Only the error dialog's Ok button re-enables back presses; it does not close the
    	// activity.
    	if (dialog == this.errorDialog) {
			this.dialogBusy = false;
		}
    }
    
    @Override
    public void onClick(View v) {
    	// Handles the custom time dialog's OK button. Without a time in the picker nothing
    	// happens, and the dialog stays open because it cannot be cancelled.
    	if (v == this.okButton) {
    		if (this.timePicker.hasTime()) {
    			// Focus is released before hour and minute are read from the picker.
    			this.timePicker.releaseAllFocus();
    			// The content view selects hour*100+minute in the entry list.
    			this.contentView.onTimeSet(null, this.timePicker.getHour(), this.timePicker.getMinute());
    			this.timeDialog.dismiss();
    		}
    	}
    }

    /**
     * Wird beim Starten dieser Aktivität aufgerufen.
     * 
     * @param savedInstanceState
     *            Gespeicherter Zustand der Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy.
        ActivityRegistry.register(this);

        // The content view must exist before loadEntry and setContentView below, and before the
        // later lifecycle callbacks that use it.
        contentView = new InputScreenContentView(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // With no selected logbook entry the time slot comes from androidx.core.app.AppHelpers.nowTime();
        // otherwise from the entry's code.
        SensorSlots timeEntry = LogbookLayout.selectedEntry;
        // A selected logbook entry supplies its own code as the time slot; otherwise the current
        // time is used.
        if (timeEntry == null) {
           timeSetting = androidx.core.app.AppHelpers.nowTime();
        } else {
            timeSetting = timeEntry.getCode();
        }
        
        /*Damit der Alertdialog nur ein mal angezeigt wird*/
		dialogBusy = false;

        /* Erfassungsliste laden. */
        contentView.loadEntry(LogbookLayout.selectedEntry, InputScreenActivity.date, timeSetting);
        	
	        // The view is attached only after loadEntry has filled the entry list.
	        setContentView(contentView);
	        setTitle(Localizer.getInstance(this).getText(this, "938"));
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialogs built here are cached by the activity, so anything that changes per showing is
        // set in onPrepareDialog.
        switch (id) {
        /* Zeitauswahl. */
        case 4:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            /* Im Blindenmodus den Standard-TimePicker verwenden. */
            if (AppSettings2.getInstance(this).isBlindMode()) {
                // The 24-hour flag is the inverse of the AM/PM setting, and the 0:00 start time is
                // replaced in onPrepareDialog.
                timePickerDialog = new TimePickerDialog(this, this, 0, 0, !AppSettings2.getInstance(this).isAmPm());
                return timePickerDialog;
            }
            /* Eigener Dialog für 24 und 12 Stunden-Format. */
			LayoutInflater pInflater = getLayoutInflater();
            // Custom layout holding an OK button and an SDTimerPicker. Its OK button is handled by
            // onClick(View), so the builder adds no buttons of its own.
            View inflater = pInflater.inflate(R.layout.sd_time_picker_dialog, null);
            builder.setView(inflater);

            this.okButton = (Button) inflater.findViewById(R.id.sd_tp_dialog_ok);
			this.okButton.setOnClickListener(this);
			this.okButton.setText(Localizer.getInstance(this).getText(this, "530"));

			this.timePicker = (SDTimerPicker) inflater.findViewById(R.id.timePicker1);
			this.timePicker.setTwelveHourMode(AppSettings2.getInstance(this).isAmPm());
			
            // Not cancelable, so the dialog closes only when OK is pressed with a time set.
            builder.setCancelable(false);
            timeDialog = builder.create();

            return timeDialog;
            
        /* Fehlermeldung. */
        case 5:
       		// Built only once, then reused for every later error.
       		if (this.errorDialog == null) {
       			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
       			errorBuilder.setCancelable(false);
       			// The Ok button reports to onClick(DialogInterface, int), which clears dialogBusy.
       			errorBuilder.setPositiveButton("Ok", this);
       	        this.errorDialog = errorBuilder.create();
       	        this.errorDialog.setTitle("Error");
       	        this.errorDialog.setMessage(this.errorMessage);
       		}
            return this.errorDialog;
        default:
            // Any other id is built by AlertManager, which also prepares it in onPrepareDialog.
            return AlertManager.createDialog(id, this);
        }

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        contentView.destroyScreens();
        
        ActivityRegistry.unregister(this);

        super.onDestroy();

    }

    @Override
    public void onPause() {

        /* Alle offenen Alarmnachrichten schliessen. */
        AlertManager.clearActivity();

        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
        case 4:

            /* Im Blindenmodus den Standard-TimePicker verwenden. */
            if (AppSettings2.getInstance(this).isBlindMode()) {
                // The blind-mode dialog created in onCreateDialog receives the hour and minute
                // stored by setTimeValue.
                timePickerDialog.updateTime(hour, minute);
            } else {
				this.timePicker.setTime(this.hour, this.minute);
            }

            break;
        case 5:
        	// Refreshes the cached dialog with the latest message, because onCreateDialog runs
        	// only once.
        	this.errorDialog.setTitle("Error");
	        this.errorDialog.setMessage(this.errorMessage);
			break;
        default:
            AlertManager.updateDialog(id, this, dialog);
            break;
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Ignores the bundle, so dialogs are prepared the same way with or without one.
        onPrepareDialog(id, dialog);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
    	
    	ContextHolder.setActivity(this);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        super.onResume();

        // After a fresh resume, a save error is shown again before a cancel-and-leave is allowed.
        this.errorShown = false;
        
        // Clears a dialogBusy flag left set by a back press whose error dialog was not answered
        // before the activity went to the background.
        dialogBusy = false;

        contentView.resumeScreens();

        /* Behandlung von Hinweis-, Fehlermeldungen. */
        AlertManager.setActivity(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Wird bei der Änderung eines Wertes im TimePicker abgefeuert.
     * 
     * @param hourOfDay
     *            Die neue Stunde
     * @param minute
     *            Die neue Minute
     */
    @Override
    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
        // Receives the time from the platform TimePickerDialog used in blind mode; the picker
        // argument is not passed on.
        contentView.onTimeSet(null, hourOfDay, minute);
    }
}
