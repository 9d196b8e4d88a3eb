/*
 * Runs one Bluetooth LE read for a device that stores user profiles, and shows the result. connect
 * opens a session through a static GattCallbackForwarder. onComplete finishes the service
 * callback, keys the settings by the device address, and either sends the profile straight away or
 * asks the user first. The profile can also come from profile selection or manual entry, through
 * onList and onRecord. onEnd shows a progress dialog on the UI thread, onData dismisses it, and
 * the received bytes are parsed, built and shown. progressDialog is shared with
 * DismissProgressRunnable and ShowProgressRunnable, which read and set it.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.devices.DeviceEntryView;
import com.fennenex.app.gui.devices.SelectionView;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.BleConnection;
import com.fennenex.lib.devices.ble.BleDevice;
import com.fennenex.lib.devices.ble.BleDeviceScanner;
import com.fennenex.lib.devices.ble.GattCallbackForwarder;
import com.fennenex.lib.listeners.ListDataListener;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.listeners.ServiceCallback;
import com.fennenex.lib.listeners.StatusListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

public class BeurerBf1DeviceHandler implements DialogInterface.OnClickListener,
        StatusListener, BleConnectionListener, ListDataListener {

    /**
     * Static, so all instances of this class share it. connect replaces it, and the code registers
     * either the session or the service callback on it.
     */
    private static GattCallbackForwarder bleConnection;
    private int attemptIndex = 0;
    /**
     * Either 1 or 2, depending on tryAgain. onComplete sets attemptIndex to this value so later
     * completions are ignored.
     */
    private int maxAttempts = 0;
    private BluetoothDevice device = null;
    private boolean skipScan;
    /**
     * Package-private so the runnables can reach it. ShowProgressRunnable sets it on the UI
     * thread.
     */
    ProgressDialog progressDialog;
    /**
     * Must be set with setActivity before callbacks arrive.
     */
    Activity activity;
    private Refreshable listRefresher;
    private BleDevice deviceContext;
    private BleConnection bleSession;

    public BeurerBf1DeviceHandler(BleDevice di) {
        deviceContext = di;
    }

    @Override
    public void connect(Context context, BluetoothDevice device, Refreshable refresher, boolean tryAgain, boolean skipScan) {
        this.skipScan = skipScan;
        this.listRefresher = refresher;
        attemptIndex = 0;
        // Example: with tryAgain true this is 2, so the first failure reported to onMessage starts
        // a rescan and the second one gives up.
        maxAttempts = (tryAgain ? 2 : 1);
        // Cleared so onError does not post a dismiss for a dialog left over from an earlier
        // connection.
        progressDialog = null;
        this.device = device;
        BleDevice di = deviceContext;
        di.initSettings();
        bleSession = di.getConnection();
        // A new forwarder is created for every connection and registered with the session first,
        // so connection events reach bleSession.
        bleConnection = new GattCallbackForwarder();
        (bleConnection)
                .registerCallback(bleSession);
        bleSession.connect(context, device,
                bleConnection, this);
    }

    @Override
    public void onComplete() {
        // Handles only the first completion.
        if (attemptIndex == maxAttempts)
            return;
        else
            attemptIndex = maxAttempts;
        ServiceCallback serviceCallback = deviceContext.getServiceCallback();
        // The service callback is finished before the key is set and the profile is sent.
        serviceCallback.onFinish();
        String defaultAddress = device.getAddress();
        deviceContext.getSettings().setMessage(defaultAddress.trim());
        // The trimmed device address is the key. A stored entry equal to it means the profile is
        // sent without asking.
        String[] entries = AppSettings2.getInstance(activity).findBtAddresses(
                device.getAddress());
        for (String entry : entries)
            if (entry.equals(deviceContext.getSettings().getMessage())) {
                sendProfile();
                return;
            }
        LoadingDialog.setLoading(false, "BeurerBF1GuiDeviceHandler");
        // This handler is the click listener, so the answer arrives in onClick.
        AlertManager.queueMessage(
                deviceContext.getType(),
                deviceContext.getSettings().getMessage(),
                Localizer.getInstance(activity).formatOne(activity, "692",
                        deviceContext.getName()), this);
    }

    @Override
    public void onMessage(String message) {
        bleConnection.registerCallback(bleSession);
        bleSession.disconnect();
        attemptIndex++;
        // Under the limit, so a rescan is started. With skipScan set, it passes -1 instead of the
        // device type.
        if (attemptIndex < maxAttempts) {
            BleDeviceScanner.startScan(
                    activity, (skipScan ? -1 : deviceContext.getType()));
        } else {
            // Giving up releases the Bluetooth mutex, since this session ends here.
            SyncMutex.getBluetoothMutex().release();
            LoadingDialog.setLoading(false, "BeurerBF1GuiDeviceHandler");
            AlertManager.showSimpleAlert("Error", message);
        }
    }

    @Override
    public void onError(String message) {
        // The dialog only exists after onEnd, so a dismiss is posted only when one was shown.
        if (progressDialog != null)
            activity.runOnUiThread(new DismissProgressRunnable(this));
        bleConnection.registerCallback(bleSession);
        bleSession.disconnect();
        showError(message);
    }

    @Override
    public void onList(String[] profileNames) {
        LoadingDialog.setLoading(false, "BeurerBF1GuiDeviceHandler");
        if (profileNames.length == 0) {
            Intent i;
            DeviceEntryView.sender = this;
            i = new Intent(activity, NavigationBarActivity.class);
            i.putExtra("ViewToShow", 41);
            i.putExtra("DeviceId", deviceContext.getType());
            activity.startActivityForResult(i, 0);
        } else {
            // The names are replaced by numbered labels before display. Example: three entries
            // become "P-01", "P-02" and "P-03".
            for (int i = 0; i < profileNames.length; ++i)
                profileNames[i] = "P-0" + (i + 1);
            // This handler is set as the selection view's static result handler, and view 40 is
            // opened with the labels.
            SelectionView.resultHandler = this;
            Intent i = new Intent(activity, NavigationBarActivity.class);
            i.putExtra("ViewToShow", 40);
            i.putExtra("ProfileNames", profileNames);
            i.putExtra("ShowConsentCode", true);
            activity.startActivityForResult(i, 0);
        }
    }

    @Override
    public void onRecord(SyncRequest request) {
        // A low threshold of -1 together with no title means no profile was chosen, so manual
        // entry opens instead of sending.
        if (request.getLowThreshold() == -1 && request.getTitle() == null) {
            Intent i;
            DeviceEntryView.sender = this;
            i = new Intent(activity, NavigationBarActivity.class);
            i.putExtra("ViewToShow", 41);
            i.putExtra("DeviceId", deviceContext.getType());
            activity.startActivityForResult(i, 0);
        } else {
            // Loading is switched on again while the chosen profile values are copied into the
            // settings and sent.
            LoadingDialog.setLoading(true, "BeurerBF1GuiDeviceHandler");
            deviceContext.getSettings().setTitle(request.getTitle());
            deviceContext.getSettings().setLowThreshold(request.getLowThreshold());
            deviceContext.getSettings().setHighThreshold(request.getHighThreshold());
            deviceContext.getSettings().setEnabled(request.isEnabled());
            deviceContext.getSettings().setMinRange(request.getMinRange());
            sendProfile();
        }
    }

    /**
     * Completes the settings with per-device stored values and the kg preference, then hands them
     * to the service callback. A null stored configuration leaves the device's current
     * configuration as it is.
     */
    private void sendProfile() {
        SyncRequest nu = deviceContext.getSettings();
        nu.setCancellable(false);
        nu.setSortable(AppSettings2.getInstance(activity).isAvoidClonesForDevice(
                deviceContext.getType()));
        nu.setIconId(AppSettings2.getInstance(activity).getLastReadTimestamp(
                nu.getMessage()));
        nu.setVisible(ProfileSettings.getInstance(activity).isWeightInKg());
        String c = AppSettings2.getInstance(activity).getDeviceConfiguration(
                deviceContext.getType(), nu.getMessage());
        if (c != null)
            deviceContext.setConfiguration(c);
        ServiceCallback serviceCallback = deviceContext.getServiceCallback();
        // The forwarder is pointed at the service callback before onGattReady, so its GATT events
        // reach it. This handler is passed along for the results.
        bleConnection.registerCallback(serviceCallback);
        serviceCallback.onGattReady(bleSession.getGatt(), nu, this);
    }

    @Override
    public void onData(byte[] assembly, SyncRequest sync) {
        // Dismissed on the UI thread, after the show runnable posted by onEnd has run.
        activity.runOnUiThread(new DismissProgressRunnable(this));
        // The session is closed before parsing, so the device is released even if parsing fails.
        bleConnection.registerCallback(bleSession);
        bleSession.disconnect();
        try {
            // The database mutex is held across parse, build and showResult. finally releases it
            // on every outcome.
            SyncMutex.getDatabaseMutex().acquire();
            Vector v = deviceContext.parse(assembly, sync, activity);
            CountingTracker c = deviceContext.build(v, sync, activity);
            showResult(c, sync);
        } catch (Exception e) {
            AppStorage.getInstance();
            // Any failure in parse, build or showResult ends in showError, which releases the
            // Bluetooth mutex.
            showError(e.getMessage());
        } finally {
            SyncMutex.getDatabaseMutex().release();
        }
    }

    /**
     * Final step of a successful read. It releases the Bluetooth mutex and either stores a device
     * alert for the new values or shows the last read time.
     */
    public void showResult(CountingTracker counter, SyncRequest sync) {
        SyncMutex.getBluetoothMutex().release();
        LoadingDialog.setLoading(false, "BeurerBF1GuiDeviceHandler");
        // New records were built, so views are flagged and the last read timestamp moves forward.
        // The alert gets the date text from the level, the light value and a unit label of "kg" or
        // "lbs" chosen by the weight preference.
        if (counter.getTotal() > 0) {
            AppSettings.getInstance().setLogbookOutdated(true);
            AppSettings.getInstance().setOverviewOutdated(false);
            AppSettings.getInstance().setStatisticsOutdated(true);
            AppSettings.getInstance().setTrendsOutdated(true);
            AppSettings.getInstance().setChartsOutdated(true);
            AppSettings.getInstance().setReportsOutdated(false);
            AppSettings.getInstance().setExportOutdated(false);
            AppSettings2.getInstance(activity).setLastReadTimestamp(
                    sync.getMessage(),
                    AppHelpers.epochSeconds(counter.getLevel(), counter.getCallback().getTime()));
            int mValue = counter.getLevel();
            String x = (!ProfileSettings.getInstance(activity).isWeightInKg() ? "lbs"
                    : "kg");
            AlertManager.storeDeviceAlert(deviceContext.getName(),
                    deviceContext.getSettings().getMessage(), AppHelpers.dateText(mValue, activity),
                    counter.getCallback().getLight().getValue(), x, "Ok",
                    deviceContext.getIcon(activity));
        } else {
            // Nothing new was read, so the alert shows the stored last read time.
            String ld = AppHelpers.timestampText(AppSettings2.getInstance(activity)
                    .getLastReadTimestamp(sync.getMessage()), activity);
            AlertManager.showSimpleAlert("",
                    Localizer.getInstance(activity).formatOne(activity, "5312", ld));
        }
        // Both the address and the configuration are saved in both branches, so the next
        // onComplete lookup finds this device.
        AppSettings2.getInstance(activity).addBtAddress(deviceContext.getType(),
                deviceContext.getSettings().getMessage(), device.getAddress());
        AppSettings2.getInstance(activity).setDeviceConfiguration(
                deviceContext.getType(), deviceContext.getSettings().getMessage(),
                deviceContext.getConfiguration());
        listRefresher.refresh();
    }

    /**
     * Shared error exit. It releases the Bluetooth mutex, stops loading, shows the text and flags
     * the same views as a successful import. errorText can be null when it comes from an exception
     * message.
     */
    private void showError(String errorText) {
        SyncMutex.getBluetoothMutex().release();
        LoadingDialog.setLoading(false, "BeurerBF1GuiDeviceHandler");
        AlertManager.showSimpleAlert("Error", errorText);
        AppStorage.getInstance();
        AppSettings.getInstance().setLogbookOutdated(true);
        AppSettings.getInstance().setOverviewOutdated(false);
        AppSettings.getInstance().setStatisticsOutdated(true);
        AppSettings.getInstance().setTrendsOutdated(true);
        AppSettings.getInstance().setChartsOutdated(true);
        AppSettings.getInstance().setReportsOutdated(false);
        AppSettings.getInstance().setExportOutdated(false);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Positive answer to the question queued in onComplete: loading is switched on again and
        // the profile is sent.
        if (id == DialogInterface.BUTTON_POSITIVE) {
            LoadingDialog.setLoading(true, "BeurerBF1GuiDeviceHandler");
            sendProfile();
        } else {
            // Negative answer releases the Bluetooth mutex and ends the session without reading.
            SyncMutex.getBluetoothMutex().release();
            bleConnection.registerCallback(bleSession);
            bleSession.disconnect();
        }
    }

    @Override
    public void onEnd() {
        LoadingDialog.setLoading(false, "BeurerBF1GuiDeviceHandler");
        activity.runOnUiThread(new ShowProgressRunnable(this));
    }

}
