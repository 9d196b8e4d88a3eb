/*
 * Hosts one NavigationScreen page inside a SinglePageNavBar, choosing the page in onCreate from
 * the ViewToShow extra. Lifecycle callbacks pass show and hide to the page and attach or detach
 * the shared AlertManager, LoadingDialog and NFC foreground dispatch. On back, a page error is
 * shown as an alert instead of leaving. Otherwise, when the reminder setting is on, the page
 * status is 3 and the input screen's date and hour match now, a dialog asks for a reminder
 * interval, which ConsentClickListener reads from inputText. On Android M and later the overlay
 * permission is requested first, and after repeated refusal the setting is switched off.
 */
package com.fennenex.app.gui.lib.navbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.fennenex.app.gui.devices.BluetoothStateHandler;
import com.fennenex.app.gui.devices.DeviceEntryView;
import com.fennenex.app.gui.devices.ItemListPage;
import com.fennenex.app.gui.devices.PersonalDataPage;
import com.fennenex.app.gui.devices.SelectionView;
import com.fennenex.app.gui.devices.bluetooth.BluetoothDeviceView;
import com.fennenex.app.gui.inputscreen.InputScreen;
import com.fennenex.app.gui.inputscreen.InputScreenActivity;
import com.fennenex.app.gui.inputscreen.PhotoCapturePage;
import com.fennenex.app.gui.inputscreen.SingleChoiceInputScreen;
import com.fennenex.app.gui.inputscreen.SportInputView;
import com.fennenex.app.gui.inputscreen.SportSimpleInputView;
import com.fennenex.app.gui.inputscreen.TextInputScreen;
import com.fennenex.app.gui.inputscreen.ValueInputScreen;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.ListNavView;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.home.HomeView;
import com.fennenex.app.input.InputPane;
import com.fennenex.app.license.AboView;
import com.fennenex.app.license.LicenseView;
import com.fennenex.app.menu.SetupView;
import com.fennenex.app.menu.SettingsView2;
import com.fennenex.app.menu.ToolsView;
import com.fennenex.app.settings.BolusSettingsView;
import com.fennenex.app.settings.TargetRangeView;
import com.fennenex.app.settings.TargetSettingsView;
import com.fennenex.app.settings.UnitSettingsView;
import com.fennenex.app.settings.UnitsSettingsView;
import com.fennenex.app.settings2.DateTimeSettingsView;
import com.fennenex.app.settings2.EmailSettingsView;
import com.fennenex.app.settings2.StorageSettingsView;
import com.fennenex.app.settings2.FirstOptionView;
import com.fennenex.app.settings2.LanguageSettingsView;
import com.fennenex.app.settings2.MainSettingsView;
import com.fennenex.app.settings2.MainSettingsView2;
import com.fennenex.app.settings2.SyncSettingsScreen;
import com.fennenex.app.settings2.SecondOptionView;
import com.fennenex.app.settings2.StatusBarSettingsView;
import com.fennenex.app.trend.options.TrendSettingsView;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.ActivityLifecycle.ActivityRegistry;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.nfc.NfcManager;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.BleUtils;

import java.util.Calendar;
import java.util.Vector;

public class NavigationBarActivity extends Activity
{
	/**
	 * Page selector from the ViewToShow extra; it is -1 when absent, which falls to the default
	 * branch of onCreate.
	 */
	private int viewToShow;
	private int deviceId;
	
	/**
	 * Every lifecycle callback and every back press reaches the page through content.getPage().
	 */
	private SinglePageNavBar content;

	/**
	 * Set in onPause and cleared in onResume, so onStop calls the page's onHide only when onPause
	 * has not already done so.
	 */
	private boolean paused = false;
	
	/**
	 * Set only for the ItemListPage case; it gates enabling NFC foreground dispatch in onResume.
	 */
	private boolean restoreNeeded = false;
	
	/**
	 * Set only for case 31; onActivityResult starts its scan when request 101 returns RESULT_OK.
	 */
	private BluetoothStateHandler deviceScreen = null;
	
	/**
	 * Package-private so ConsentClickListener can parse it; showConsentDialog clears it before the
	 * dialog is queued.
	 */
	String inputText;
	
