package com.fennenex.app.gui.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fennenex.lib.AppStorage;

/**
 * Dialog that shows that the system is busy.
 */
public class LoadingDialog extends AlertDialog {

    /**
     * The number of nested shows of the dialog.
     */
    private static int showCount = 0;

    /**
     * The activity to display the dialog in.
     */
    static Activity activity;

    /**
     * The dialog used to show a message.
     */
    static AlertDialog dialog;

    /**
     * The message to display in the dialog.
     */
    static String message;

    /**
     * Whether the dialog is showing or not.
     */
    private static boolean showing = false;

    /**
     * Attach the progress dialog to the given context.
     * <p>
     * Note that this is a synchronized method call.
     * 
     * @param context
     *        the context to attach the dialog to.
     * @param name
     */
    public synchronized static void attach(Activity context, String name) {
        // A null context detaches the dialog; show and hide requests then only update the
        // counters.
        activity = context;

        AppStorage.getInstance();

        // Reattaching while shown posts the dialog again on the new activity.
        if (showing && activity != null) {
            activity.runOnUiThread(new ShowProgressTask());
        }
    }

    /**
     * Set the dialog visible or invisible.
     * <p>
     * Note that this is a synchronized method call.
     * 
     * @param visible
     *            sets the dialog visible if true.
     * @param name
     */
    public synchronized static void setLoading(boolean visible, String name) {
        setLoadingWithMessage(visible, name, null);
    }

    /**
     * Set the dialog visible or invisible.
     * <p>
     * Note that this is a synchronized method call.
     * 
     * @param visible
     *            sets the dialog visible if true.
     * @param name
     * @param message
     *            the message to display in the dialog.
     */
    public synchronized static void setLoadingWithMessage(boolean visible, String name, String message) {
        changeVisibility(visible, name, message, null);
    }

    /**
     * Synchronized method to show or hide the dialog.
     * 
     * @param visible
     *            whether or not to hide/ show the dialog.
     * @param name
     * @param message
     *            the message to show in the dialog.
     * @param listener
     *            the {@link DialogInterface.OnDismissListener} to handle a dismissal of the
     *            dialog.
     */
    public synchronized static void changeVisibility(boolean visible, String name, String message,
            DialogInterface.OnDismissListener listener) {

        AppStorage.getInstance();

        if (visible) {
            // Increase the count to allow a synchronized method call to change
            // the visibility.
            showCount++;
            // Nested show calls only raise the count; the first call decides the message.
            if (showCount > 1) {
                // Ignore a changed visibility cause by some nested screen.
                return;
            }

            showing = true;
            LoadingDialog.message = message;

            // Show the dialog on the UI thread.
            if (activity != null) {
                activity.runOnUiThread(new ShowProgressTask());
            }
        } else {
            // Decrease the count to allow a synchronized method call to change
            // the visibility.
            showCount--;
            // Each hide must pair with one show; only the call that brings the count to zero
            // dismisses, and extra hides drive it negative.
            if (showCount > 0) {
                // Ignore a changed visibility cause by some nested screen.
                return;
            }

            showing = false;

            // The listener is set only when a dialog already exists, and it replaces any earlier
            // one.
            if (listener != null && dialog != null) {
                dialog.setOnDismissListener(listener);
            }

            // Dismiss the progress dialog.
            if (activity != null) {
                activity.runOnUiThread(new DismissProgressTask());
            }
        }
    }

    /**
     * Dismiss the dialog and detach it from the current activity.
     * <p>
     * Note that this is a synchronized method call.
     * 
     * @param name
     */
    public synchronized static void dismissLoading(String name) {
        AppStorage.getInstance();

        if (activity != null) {
            // Dismiss the dialog on the UI thread.
            activity.runOnUiThread(new DismissProgressTask());
        }

        // The counters are not reset, so the next attach shows the dialog again if a show is still
        // outstanding.
        activity = null;
    }

    /**
     * Simple Constructor.
     */
    protected LoadingDialog() {
        super(null);
    }

}
