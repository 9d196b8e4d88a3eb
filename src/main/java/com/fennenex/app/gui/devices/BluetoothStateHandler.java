/*
 * Builds the settings screen for one device profile. A scroll view stacks a polling toggle, a sync
 * button and a clone-avoidance toggle, and an ad banner is added unless the app mode is 3 or 4.
 * The sync button starts a sync at once when a bonded device's trimmed name equals the profile
 * label. Otherwise it runs Bluetooth discovery, collecting matching devices by address, and
 * startPairing bonds with a single match so the bond-state broadcast can start the sync. Sync
 * results arrive in onResult or onFailure, which hide the loading popup tagged "BluetoothView" and
 * flag the shared AppSettings data as changed and not loaded.
 */
package com.fennenex.app.gui.devices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.core.app.AppHelpers;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.devices.bt.BluetoothBroadcastReceiver;
import com.fennenex.lib.devices.bt.BluetoothListener;
import com.fennenex.lib.listeners.ResultListener;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.service.BTBroadcastReceiver;
import com.fennenex.lib.sync.SyncMutex;

import com.fennenex.lib.BleUtils;

import java.util.Iterator;
import java.util.Vector;

public class BluetoothStateHandler extends
		NavigationScreen implements View.OnClickListener, BluetoothListener, ResultListener {

	// Eventuelles Padding
	final static int padding = (int)(BleUtils.getDisplayMetrics().density*10);
	
	// Content
	private ScrollView scrollView;
	private DevicesLayout contentLayout;
	/**
	 * Non-null only while a banner is shown; measure and layout then reserve LayoutSizes.rowHeight
	 * at the bottom for it.
	 */
	private BannerAd extraView;
	CheckCell pairToggle;
	TextCell actionButton;
	CheckCell optionToggle;
	
	// Handler
	private Handler handler = new Handler();
	/**
	 * Devices seen during discovery whose trimmed name equals the profile label, one entry per
	 * address; startPairing goes ahead only when exactly one is held.
	 */
	private Vector<BluetoothDevice> devices = new Vector<BluetoothDevice>();
	DeviceHandler profile;
	
	// Navigation-Bar
	private NavItemConfig navBar;
	
	// sonstiges
	NavigationBarActivity activity;
	/**
	 * Holds whichever receiver was registered last, so the same instance can be unregistered;
	 * startScan and startPairing each replace it.
	 */
	BluetoothBroadcastReceiver receiver;
	
	
	public BluetoothStateHandler(NavigationBarActivity parent, int type) {
		super(parent);
		
		// The type must resolve to a registered profile, because profile is dereferenced without a
		// check from here on (getType, getName, getLabel).
		this.profile = DeviceRegistry.findDevice(type);
		this.activity = parent;
		
		// Navigations-Bar
		this.navBar = new NavItemConfig();
		this.navBar.setEnabled(false);
		// The navigation bar is shown only in blind mode, where its right button is routed to
		// onClick and finishes the activity.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			this.navBar.setVisible(true);
			this.navBar.setRightClickListener(this);
			this.navBar.setLabelResId(1);
			this.navBar.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
		} else this.navBar.setVisible(false);
		
		// Content-View
		this.scrollView = new ScrollView(parent);
		this.contentLayout = new DevicesLayout(this, parent);
		this.pairToggle = new CheckCell(parent);
		this.actionButton = new TextCell(parent, Button.class.getName());
		this.optionToggle = new CheckCell(parent);
		
		// Inhalt
		this.pairToggle.setIconType(2);
		// Both toggles start from the per-type values persisted in AppSettings2, so the screen
		// reflects earlier choices.
		this.pairToggle.setSelected(AppSettings2.getInstance(parent).isPollingDevice(profile.getType()));
		
		// Sync-Button
		this.actionButton.setIconType(1);
		
		this.optionToggle.setIconType(3);
		this.optionToggle.setSelected(AppSettings2.getInstance(parent).isAvoidClonesForDevice(profile.getType()));
		
		// Label setzen
		this.refreshLabels(); 
		
		// Devices verpacken
		this.contentLayout.addView(this.pairToggle);
		this.contentLayout.addView(this.actionButton);
		this.contentLayout.addView(this.optionToggle);
		
		// Devices zur scrollView hinzufügen
		this.scrollView.addView(this.contentLayout);
			
		// Elemente zur Activity hinzufügen
		this.addView(this.scrollView);
		
		// Listener
		this.pairToggle.setOnClickListener(this);
		this.actionButton.setOnClickListener(this);
		this.optionToggle.setOnClickListener(this);
	}

	/**
	 * In modes other than 3 and 4 the banner is loaded with true and its view is added. Otherwise
	 * it is loaded with false, and any returned banner has its view removed and the field cleared,
	 * so layout gives the scroll view the full height.
	 */
	@Override
	public void onShow() {
		// Ad-Banner
		if(AppSettings2.getInstance(activity).getAppMode() != 4 &&
				AppSettings2.getInstance(activity).getAppMode() != 3){
			// Ad-Banner
	        addView(((AdBannerView) (this.extraView = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, true))).getView());
		} else {
			this.extraView = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this, false);
			if(this.extraView!=null){
				removeView(((AdBannerView) extraView).getView());
				this.extraView = null;
			}
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navBar;
	}
	
	@Override
	public String getTitle() {
		return this.profile.getName();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The scroll view is repositioned only when the bounds change, but the content layout is
		// placed on every pass; with height 800 and rowHeight 50, the scroll view spans 0–750 and
		// the banner 750–800.
		if(changed){
			// Ad-Banner (falls vorhanden)
			if(this.extraView!=null){
				// ScrollView
				this.scrollView.layout(0, 0, right-left, bottom-top-LayoutSizes.rowHeight);
				
				// Banner
				((AdBannerView) this.extraView).layoutAd(0, bottom-top-LayoutSizes.rowHeight, right-left, bottom-top);
			}else{
				// ScrollView
				this.scrollView.layout(0, 0, right-left, bottom-top);
			}
		}
		
		// Eingabe-Elemente
		this.contentLayout.layout(0, 0, right-left, 2*padding+4*ButtonSizes.titleHeight);
	}

	/**
	 * Mirrors onLayout: with a banner present, the scroll view gets the height minus rowHeight and
	 * the banner gets exactly rowHeight.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Dimensionen holen
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Ad-Banner (falls vorhanden)
		if(this.extraView!=null){
			// ScrollView
			this.scrollView.measure(width, height-LayoutSizes.rowHeight);
			
			// Banner
			((AdBannerView) this.extraView).measureAd(width, LayoutSizes.rowHeight);
		}else{
			// ScrollView
			this.scrollView.measure(width, height);
		}
		
		// Eingabe-Elemente
		this.contentLayout.measure(width, 2*padding+4*ButtonSizes.titleHeight);
		
		// Maße setzen
		setMeasuredDimension(width, height);
	}

	/**
	 * Detaches pairToggle and attaches the same view again to contentLayout.
	 */
	@Override
	public void onRefresh() {
		this.contentLayout.removeView(this.pairToggle);
		this.contentLayout.addView(this.pairToggle);
	}

	/**
	 * Shows the loading popup with the localized text stripped of every period, then branches on
	 * isPaired. Without a matching bonded device it schedules BluetoothStopTask for 12 seconds
	 * later, empties the match list, listens for ACTION_FOUND and starts discovery. With one, it
	 * acquires the shared Bluetooth mutex on the calling thread before starting DeviceSyncTask on
	 * a new thread.
	 */
	public void startScan() {
		// Popup anzeigen
		LoadingDialog.setLoadingWithMessage(true, "BluetoothView", Localizer.getInstance(this.activity).getText(this.activity, "958").replaceAll("\\.", ""));
		
		// Handler (Task nach 12 Sekunden ausführen)
		if(!isPaired()) {
			// Posted before discovery starts, so the delay is counted from the button press rather
			// than from the first result.
			this.handler.postDelayed(new BluetoothStopTask(this), 12000);
			
			// Devices leeren
			this.devices.clear();
			
			// Broadcast registrieren
			this.activity.registerReceiver(this.receiver = new BluetoothBroadcastReceiver(this), 
					new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_FOUND));
			
			// Entdecken beginnen
			BluetoothAdapter.getDefaultAdapter().startDiscovery();
		} else {
			// Synchronisierung beginnen
			SyncMutex.getBluetoothMutex().acquire();
			new Thread(new DeviceSyncTask(this)).start();
		}
	}
	
	/**
	 * A device counts as paired only if a name from AppHelpers.bondedDevices(), trimmed, equals the profile label
	 * exactly; the comparison is case-sensitive.
	 */
	private boolean isPaired() {

		// Pairing prüfen
		Iterator<BluetoothDevice> it = AppHelpers.bondedDevices().iterator();
		
		// Devices with a null name are skipped and the first match returns true; an empty bonded
		// set yields false.
		while(it.hasNext()){
			BluetoothDevice device = it.next();
			if(device.getName() != null && device.getName().trim().equals(this.profile.getLabel())) return true;
		}
		return false;
	}

	/**
	 * A null default adapter means the device has no Bluetooth, so every click, including the
	 * navigation button, ends with the alert here.
	 */
	@Override
	public void onClick(View v) {

		// Prüfen, ob Bluetooth verfügbar ist
		boolean enabled = BluetoothAdapter.getDefaultAdapter()!=null;
		if(!enabled){
			AlertManager.showSimpleAlert("", Localizer.getInstance(activity).getText(activity, "953"));
			return;
		}
		
		// Abfrage für das Gerät umschalten
		if(v==this.pairToggle){
			// Turning polling off is always allowed. Turning it on requires a matching bonded
			// device; otherwise an alert is shown and the toggle stays off. After enabling, a
			// Bluetooth check is scheduled through BTBroadcastReceiver.
			if(pairToggle.isChecked()) {
				pairToggle.setSelected(false);
				AppSettings2.getInstance(activity).removePollingDevice(profile.getType());
				this.refreshLabels();
			} else if(!isPaired()) AlertManager.showSimpleAlert("", Localizer.getInstance(activity).getText(activity, "953"));
			else {
				pairToggle.setSelected(true);
				AppSettings2.getInstance(activity).addPollingDevice(profile.getType());
				this.refreshLabels();
				BTBroadcastReceiver.scheduleBluetoothCheck(activity);
			}
		} 
		// Button gedrückt
		else if(v==this.actionButton){
			// When the adapter is off, the system enable dialog is requested with request code 101
			// instead of scanning.
			if(!BluetoothAdapter.getDefaultAdapter().isEnabled())
				this.activity.startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), 101);
			else this.startScan();
		} 
		// Option aktiviert
		else if(v == this.optionToggle){
			// Flips the toggle, then stores the value read back from it, so the persisted setting
			// equals what is displayed.
			optionToggle.setSelected(!optionToggle.isChecked());
			AppSettings2.getInstance(activity).setAvoidClonesForDevice(profile.getType(), optionToggle.isChecked());
		}
		// Navigations-Button
		else if(v==activity.getContentView().getRightButton()){
			activity.finish();
		}
	}

	/**
	 * Handles both broadcasts this screen registers for. For ACTION_FOUND, a device whose name
	 * matches is kept only if its address is new: two broadcasts for one address leave one entry,
	 * while two addresses with the same name leave two, which makes startPairing report ambiguity.
	 */
	public void onBluetoothIntent(Intent intent) {

		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			
		    // Geräte-Objekt holen
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device.getName() != null && device.getName().trim().equals(this.profile.getLabel())) {
				boolean found = false;
				Iterator<BluetoothDevice> it = this.devices.iterator();
				
				// Prüfen, ob das Objekt bereits in der Liste ist
				while(it.hasNext()){
					if(it.next().getAddress().equals(device.getAddress())) { found = true; break; }
				}
				
				// Device der Liste hinzufügen
				if(!found) this.devices.add(device);
			}
		}
		// Wenn das Bonding abgeschlossen ist
		else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
			// A missing extra yields -1, which like BOND_BONDING is ignored. BOND_NONE means
			// bonding failed or was cancelled, so the receiver is unregistered and the popup is hidden.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			// BOND_BONDED ends pairing the same way startScan's paired branch starts: mutex first,
			// then the sync thread.
			if(bondState == BluetoothDevice.BOND_BONDED) {
				// Empfänger abmelden
				this.activity.unregisterReceiver(receiver);
				
				// Sync-Logik
				SyncMutex.getBluetoothMutex().acquire();
				new Thread(new DeviceSyncTask(this)).start();
			}
			// Bonding fehlgeschlagen?
			else if(bondState == BluetoothDevice.BOND_NONE) {
				this.activity.unregisterReceiver(receiver);
				LoadingDialog.setLoading(false, "BluetoothView");
			}
		} 
	}

	/**
	 * Zero matches or more than one each hide the popup and show a different localized alert. With
	 * exactly one, the bond-state receiver is registered before createBond, so an immediate state
	 * change is not missed. On success the method returns with the popup still visible, leaving
	 * the rest to onBluetoothIntent. On failure it unregisters the receiver, hides the popup and
	 * shows "Can't start pairing".
	 */
	static void startPairing(BluetoothStateHandler stateHandler){
		
		// generelle Prüfungen
		String message = null;
		if(stateHandler.devices.size()==0){
			LoadingDialog.setLoading(false, "BluetoothView");
			message = Localizer.getInstance(stateHandler.activity).getText(stateHandler.activity, "953");
		} else if(stateHandler.devices.size()>1) {
			LoadingDialog.setLoading(false, "BluetoothView");
			message = Localizer.getInstance(stateHandler.activity).getText(stateHandler.activity, "973");
		} else {
			stateHandler.receiver = new BluetoothBroadcastReceiver(stateHandler);
			
			Activity parent = stateHandler.activity;
			BluetoothDevice device = stateHandler.devices.firstElement();
			
			// Empfänger registrieren
			parent.registerReceiver(stateHandler.receiver, 
				new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
			
			// Pairing starten, bei Fehler per Reflection
			boolean bondStarted;
			// If the direct call throws anything, the same public method is looked up by name and
			// invoked; any failure there counts as not started.
			try { bondStarted = device.createBond(); }
			catch (Throwable t) {
				try { bondStarted = (Boolean) device.getClass().getMethod("createBond").invoke(device); }
				catch (Throwable t2) { bondStarted = false; }
			}
			if(bondStarted) return;
			
			// eventuelle Fehlermeldung vorbereiten
			message = "Can't start pairing";
			parent.unregisterReceiver(stateHandler.receiver);
			LoadingDialog.setLoading(false, "BluetoothView");
		}
		// Fehlermeldung anzeigen
		AlertManager.showSimpleAlert("", message);
	}
	
	/**
	 * Hides the popup, posts SyncStartTask to the UI thread and shows the failure message, then
	 * sets the same AppSettings flags as a successful import.
	 */
	@Override
	public void onFailure(String message) {
		
		// anzeigen
		LoadingDialog.setLoading(false, "BluetoothView");
		this.activity.runOnUiThread(new SyncStartTask(this));
		AlertManager.showSimpleAlert("", message);
		
		// Einstellungen zurücksetzen
		AppStorage.getInstance(); 
		AppSettings.getInstance().setEntriesChanged(true);
		AppSettings.getInstance().setEntriesLoaded(false);
		AppSettings.getInstance().setStatisticsChanged(true);
		AppSettings.getInstance().setChartsChanged(true);
		AppSettings.getInstance().setOverviewChanged(true);
		AppSettings.getInstance().setStatisticsLoaded(false);
		AppSettings.getInstance().setChartsLoaded(false);
	}

	@Override
	public void onCancel() { /* nicht implementiert */ }

	/**
	 * A null tracker leaves the message empty, so only the popup is hidden. A positive total flags
	 * the data, stores the last-read time under request.getMessage() and shows the import summary.
	 * A total of 0 shows the previously stored time for that key instead.
	 */
	@Override
	public void onResult(DeviceHandler handler, CountingTracker tracker, SyncRequest request) {
		
		// Popup entfernen
		LoadingDialog.setLoading(false, "BluetoothView");
		
		String message = "";
		
		if (tracker != null) {
			
			// Synchronisiere Datensätze
			if (tracker.getTotal() > 0) {
				
				// Einstellungen zurücksetzen
				AppSettings.getInstance().setEntriesChanged(true);
				AppSettings.getInstance().setEntriesLoaded(false);
				AppSettings.getInstance().setStatisticsChanged(true);
				AppSettings.getInstance().setChartsChanged(true);
				AppSettings.getInstance().setOverviewChanged(true);
				AppSettings.getInstance().setStatisticsLoaded(false);
				AppSettings.getInstance().setChartsLoaded(false);
				
				// Zeitstempel speichern
				AppSettings2.getInstance(this.activity).setLastReadTimestamp(request.getMessage(), AppHelpers.epochSeconds(tracker.getLevel(), tracker.getCallback().getTime()));
				
				// Meldung anzeigen
				message = AppHelpers.importSummary(tracker, this.activity);
			} else {
				
				// Meldung anzeigen
				String timestamp = AppHelpers.timestampText(AppSettings2.getInstance(this.activity).getLastReadTimestamp(request.getMessage()), this.activity); 
				message = Localizer.getInstance(this.activity).formatOne(this.activity, "5312", timestamp);
			}
		}
		
		// entferne den Ladeindikator
		this.activity.runOnUiThread(new SyncStopTask(this));
		// An empty message, as from a null tracker, shows no alert.
		if(message.length()>0) AlertManager.showSimpleAlert("", message);
	}
	
	// Text-Labels neu laden
	private void refreshLabels(){
		
		// Synchronisierungs-Button
		this.actionButton.setText(Localizer.getInstance(this.activity).getText(this.activity, "5008"));
		
		// Bluetooth-Option setzen
		this.optionToggle.label.setText(Localizer.getInstance(this.activity).getText(this.activity, "5301"));
		// getWidth() is 0 until the label has been laid out, which is the case when this runs from
		// the constructor.
		UnitFormatter.ellipsizeView(this.optionToggle.label, this.optionToggle.label.getWidth());
		
		// Pairing-toggle
		this.pairToggle.label.setText(Localizer.getInstance(this.activity).getText(this.activity, "431"));
		UnitFormatter.ellipsizeView(this.pairToggle.label, this.pairToggle.label.getWidth());
	}
}
