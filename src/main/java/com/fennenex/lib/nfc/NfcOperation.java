/*
 * Reads one NFC tag through a TagProcessor and stores its records. execute parses the intent on
 * the caller's thread. A known serial number goes straight to runTransaction, while an unknown one
 * first prompts the user. onClick then either records the serial and runs the transaction on a new
 * thread or cancels. Every outcome reaches the ResultListener as onResult, onFailure or onCancel.
 */
package com.fennenex.lib.nfc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ResultListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class NfcOperation implements DialogInterface.OnClickListener {
    private ResultListener callback;
    private Activity activity;
    private TagProcessor processor;
    private SyncRequest requestParams;
    private Vector results;

    /**
     * Holds the database mutex while build stores the results and while the listener's onResult
     * runs; any exception becomes onFailure, and the mutex is released in either case.
     */
    final void runTransaction() {
        CountingTracker c;

        try {
            SyncMutex.getDatabaseMutex().acquire();
            c = processor.build(results, requestParams, activity);
            callback.onResult(processor, c, requestParams);
        } catch (Exception e) {
            AppStorage.getInstance();
            callback.onFailure("Error: " + e.toString() + ". " + e.getMessage());
        } finally {
            SyncMutex.getDatabaseMutex().release();
        }
    }

    public void execute(Activity a, TagProcessor p, ResultListener c, SyncRequest requestParams, Intent i) {
        processor = p;
        activity = a;
        callback = c;
        this.requestParams = requestParams;

        try {
            // parseIntent pulls out the raw bytes and parse turns them into records; requestParams
            // is shared with both calls and with the serial check below.
            results = processor.parse(processor.parseIntent(i, requestParams), requestParams, a);
        } catch (Exception e) {
            AppStorage.getInstance();
            c.onFailure("Error: " + e.getMessage());
            return;
        }

        // An empty result is treated as a failure, not as a result with zero records.
        if (results.size() == 0) {
            c.onFailure(Localizer.getInstance(a).getText(a, "5330"));
        } else if (AppSettings2.getInstance(a).hasSerialNumber(processor.getType(), requestParams.getMessage())) {
            runTransaction();
        } else {
            // The loading indicator is hidden while the prompt is shown; onClick turns it back on
            // if the user accepts.
            LoadingDialog.setLoading(false, "NFCProcessor");

            int type = processor.getType();
            String message = requestParams.getMessage();
            String text = Localizer.getInstance(a).getText(a, "692")
                    .replaceAll("%1", processor.getName());

            AlertManager.queueMessage(type, message, text, this);
        }

        AppStorage.getInstance();
    }

    public static void start2(Activity a, TagProcessor t, ResultListener r, Intent i) {
        new Thread(new NfcStartTask(a, t, i, r)).start();
    }

    @Override
    public void onClick(DialogInterface p1, int p2) {
        if (p2 == DialogInterface.BUTTON1) {
            LoadingDialog.setLoadingWithMessage(true, "NFCProcessor",
                    Localizer.getInstance(activity).getText(activity, "958").replaceAll("\\.", ""));

            // Storing the serial lets later reads of the same device skip this prompt.
            AppSettings2.getInstance(activity).addDeviceSerialNumber(processor.getType(), requestParams.getMessage());
            new Thread(new NfcProcessTask(this)).start();
        } else {
            // Declining ends through onCancel, which releases the NFC mutex held since
            // NfcStartTask.
            callback.onCancel();
        }
    }
}
