/*
 * Runs one Bluetooth LE read for a device and reports the outcome to the user. connect opens a
 * session through a static GattCallbackForwarder, and the session then calls back into this
 * handler. When the connection completes, type 13 first checks whether the device address is
 * already stored and then sends a user profile; other types pass the GATT straight to the device
 * callback. Received bytes arrive in onData and are parsed, built into a CountingTracker and
 * shown. Each disconnect is preceded by registering the session on the forwarder again. Failures
 * either retry a scan or release the Bluetooth mutex, stop the loading indicator and show an
 * alert.
 */
package com.fennenex.lib.devices.ble.beurer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.devices.PersonalDataPage;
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
import com.fennenex.lib.listeners.ConnectionCallback;
import com.fennenex.lib.listeners.DataListener;
import com.fennenex.lib.listeners.DeviceCallback;
import com.fennenex.lib.listeners.MessageListener;
import com.fennenex.lib.listeners.Refreshable;
import com.fennenex.lib.listeners.StatusListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.Vector;

/**
 * One instance acts as listener for dialog clicks, session messages, status, connection and data,
 * so all of these callbacks share the fields below.
 */
public class BeurerAsDeviceHandler implements DialogInterface.OnClickListener, MessageListener, StatusListener,
        BleConnectionListener, DataListener {

    /**
     * Static, so all instances of this class share it, and each connect replaces it. Before each
     * phase the code registers the callback that phase uses: the session, the connection callback
     * or the device callback.
     */
    private static GattCallbackForwarder bleConnection;
    /**
     * Counts failures reported through onMessage. connect resets it to 0.
     */
    private int attemptIndex = 0;
    /**
     * Either 1 or 2. onComplete also sets attemptIndex to this value to mark the connection as
     * handled, so repeated onComplete calls return at once.
     */
    private int maxAttempts = 0;
    private BluetoothDevice device = null;
    /**
     * When true, a retry scan passes -1 to BleDeviceScanner.startScan instead of the device type.
     */
    private boolean skipScan;
    /**
     * Must be set with setActivity before callbacks arrive. It is passed to settings lookups, the
     * scanner, localized text and intents.
     */
    private Activity activity;
    private Refreshable listRefresher;
    private BleDevice deviceContext;
    private BleConnection bleSession;
    /**
     * Only used for types other than 13. It is set in onComplete.
     */
    private DeviceCallback gattClient;

    public BeurerAsDeviceHandler(BleDevice di) {
        deviceContext = di;
    }

    @Override
    public void connect(Context context, BluetoothDevice device,
                        Refreshable refresher, boolean asSilent, boolean skipScan) {
        System.out.println("Beurer - ConnectToDevice");
        this.skipScan = skipScan;
        this.listRefresher = refresher;
        this.attemptIndex = 0;
        // Example: with asSilent true this is 2. The first onMessage raises attemptIndex to 1, and
        // 1 < 2 starts a rescan. The second raises it to 2, and the handler gives up.
        this.maxAttempts = (asSilent ? 2 : 1);
        this.device = device;
        BleDevice di = deviceContext;
        di.initSettings();
        bleSession = di.getConnection();
        // A new forwarder is created for every connection and registered with the session first,
        // so connection events reach bleSession.
        bleConnection = new GattCallbackForwarder();
        bleConnection.registerCallback(bleSession);
        // This handler is passed as the listener, so the session reports back through the methods
        // below.
        bleSession.connect(context, device, bleConnection, this);
    }

    @Override
    public void onMessage(String message) {
        bleConnection.registerCallback(bleSession);
        bleSession.disconnect();
        attemptIndex++;
        // Still under the limit, so another scan is started.
        if (attemptIndex < maxAttempts) {
            BleDeviceScanner.startScan(
                    activity, (skipScan ? -1 : deviceContext.getType()));
        } else {
            // Giving up ends the session, so the Bluetooth mutex is released here.
            SyncMutex.getBluetoothMutex().release();
            LoadingDialog.setLoading(false, "BeurerASGuiDeviceHandler");
            AlertManager.showSimpleAlert("Error", message);
        }
    }

    /**
     * Shared error exit. It releases the Bluetooth mutex, stops the loading indicator, shows the
     * text and sets the same outdated flags as a successful import in showResult. errorText can be
     * null when it comes from an exception message.
     */
    private void showError(String errorText) {
        SyncMutex.getBluetoothMutex().release();
        LoadingDialog.setLoading(false, "BeurerASGuiDeviceHandler");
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

    @Override
    public void onWarning(String message) {
        // When called from onComplete, message is the device address, and its trimmed form becomes
        // the settings key used by all the later lookups.
        deviceContext.getSettings().setMessage(message.trim());
        String[] storedAddresses = AppSettings2.getInstance(
                activity).findBtAddresses(device.getAddress());
        // A matching stored entry means this device was read before, so the profile is sent
        // without asking.
        for (String sa : storedAddresses)
            if (sa.equals(deviceContext.getSettings().getMessage())) {
                sendUserProfile();
                return;
            }
        LoadingDialog.setLoading(false, "BeurerASGuiDeviceHandler");
        // This handler is the click listener, so the user's answer arrives in onClick.
        AlertManager.queueMessage(
                deviceContext.getType(),
                deviceContext.getSettings().getMessage(),
                Localizer.getInstance(activity).formatOne(activity, "692",
                        deviceContext.getName()), this);
    }

    @Override
    public void onRecord(SyncRequest request) {
        // Copies the values from the request into the device settings. autoRefresh is the inverse
        // of the AM/PM preference, and visible follows the kg preference. The filled settings are
        // then sent.
        LoadingDialog.setLoading(true, "BeurerASGuiDeviceHandler");
        deviceContext.getSettings().setMinRange(request.getMinRange());
        deviceContext.getSettings().setHighThreshold(request.getHighThreshold());
        deviceContext.getSettings().setTargetValue(request.getTargetValue());
        deviceContext.getSettings().setEnabled(request.isEnabled());
        deviceContext.getSettings().setAlarmLevel(request.getAlarmLevel());
        deviceContext.getSettings().setAutoRefresh(!AppSettings2.getInstance(
                activity).isAmPm());
        deviceContext.getSettings().setVisible(
                ProfileSettings.getInstance(activity).isWeightInKg());
        sendUserProfile();
    }

    /**
     * Fills in per-device stored values (clone avoidance, the last read timestamp in the icon id
     * field, and the saved configuration, which may be null) and hands the settings to the
     * device's connection callback. The forwarder is pointed at that callback first so its GATT
     * events reach it. This handler is passed along so the result comes back here.
     */
    private void sendUserProfile() {
        SyncRequest nu = deviceContext.getSettings();
        nu.setCancellable(false);
        nu.setSortable(AppSettings2.getInstance(activity).isAvoidClonesForDevice(
                deviceContext.getType()));
        nu.setIconId(AppSettings2.getInstance(activity).getLastReadTimestamp(
                nu.getMessage()));
        String configuration = AppSettings2.getInstance(activity)
                .getDeviceConfiguration(deviceContext.getType(),
                        nu.getMessage());
        deviceContext.setConfiguration(configuration);
        ConnectionCallback connectionCallback = deviceContext.getConnectionCallback();
        bleConnection.registerCallback(connectionCallback);
        connectionCallback.onConnected(bleSession.getGatt(), nu, this);
    }

    @Override
    public void onData(byte[] assembly, SyncRequest input) {
        bleConnection.registerCallback(bleSession);
        // The session is closed before parsing, so the device is released even if parsing fails.
        bleSession.disconnect();
        try {
            // The database mutex is held across parse, build and showResult. finally releases it
            // on every outcome, including a thrown exception.
            SyncMutex.getDatabaseMutex().acquire();
            Vector v = deviceContext.parse(assembly, input, activity);
            CountingTracker ct = deviceContext.build(v, input, activity);
            showResult(ct, input);
        } catch (Exception e) {
            AppStorage.getInstance();
            // Any failure in parse, build or showResult ends in showError, which also releases the
            // Bluetooth mutex.
            showError(e.getMessage());
        } finally {
            SyncMutex.getDatabaseMutex().release();
        }
    }

    /**
     * Final step of a successful read. It releases the Bluetooth mutex, updates the stored state
     * and shows either an import summary or the time of the last read.
     */
    public void showResult(CountingTracker so, SyncRequest nr) {
        SyncMutex.getBluetoothMutex().release();
        LoadingDialog.setLoading(false, "BeurerASGuiDeviceHandler");
        String result = null;
        // New records were built, so the dependent views are flagged and the last read timestamp
        // for this key is moved forward.
        if (so.getTotal() > 0) {
            AppSettings.getInstance().setLogbookOutdated(true);
            AppSettings.getInstance().setOverviewOutdated(false);
            AppSettings.getInstance().setStatisticsOutdated(true);
            AppSettings.getInstance().setTrendsOutdated(true);
            AppSettings.getInstance().setChartsOutdated(true);
            AppSettings.getInstance().setReportsOutdated(false);
            AppSettings.getInstance().setExportOutdated(false);
            AppSettings2.getInstance(
                    activity).setLastReadTimestamp(nr.getMessage(),
                    AppHelpers.epochSeconds(so.getLevel(), so.getCallback().getTime()));
            result = AppHelpers.importSummary(so, activity);
        } else {
            // Nothing new was read, so the alert shows the stored last read time in localized text
            // "5312".
            String lastTime = AppHelpers.timestampText(AppSettings2.getInstance(
                    activity).getLastReadTimestamp(nr.getMessage()),
                    activity);
            result = Localizer.getInstance(activity).formatOne(activity, "5312",
                    lastTime);
        }
        // Stores the address under the device type and key in both branches, so a later lookup by
        // this address can find it.
        AppSettings2.getInstance(activity).addBtAddress(
                deviceContext.getType(), deviceContext.getSettings().getMessage(),
                device.getAddress());
        // Only type 13 writes the configuration back. onComplete routes only that type through
        // onWarning.
        if (deviceContext.getType() == 13)
            AppSettings2.getInstance(activity).setDeviceConfiguration(
                    deviceContext.getType(), deviceContext.getSettings()
                            .getMessage(), deviceContext.getConfiguration());
        listRefresher.refresh();
        AlertManager.showSimpleAlert("", result);
    }

    @Override
    public void onComplete() {
        System.out.println("Beurer - onBleSuccessConnect");

        // Handles only the first completion. Setting attemptIndex to maxAttempts makes later calls
        // return, and makes a later onMessage give up at once.
        if (attemptIndex == maxAttempts)
            return;
        else
            attemptIndex = maxAttempts;

        // Type 13 uses the device address as the key and checks the stored entries first. Other
        // types start reading straight away through the device callback.
        if (deviceContext.getType() == 13) {
            onWarning(device.getAddress());
        } else {
            gattClient = deviceContext.getDeviceCallback();
            bleConnection.registerCallback(gattClient);
            gattClient.onDeviceFound(bleSession.getGatt(), this);
        }
    }

    @Override
    public void onError(String message) {
        // Same exit as onInfo: point the forwarder back at the session, disconnect and report.
        bleConnection.registerCallback(bleSession);
        bleSession.disconnect();
        showError(message);
    }

    @Override
    public void onInfo(String message) {
        bleConnection.registerCallback(bleSession);
        bleSession.disconnect();
        showError(message);
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Answer to the question queued in onWarning.
        dialog.dismiss();
        if (id == DialogInterface.BUTTON_POSITIVE) {
            // Positive answer: opens view 38 with this handler set as the page's static data sink.
            // The Bluetooth mutex stays held and the session stays open meanwhile.
            PersonalDataPage.dataSink = this;
            Intent i = new Intent(activity, NavigationBarActivity.class);
            i.putExtra("ViewToShow", 38);
            i.putExtra("RowIds", new int[]{1, 0, 4, 2, 3});
            activity.startActivityForResult(i, 0);
        } else {
            // Negative answer ends the session without reading.
            SyncMutex.getBluetoothMutex().release();
            bleConnection.registerCallback(bleSession);
            bleSession.disconnect();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
