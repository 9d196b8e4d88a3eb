package com.fennenex.app.gui.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextWatcher;
import android.view.View;

import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.listeners.ExportTask;
import com.fennenex.lib.obj.BitmapItem;
import com.fennenex.lib.obj.ChoiceItem;
import com.fennenex.lib.obj.DatePickerMessage;
import com.fennenex.lib.obj.DialogShower;
import com.fennenex.lib.obj.NamedItem;
import com.fennenex.lib.obj.NamedToggle;
import com.fennenex.lib.obj.SimpleItem;
import com.fennenex.lib.obj.TextFieldItem;
import com.fennenex.lib.text.Localizer;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * A class to display alerts initiated by background threads
 * synchronously in the UI
 * thread. The intended use of this class is as follows:
 * <ul>
 * <li>On the appropriate activity: {@link #setActivity(Activity)}.</li>
 * <li>Final activity: {@link #clearActivity()}</li>
 * <li>Clear queue: {@link #clearAlerts()}</li>
 * <li>Show a (synchronized) Alert dialog: {@link #showSimpleAlert(String, String)}</li>
 * <li>Display a (synchronized) Alert toggle dialog:
 * {@link #enqueueAlert(String, String, android.content.DialogInterface.OnClickListener, boolean)}</li>
 * <li>Display a (synchronized) dialog for DatePicker:
 * {@link #queueDatePicker(int, int, int, android.app.DatePickerDialog.OnDateSetListener)}</li>
 * <li>To show a dialog in the onCreateDialog(int) method, do the
 * following:
 * 
 * <pre>
 * Dialog dialog = AlertManager.createDialog(id, this);
 * if (dialog != null) {
 * 	return dialog;
 * }
 * 
 * // Handle other created dialogs.
 * return super.onCreateDialog(id);
 * </pre>
 * 
 * </li>
 * </ul>
 */
public class AlertManager implements DialogInterface.OnDismissListener {

    /**
     * The shared instance that handles the dismissal of the dialogs.
     */
    private final static AlertManager INSTANCE = new AlertManager();

    /**
     * Type code for no dialog.
     */
    public final static int TYPE_NONE = 0;

    /**
     * The message queue that holds all the alerts.
     */
    private static Vector queue = new Vector();

    /**
     * The current context to show the dialogs in.
     */
    private static Activity currentActivity;

    /**
     * Assign a random id that no queued message uses yet.
     * 
     * @param message
     *            the message to assign the ID to.
     */
    private static void assignUniqueId(ExportTask message) {
        // The id is drawn from 0..65534 and stored shifted left by 8, so the low byte of the kind
        // stays free for the dialog type that createDialog and updateDialog read back with "&
        // 0xFF".
        int id;
        while (true) {
            boolean found = false;
            // Retries until no queued message has the same upper bits; with an empty queue the
            // first draw is kept.
            id = (int) (Math.random() * 0xFFFF);

            Iterator i = queue.iterator();
            while (i.hasNext()) {
                ExportTask m = (ExportTask) i.next();
                if ((m.getKind() >> 8) == id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                break;
            }
        }

        // Kind becomes id shifted by 8, e.g. id 0x12 gives 0x1200; any type code the message keeps
        // in the low byte is assumed to be combined with this by setProgress.
        message.setProgress(id << 8);
    }

    /**
     * Private method to find the next message that could be shown.
     * This method uses the storage as a temporal place to store extra
     * messages.
     * 
     * @return the next message that could be shown.
     */
    private static synchronized ExportTask loadNextStoredMessage() {
        // Stays null until a file is opened, so the finally block's close may throw and is
        // swallowed.
        InputStream in = null;
        try {
            // Get the oldest message available.
            File oldest = null;
            // Integer.MAX_VALUE marks "no stored file found"; a file actually numbered MAX_VALUE
            // would be treated as absent.
            int oldestNumber = Integer.MAX_VALUE;
            File[] files = ContextHolder.getContext().getFilesDir().listFiles();
            for (File file : files) {
                if (file.getName().startsWith("AlertMessage_")) {
                    // 13 is the length of "AlertMessage_"; a name with a non-numeric suffix throws
                    // here and aborts the whole load, returning null.
                    int n = Integer.parseInt(file.getName().substring(13));
                    if (n < oldestNumber) {
                        oldestNumber = n;
                        oldest = file;
                    }
                }
            }

            // Picking the lowest number makes stored messages come back in the order they were
            // saved.
            if (oldestNumber != Integer.MAX_VALUE) {
                // Load the message from its file.
                in = ContextHolder.getContext().openFileInput("AlertMessage_" + oldestNumber);
                DataInputStream dis = new DataInputStream(in);
                ExportTask message = null;
                // The leading int selects the reader: 1 for NamedToggle, 2 for BitmapItem; any
                // other value leaves message null.
                int type = dis.readInt();
                if (type == 1) {
                    message = NamedToggle.read(in);
                } else if (type == 2) {
                    message = BitmapItem.read(in);
                }

                // Closed before the delete so the file is not held open; the finally block closes
                // it again harmlessly.
                in.close();

                // Now delete the file.
                oldest.delete();

                // Assign a unique id to the message.
                assignUniqueId(message);

                return message;
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // Nothing to do.
            }
        }

        return null;
    }

    /**
     * Queue a date picker for display.
     * 
     * @param year
     *            the default year.
     * @param month
     *            the default month.
     * @param day
     *            the default day
     * @param listener
     *            the listener that will handle the user response.
     */
    public static synchronized void queueDatePicker(int year, int month,
            int day, DatePickerDialog.OnDateSetListener listener) {
        // Every queue method assigns an id before adding, because findQueued matches dialogs by
        // the full kind value.
        DatePickerMessage message = new DatePickerMessage(year, month,
                day, listener);

        assignUniqueId(message);

        queue.add(message);

        // Shows at once only if an activity is set and no dialog is already marked as showing.
        showNext();
    }

    /**
     * Queue an alert message with a code, a title and a text.
     * 
     * @param code
     * @param title
     * @param text
     * @param listener
     */
    public static synchronized void queueMessage(int code, String title, String text,
            DialogInterface.OnClickListener listener) {
        NamedItem message = new NamedItem(code, title, text, listener);

        assignUniqueId(message);

        queue.add(message);

        showNext();
    }

    /**
     * Store a bitmap alert on the device.
     * 
     * @param key
     * @param name
     * @param title
     * @param subtitle
     * @param notes
     * @param tag
     * @param bitmap
     */
    public static void storeDeviceAlert(String key, String name,
            String title, String subtitle, String notes, String tag,
            Bitmap bitmap) {
        BitmapItem message = new BitmapItem(key, name, title, subtitle, notes,
                tag, bitmap);

        // Stored messages go to a file rather than the queue; showNext only reads them back once
        // the in-memory queue has nothing unshown.
        saveMessage(message);

        showNext();
    }

    /**
     * Queue an input dialog.
     * 
     * @param title
     * @param text
     * @param listener
     * @param watcher
     */
    public static synchronized void queueInputAlert(String title,
            String text, DialogInterface.OnClickListener listener,
            TextWatcher watcher) {
        TextFieldItem message = new TextFieldItem(title, text, listener,
                watcher);

        assignUniqueId(message);

        queue.add(message);

        showNext();
    }

    /**
     * Store an alert that may be shown later.
     * 
     * @param title
     *            the title of the alert to show.
     * @param message
     *            the message of the alert to show.
     */
    public static void storeAlert(String title, String message) {
        // The listener is null and the finish flag false, so dismissing this alert never ends the
        // activity.
        NamedToggle a = new NamedToggle(title, message, null, false);
        saveMessage(a);

        showNext();
    }

    /**
     * Add an Alert dialog to the queue. Alert dialogs may be queued up
     * at random moments and
     * will be shown on the first available occasions.
     * 
     * @param title
     *            the title of the alert to show.
     * @param message
     *            the message of the alert to show.
     * @param listener
     *            the listener to handle the dialog's result.
     * @param enabled
     *            if true, then close the current activity after having
     *            shown
     *            the dialog.
     */
    public static synchronized void enqueueAlert(String title,
            String message, DialogInterface.OnClickListener listener,
            boolean enabled) {

        // When enabled is true, onDismiss finishes the current activity instead of showing the
        // next message.
        NamedToggle a = new NamedToggle(title, message, listener, enabled);

        assignUniqueId(a);

        queue.add(a);

        showNext();
    }

    /**
     * Show a queued dialog to let the user make a choice.
     * 
     * @param label
     *            the message to display in the title of the dialog.
     * @param options
     *            the options to make a choice from.
     * @param listener
     *            the {@link DialogInterface.OnClickListener} to handle the user's
     *            response.
     */
    public static synchronized void queueChoiceAlert(String label, String[] options,
            DialogInterface.OnClickListener listener) {
        ChoiceItem message = new ChoiceItem(label, options, listener);

        assignUniqueId(message);

        queue.add(message);

        showNext();
    }

    /**
     * Show a simple confirm/discard dialog.
     * 
     * @param title
     * @param text
     * @param listener
     */
    public static synchronized void queueConfirmAlert(String title, String text,
            DialogInterface.OnClickListener listener) {
        SimpleItem message = new SimpleItem(title, text, listener);

        assignUniqueId(message);

        queue.add(message);

        showNext();
    }

    /**
     * Create a dialog for the end user.
     * 
     * @param id
     *            the identifier of the dialog to create.
     * @return the created dialog.
     */
    public static AlertDialog createDialog(int id, Activity activity) {
        // Only ids of queued messages produce a dialog; null lets the caller fall back to its own
        // onCreateDialog handling.
        ExportTask message = findQueued(id);
        if (message == null) {
            return null;
        }

        // The low byte is the dialog type: 1 toggle alert, 2 bitmap alert, 3 date picker, 8
        // confirm, 9 coded message, 10 choice, 11 numeric input.
        id = id & 0xFF;

        if (id == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Non-cancelable so the dialog closes only through its buttons, which keeps queue
            // removal in onDismiss in step with what the user saw.
            builder.setCancelable(false);

            final BitmapItem item = (BitmapItem) message;

            builder.setPositiveButton(item.getKey(), null);

            // Create a view to show in the center of the window.
            com.fennenex.app.gui.devices.DeviceCardView innerView = new com.fennenex.app.gui.devices.DeviceCardView(activity,
                    item.getBitmap(), item.getName(), item.getTitle(),
                    item.getSubtitle(), item.getNotes(), item.getTag());
            // This view id is what updateDialog looks up to refill the view; both places must use
            // the same value.
            innerView.setId(354486);
            builder.setView(innerView);

            AlertDialog alertDialog = builder.create();
            // Every created dialog reports dismissal to INSTANCE, which removes the head of the
            // queue and shows the next one.
            alertDialog.setOnDismissListener(INSTANCE);

            return alertDialog;
        } else if (id == 9) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(
                    Localizer.getInstance(activity).getText(activity, "926"),
                    message.getClickListener());
            dialogBuilder.setNegativeButton(
                    Localizer.getInstance(activity).getText(activity, "927"),
                    message.getClickListener());

            // Create the view that shows the message.
            com.fennenex.app.gui.devices.DeviceDetailView basicView = new com.fennenex.app.gui.devices.DeviceDetailView(activity);
            // Must match the id searched for in updateDialog for type 9.
            basicView.setId(534824);
            dialogBuilder.setView(basicView);

            AlertDialog dialog = dialogBuilder.create();
            dialog.setOnDismissListener(INSTANCE);

            return dialog;
        } else if (id == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            // Title and message are set after create; updateDialog sets them again when the dialog
            // is reused.
            builder.setPositiveButton("Ok", message.getClickListener());

            AlertDialog alertDialog = builder.create();

            NamedToggle alert = (NamedToggle) message;
            alertDialog.setTitle(alert.getName());
            alertDialog.setMessage(alert.getValue());
            alertDialog.setOnDismissListener(INSTANCE);

            return alertDialog;
        } else if (id == 8) {
            SimpleItem item = (SimpleItem) message;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    Localizer.getInstance(activity).getText(activity, "926"),
                    item.getClickListener());
            builder.setNegativeButton(
                    Localizer.getInstance(activity).getText(activity, "927"),
                    item.getClickListener());

            AlertDialog dialog = builder.create();
            dialog.setMessage(item.getText());
            dialog.setTitle(item.getTitle());
            dialog.setOnDismissListener(INSTANCE);

            return dialog;
        } else if (id == 11) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton(
                    Localizer.getInstance(activity).getText(activity, "926"),
                    message.getClickListener());
            dialogBuilder.setNegativeButton(
                    Localizer.getInstance(activity).getText(activity, "927"),
                    message.getClickListener());

            // Create the input form view.
            ScrollFormView basicView = new ScrollFormView(activity);
            // Must match the id searched for in updateDialog for type 11.
            basicView.setId(202947402);
            dialogBuilder.setView(basicView);

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setOnDismissListener(INSTANCE);

            return alertDialog;
        } else if (id == 10) {
            ChoiceItem item = (ChoiceItem) message;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", item.getClickListener());
            builder.setNegativeButton(
                    Localizer.getInstance(activity).getText(activity, "531"),
                    item.getClickListener());
            // -1 starts the list with no option checked; the same listener receives option taps
            // and both button presses.
            builder.setSingleChoiceItems(item.getOptions(), -1, item.getClickListener());

            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(item.getLabel());
            alertDialog.setOnDismissListener(INSTANCE);

            return alertDialog;
        } else if (id == 3) {
            DatePickerMessage addDialogMessage = (DatePickerMessage) message;

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    activity, addDialogMessage.getDateListener(),
                    addDialogMessage.getYear(), addDialogMessage.getMonth(),
                    addDialogMessage.getDay());
            datePickerDialog.setOnDismissListener(INSTANCE);

            return datePickerDialog;
        }

        return null;
    }

    /**
     * Clear the queued messages permanently.
     */
    public static synchronized void clearAlerts() {
        // Clears both the in-memory queue and every stored message file.
        queue.clear();

        try {
            File[] files = ContextHolder.getContext().getFilesDir().listFiles();
            for (File file : files) {
                if (file.getName().startsWith("AlertMessage_")) {
                    // A failed delete is ignored, and the file would be loaded again later.
                    file.delete();
                }
            }
        } catch (Exception e) {
            // Nothing to do.
        }
    }

    /**
     * Find an alert that was previously added to the queue.
     * 
     * @param id
     *        the identifier used to display the dialog.
     */
    private static synchronized ExportTask findQueued(int id) {
        if (queue == null || queue.isEmpty()) {
            return null;
        }

        Iterator i = queue.iterator();
        while (i.hasNext()) {
            ExportTask m = (ExportTask) i.next();
            // Compares the full kind, id and type bits together, so an id that has only the type
            // byte matches nothing.
            if (m.getKind() == id) {
                return m;
            }
        }

        return null;
    }

    /**
     * Update a dialog. This method should be called within the
     * onPrepareDialog(int, Dialog) method.
     * 
     * @param id
     *        the identifier used to display the dialog.
     * @param activity
     *        the activity to use.
     * @param dialog
     *        the dialog to update.
     * 
     * @see #createDialog(int, Activity)
     */
    public static void updateDialog(int id, Activity activity, Dialog dialog) {
        // Called again each time the platform reuses a dialog, so the content is refreshed from
        // the queued message instead of the one it was created with.
        ExportTask message = findQueued(id);
        if (message == null) {
            return;
        }

        id = id & 0xFF;

        if (id == 2) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            try {
                View v = alertDialog.findViewById(354486);
                if (v != null) {
                    com.fennenex.app.gui.devices.DeviceCardView view =
                            (com.fennenex.app.gui.devices.DeviceCardView) v;

                    BitmapItem item = (BitmapItem) message;

                    view.setName(item.getName());
                    view.setValue(item.getTitle());
                    view.setImage(item.getBitmap());
                    view.setDetail(item.getSubtitle());
                    view.setDate(item.getNotes());
                    view.setModel(item.getTag());

                    view.updateDescription();
                    view.invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == 1) {
            NamedToggle saveMessage = (NamedToggle) message;
            dialog.setTitle(saveMessage.getName());
            ((AlertDialog) dialog).setMessage(saveMessage.getValue());
        } else if (id == 11) {
            try {
                View v = dialog.findViewById(202947402);
                if (v != null) {
                    ScrollFormView inputView = (ScrollFormView) v;
                    TextFieldItem textFieldItem = (TextFieldItem) message;
                    inputView.setTitle(textFieldItem.getTitle());
                    inputView.setMessage(textFieldItem.getText());
                    // Each refresh adds one more watcher; earlier watchers stay attached to the
                    // same field.
                    inputView.addInputWatcher(textFieldItem.getWatcher());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == 8) {
            SimpleItem item = (SimpleItem) message;

            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setMessage(item.getText());
            alertDialog.setTitle(item.getTitle());
            // Setting the buttons again rebinds them to the current message's listener instead of
            // the one from creation.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    Localizer.getInstance(activity).getText(activity, "926"),
                    item.getClickListener());
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    Localizer.getInstance(activity).getText(activity, "927"),
                    item.getClickListener());
        } else if (id == 3) {
            DatePickerMessage saveMessage = (DatePickerMessage) message;
            DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;

            datePickerDialog.updateDate(saveMessage.getYear(),
                    saveMessage.getMonth(), saveMessage.getDay());
        } else if (id == 9) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            dialog.setCancelable(false);

            try {
                // Try to find the dialog's view.
                View v = alertDialog.findViewById(534824);
                if (v != null) {
                    com.fennenex.app.gui.devices.DeviceDetailView basicView = (com.fennenex.app.gui.devices.DeviceDetailView) v;

                    final NamedItem saveMessage = (NamedItem) message;

                    // Fill in the code, title and text of the message view.
                    basicView.setDevice(saveMessage.getCode());
                    basicView.setCaption(saveMessage.getTitle());
                    basicView.setDetail(saveMessage.getText());
                }

                // Set the buttons.
                alertDialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        Localizer.getInstance(activity).getText(activity, "927"),
                        message.getClickListener());
                alertDialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        Localizer.getInstance(activity).getText(activity, "926"),
                        message.getClickListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set or clear the current activity to display the messages in.
     * 
     * @param activity the activity to set.
     */
    public synchronized static void setActivity(Activity activity) {
        currentActivity = activity;

        showNext();
    }

    /**
     * Private method that actually shows the next dialog.
     */
    private static synchronized void showNext() {
        // The intent extra acts as the "a dialog is showing" flag; it keeps a second dialog from
        // opening until onDismiss clears it.
        if (currentActivity == null
                || currentActivity.getIntent().getBooleanExtra(
                        "ShowedDialogCount", false)) {
            return;
        }

        ExportTask message = null;

        if (queue.isEmpty()) {
            // Stored messages are loaded only when nothing else is waiting, and each one is added
            // to the queue before it is shown.
            message = loadNextStoredMessage();
            if (message == null) {
                return;
            }

            queue.add(message);

            showQueuedDialog(currentActivity, message);
            return;
        }
        Iterator i = queue.iterator();
        while (i.hasNext()) {
            message = (ExportTask) i.next();
            // Here enabled means "already shown"; the first queued message not yet shown is
            // displayed.
            if (!message.enabled) {
                showQueuedDialog(currentActivity, message);
                return;
            }
        }

        message = loadNextStoredMessage();
        if (message == null) {
            return;
        }

        queue.add(message);

        showQueuedDialog(currentActivity, message);
    }

    /**
     * Private method to show a dialog from the queue.
     * 
     * @param owner the activity to show the dialog in.
     * @param m the message to show.
     */
    private static void showQueuedDialog(Activity owner, ExportTask m) {
        // Marks the message and sets the activity flag before posting, so later showNext calls on
        // other threads skip it.
        m.enabled = true;
        owner.getIntent().putExtra("ShowedDialogCount", true);
        // DialogShower runs on the UI thread because background threads may call the queue
        // methods.
        owner.runOnUiThread(new DialogShower(owner, m.getKind()));
    }

    /**
     * Private method to save a message.
     */
    private static synchronized void saveMessage(ExportTask m) {
        OutputStream out = null;
        try {
            // Find the next free number for the message file.
            int next = 0;
            File[] files = ContextHolder.getContext().getFilesDir().listFiles();
            for (File file : files) {
                if (file.getName().startsWith("AlertMessage_")) {
                    // An unparsable suffix throws and aborts the save; the finally block then
                    // works on a null stream and its errors are swallowed.
                    int number = Integer.parseInt(file.getName().substring(13));
                    if (number > next) {
                        next = number;
                    }
                }
            }

            out = ContextHolder.getContext().openFileOutput("AlertMessage_"
                    + (next + 1), Context.MODE_PRIVATE);
            m.writeTo(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.flush();
            } catch (Exception e) {

            }
            try {
                out.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Clear the current activity after having finished that activity.
     */
    public synchronized static void clearActivity() {
        currentActivity = null;
    }

    /**
     * Asynchronous event handler.
     * 
     * @see DialogInterface.OnDismissListener#onDismiss(DialogInterface)
     */
    @Override
    public synchronized void onDismiss(DialogInterface dialog) {
        // Remove the dialog from the queue, under the same lock as the static queue methods.
        ExportTask message;
        synchronized (AlertManager.class) {
            message = queue.isEmpty() ? null : (ExportTask) queue.remove(0);
        }

        // Without an activity the flag is left set; setActivity later starts a new showNext for
        // that activity.
        if (currentActivity != null) {
            if (message instanceof NamedToggle) {
                NamedToggle dialogMessage = (NamedToggle) message;
                if (dialogMessage.isEnabled()) {
                    // Returns without clearing the flag, so no further dialog opens on the
                    // activity being closed.
                    currentActivity.finish();
                    return;
                }
            } else if (message instanceof ChoiceItem) {
                // Removes the dialog so a later choice dialog is built fresh instead of reusing
                // this one's checked item.
                currentActivity.removeDialog(message.getKind());
            }

            // Clearing the flag before showNext is what allows the next dialog to open.
            currentActivity.getIntent().putExtra("ShowedDialogCount", false);

            // Show next dialog.
            showNext();
        }
    }

    /**
     * Show a simple alert window for the given title and message.
     * 
     * @param title
     *            the title of the message to show.
     * @param message
     *            the message to show.
     */
    public static synchronized void showSimpleAlert(String title, String message) {
        enqueueAlert(title, message, null, false);
    }
}