	/**
	 * Returns true only when the InputScreenActivity's selected date equals today and its selected
	 * hour is within one hour of now; false when no InputScreenActivity is registered.
	 */
	private boolean isInputScreenOnTop()
	{
		// Prüft, ob Datum und Stunde im InputScreen der aktuellen Zeit entsprechen. Nur dann wird
		// nachgefragt, ob eine Erinnerung angelegt werden soll.
		Calendar cal = Calendar.getInstance();
		
		// The first registered activity whose class is exactly InputScreenActivity; a subclass
		// would not match.
		InputScreenActivity isa = null;
		
		Vector activities = ActivityRegistry.getActivities();
		for (int i = 0; i < activities.size(); i++)
		{
			Activity activity = (Activity) activities.get(i);
			if (activity.getClass() == InputScreenActivity.class)
			{
				isa = (InputScreenActivity) activities.get(i);
				break;
			}
		}
		
		if (isa == null || InputScreenActivity.date == null)
			return false;
				
		String date = InputScreenActivity.date;
		// hhmm times, compared by their hours
		int time = isa.getSelectedValue() / 100;
		int timeNow = androidx.core.app.AppHelpers.nowTime() / 100;
		String dateNow = androidx.core.app.AppHelpers.dateText(cal, this);
		
		// The result is the date match ANDed with the hour test below. A selected 1430 against now
		// 1512 gives hours 14 and 15, within one, so it holds. 2330 against 0010 gives 23 and 0,
		// which fails because hours do not wrap past midnight.
		boolean inputScreenOnTop = date.equals(dateNow);
		
		// Wir nehmen eine Toleranz von einer Stunde nach oben und nach unten.
		if (timeNow == time || timeNow == time-1 || timeNow == time+1)
		{
			inputScreenOnTop &= true;
		}
		else
		{
			inputScreenOnTop &= false;
		}
		
		return inputScreenOnTop;
	}
	
	@Override
	public void onPause()
	{
		// Detaches the shared alert and loading helpers that onResume attached.
		AlertManager.clearActivity();
		LoadingDialog.dismissLoading("NavigationBarActivity");
		
		this.paused = true;
		
		this.content.getPage().onHide();
		
		// Disabled on every pause, while onResume re-enables it only when restoreNeeded is set.
		NfcManager.disableForeground(this);
		
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only request code 4 is handled; an empty result array, as for a cancelled request, is
		// ignored.
		if (requestCode == 4 && grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				String message = Localizer.getInstance(this).getText(this, "5318");
				
				// The granted message is cut at its first '!' and then at its first '.', so 'Done.
				// Ok!' becomes 'Done'.
				if (message.indexOf('!') > -1)
					message = message.substring(0, message.indexOf('!'));
				
				if (message.indexOf('.') > -1)
				{
					message = message.substring(0, message.indexOf('.'));
				}
				
				AlertManager.storeAlert("", message);
			}
			else
			{
				Localizer localizer = Localizer.getInstance(this);
				String text = Localizer.getInstance(this).getText(this, "986");
				// Text 986 must contain a '|'; its second part replaces %1 in text 985, and text
				// 988 follows on a new line.
				text = text.split("\\|")[1];
				text = localizer.getText(this, "985").replaceAll("%1", text);
				
				AlertManager.storeAlert("Error", 
						text + "\r\n" + Localizer.getInstance(this).getText(this, "988"));
			}
		}
	}
	
	private void requestOverlayPermission()
	{
		// Opens the system overlay permission screen for this package. Request code 99 has no
		// branch in onActivityResult, so the outcome is picked up when the next back press checks
		// canDrawOverlays again.
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse(BleUtils.builder("package:").append(this.getPackageName()).toString()));
		startActivityForResult(intent, 99);
	}
	
	private void showConsentDialog()
	{
		inputText = "";
		
		// Text 5535 is split on the literal 90 and must yield at least two parts, which become the
		// alert's first two texts.
		String[] texts = Localizer.getInstance(this).getText(this, "5535").split("90");
		
		AlertManager.queueInputAlert(texts[0], texts[1], new ConsentClickListener(this), new ConsentTextWatcher(this));
	}
	
	/**
	 * Makes the same decision as the back key in onKeyDown but finishes the activity itself. When
	 * the consent dialog or the permission screen is shown it returns without finishing, and
	 * ConsentClickListener finishes after the dialog.
	 */
	public void handleBackPress()
	{
		String errorMessage = this.content.getPage().getErrorMessage();

		if (errorMessage != null)
			AlertManager.showSimpleAlert("Error", errorMessage);
		else
		{
			if (AppSettings2.getInstance(this).isZeigeErinnerung())
			{
				InputItem status = this.content.getPage().getStatus();
				
				NavigationScreen page = this.content.getPage();
				
				// The keyboard is removed whenever the reminder setting is on, before the status
				// test.
				if (page instanceof ValueInputScreen)
					((ValueInputScreen) page).removeKeyboardView();
	
				if (status != null && status.getStatus() == 3)
				{
					if (this.isInputScreenOnTop())
					{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
						{
							// Having the permission resets the refusal count.
							AppSettings2.getInstance(this).setRequestedReminderPermissionCount(0);
							this.showConsentDialog();
							
							return;
						}
						else
						{
							int count = AppSettings2.getInstance(this).getRequestedReminderPermissionCount();
							
							// Counts 0 and 1 each request the permission again (0 stores 1, 1
							// stores 2), and count 2 switches the setting off, so the overlay
							// screen opens at most twice.
							if (count <= 1)
							{
								AppSettings2.getInstance(this).setRequestedReminderPermissionCount(count + 1);
								this.requestOverlayPermission();
							}
							else
							{
								// Overlay-Berechtigung wurde wiederholt nicht erteilt, Erinnerung abschalten.
								AppSettings2.getInstance(this).setZeigeErinnerung(false);
								this.finish();
							}
						
							return;
						}
					}
				}
			}
			
			finish();
		}
	}
	
	public SinglePageNavBar getContentView()
	{
		return this.content;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 100 refreshes the input text for any request code; request 101 is checked
		// only when the result code is not 100.
		if (resultCode == 100)
		{
			InputScreen.refreshEditText(this);
		}
		else if (requestCode == 101 && resultCode == RESULT_OK)
			deviceScreen.startScan();
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        	// Makes this activity visible to ActivityRegistry.getActivities, which
        	// isInputScreenOnTop scans; onDestroy unregisters it.
        	ActivityRegistry.register(this);
        	
        	NavigationScreen target = null;
        	
        	this.content = new SinglePageNavBar(this);
        	
			Intent intent = this.getIntent();
	
			this.viewToShow = intent.getIntExtra("ViewToShow", -1);
			this.deviceId = intent.getIntExtra("DeviceId", -1);
			
			// Each case builds the page for one ViewToShow value. Cases 0 and 21 both build a
			// ValueInputScreen, and cases 25 to 28 pass 0 to 3 to InputPane.
			switch (viewToShow)
			{
				case 0:
				{
					target = new ValueInputScreen(this);
					break;
				}
				case 1:
				{
					target = new TextInputScreen(this);
					break;
				}
				case 2:
				{
					target = new SingleChoiceInputScreen(this);
					break;
				}
				case 3:
				{
					target = new SetupView(this);
					break;
				}
				case 4:
				{
					target = new SettingsView2(this);
					break;
				}
				case 5:
				{
					target = new com.fennenex.app.gui.about.AboutView(this);
					break;
				}
				case 6:
				{
					target = new UnitSettingsView(this);
					break;
				}
				case 7:
				{
					target = new UnitsSettingsView(this);
					break;
				}
				case 8:
				{
					target = new TargetSettingsView(this);
					break;
				}
				case 9:
				{
					target = new TargetRangeView(this);
					break;
				}
				case 10:
				{
					target = new LanguageSettingsView(this);
					break;
				}
				case 11:
				{
					target = new DateTimeSettingsView(this);
					break;
				}
				case 12:
				{
					target = new MainSettingsView2(this);
					break;
				}
				case 13:
				{
					target = new SyncSettingsScreen(this);
					break;
				}
				case 14:
				{
					target = new HomeView(this);
					break;
				}
				case 15:
				{
					target = new TrendSettingsView(this);
					break;
				}
				case 16:
				{
					target = new StorageSettingsView(this);
					break;
				}
				case 17:
				{
					target = new SportSimpleInputView(this);
					break;
				}
				case 18:
				{
					target = new ToolsView(this);
					break;
				}
				case 19:
				{
					target = new AboView(this);
					break;
				}
				case 20:
				{
					target = new LicenseView(this);
					break;
				}
				case 21:
				{
					target = new ValueInputScreen(this);
					break;
				}
				case 22:
				{
					target = new SportInputView(this);
					break;
				}
				case 23:
				{
					target = new SecondOptionView(this);
					break;
				}
				case 24:
				{
					target = new EmailSettingsView(this);
					break;
				}
				case 25:
				{
					target = new InputPane(this, 0);
					break;
				}
				case 26:
				{
					target = new InputPane(this, 1);
					break;
				}
				case 27:
				{
					target = new InputPane(this, 2);
					break;
				}
				case 28:
				{
					target = new InputPane(this, 3);
					break;
				}
				case 29:
				{
					target = new StatusBarSettingsView(this);
					break;
				}
				case 30:
				{
					target = new PhotoCapturePage(this);
					break;
				}
				case 31:
				{
					deviceScreen = new BluetoothStateHandler(this, this.deviceId);
					target = deviceScreen;
					break;
				}
				case 32:
				{
					target = new BolusSettingsView(this);
					break;
				}
				case 33:
				{
					target = new InputScreen(this);
					break;
				}
				case 34:
				{
					target = new ListNavView(this);
					break;
				}
				case 35:
				{
					// Cases 35, 38 and 40 set the page, title and content view themselves and
					// return; only 35 sets restoreNeeded for NFC.
					this.content.setPage(new ItemListPage(this, this.deviceId));
					this.restoreNeeded = true;
					this.setTitle(this.content.getPage().getTitle());
					this.setContentView(this.content);
					return;
				}
				case 36:
				{
					target = new BluetoothDeviceView(this, this.deviceId);
					break;
				}
				case 37:
				{
					target = new MainSettingsView(this);
					break;
				}
				case 38:
				{
					this.content.setPage(new PersonalDataPage(this, intent.getIntArrayExtra("RowIds")));
					this.setTitle(this.content.getPage().getTitle());
					this.setContentView(this.content);
					return;
				}
				case 39:
				{
					target = new FirstOptionView(this);
					break;
				}
				case 40:
				{
					this.content.setPage(new SelectionView(this, intent.getStringArrayExtra("ProfileNames"), 
							intent.getBooleanExtra("ShowConsentCode", false)));
					this.setTitle(this.content.getPage().getTitle());
					this.setContentView(this.content);
					return;
				}
				case 41:
				{
					target = new DeviceEntryView(this, this.deviceId);
					break;
				}
				default:
				{
					// An unknown or missing ViewToShow sets no page and uses whatever page content
					// already returns.
					this.setTitle(this.content.getPage().getTitle());
					this.setContentView(this.content);
					return;
				}
			}

			this.content.setPage(target);
			
			this.setTitle(this.content.getPage().getTitle());
			this.setContentView(this.content);
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog creation and both onPrepareDialog overloads are routed to AlertManager by dialog
		// id.
		return AlertManager.createDialog(id, this);
	}
    
    @Override
	public void onDestroy()
	{
		ActivityRegistry.unregister(this);
		
		super.onDestroy();
	}
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Returns true to consume the key only when the error alert or the overlay permission
    	// request is shown. After the consent dialog, or when the setting is switched off, the key
    	// still reaches super.onKeyDown.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
			String errorMessage = this.content.getPage().getErrorMessage();

			if (errorMessage != null)
			{
				AlertManager.showSimpleAlert("Error", errorMessage);
				return true;
			}
			else if (AppSettings2.getInstance(this).isZeigeErinnerung())
			{
				InputItem status = this.content.getPage().getStatus();
				
				NavigationScreen page = this.content.getPage();
				
				if (page instanceof ValueInputScreen)
					((ValueInputScreen) page).removeKeyboardView();

				if (status != null && status.getStatus() == 3)
				{
					if (this.isInputScreenOnTop())
					{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
						{
							AppSettings2.getInstance(this).setRequestedReminderPermissionCount(0);
							this.showConsentDialog();
						}
						else
						{
							int count = AppSettings2.getInstance(this).getRequestedReminderPermissionCount();
							
							if (count <= 1)
							{
								AppSettings2.getInstance(this).setRequestedReminderPermissionCount(count + 1);
								this.requestOverlayPermission();
								
								return true;
							}
							else
							{
								// Overlay-Berechtigung wurde wiederholt nicht erteilt, Erinnerung abschalten.
								AppSettings2.getInstance(this).setZeigeErinnerung(false);
							}
						}
					}
				}
			}
    	}

    	return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		// NFC intents delivered to the running instance go to NfcManager.
		NfcManager.handleIntent(this, intent);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		AlertManager.updateDialog(id, this, dialog);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		AlertManager.updateDialog(id, this, dialog);
	}
	
	@Override
	public void onResume()
	{		
		ContextHolder.setActivity(this);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		super.onResume();
		// The bar is refreshed before the page's onShow, and a layout is requested afterwards so
		// that measure and layout run again after both.
		this.content.refreshBar();
		this.content.getPage().onShow();
		this.content.requestLayout();
		
		LoadingDialog.attach(this, "NavigationBarActivity");
		AlertManager.setActivity(this);
		
		this.paused = false;
		
		// Enabled only for the ItemListPage case, while onPause disables it on every pause.
		if (this.restoreNeeded)
			NfcManager.enableForeground(this);
	}
	
	@Override
	public void onStop()
	{
		// onHide runs here only if no onPause preceded this stop.
		if (!this.paused)
			this.content.getPage().onHide();
		
		super.onStop();
	}
}
