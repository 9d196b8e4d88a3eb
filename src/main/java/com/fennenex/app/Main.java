/*
 * Builds the app's main screen as five tabs, each hosting its own activity, and does the startup
 * work around them. onCreate starts a background licence check if the validator does not report a
 * licence, and launches the start wizard on first start. It also stores alerts for diary load
 * failures and schedules night sync and Bluetooth polling. The lifecycle callbacks share two
 * flags: onPause and onStop set didRestart and onUserLeaveHint sets forceRestart, so onResume
 * reloads the logbook tab if either is set and then clears both. onResume also runs the rating
 * reminder kept in the "apprater" preferences, and onDestroy releases shared state only when the
 * activity is finishing.
 */
package com.fennenex.app;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LayoutHolder;
import com.fennenex.app.gui.tab.LogbookActivity;
import com.fennenex.app.gui.tab.SettingsActivity;
import com.fennenex.app.gui.tab.StatisticActivity;
import com.fennenex.app.gui.tab.SyncActivity;
import com.fennenex.app.gui.tab.TrendActivity;
import com.fennenex.app.gui.wizard.StartWizardActivity;
import com.fennenex.app.logbook.LogbookLayout;
import com.fennenex.lib.ActivityLifecycle.ActivityRegistry;
import com.fennenex.lib.AppRater;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.CrashHandler;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.des.LicenceChecker;
import com.fennenex.lib.des.LicenseKeyValidator;
import com.fennenex.lib.devices.ble.BleDeviceScanner;
import com.fennenex.lib.nfc.NfcManager;
import com.fennenex.lib.service.AutoSyncBroadcastReceiver;
import com.fennenex.lib.service.BTBroadcastReceiver;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.sync.AutoSyncTask;
import com.fennenex.lib.text.Localizer;

public class Main extends TabActivity implements TabHost.OnTabChangeListener
{
  /**
   * Set by the constructor, so it points at the most recently constructed Main.
   */
  public static Main instance;

  /**
   * Created only when the licence check returns false or throws; onDestroy stops it if it exists.
   */
  private LicenceChecker backgroundTask;
  /**
   * Set by onPause and onStop, cleared by onRestart and at the end of onResume; onResume reloads
   * the logbook when it is true.
   */
  private boolean didRestart;
  /**
   * Set when the user leaves via onUserLeaveHint, which forces a logbook reload on the next resume
   * even after onRestart has cleared didRestart.
   */
  private boolean forceRestart;

  public Main()
  {
    // Installed before any other work, so uncaught exceptions on every thread go to CrashHandler.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    didRestart = false;
    forceRestart = false;

    instance = this;
  }

  @SuppressWarnings("unused")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
	// The thread policy permits every operation on the main thread, and the VM policy is built
	// with no checks enabled.
	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
    		.permitAll().build();
	StrictMode.setThreadPolicy(policy);
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
	StrictMode.setVmPolicy(builder.build());

    super.onCreate(savedInstanceState);
    ActivityRegistry.register(this);

    setContentView(R.layout.main);
    LayoutHolder.setLayout((LinearLayout)this.findViewById(R.id.popupTabs));

    Resources res = getResources();
    TabHost tabHost = getTabHost();
    // In any app mode other than 3 or 4, both auto-sync options are switched off, so the later
    // isNightAutoSync and finish-sync checks see false.
    if (AppSettings2.getInstance(this).getAppMode() != 4 && 
    		AppSettings2.getInstance(this).getAppMode() != 3)
    {
    	AppSettings2.getInstance(this).setNightAutoSync(false);
    	AppSettings2.getInstance(this).setAppFinishAutoSync(false);
    }
    
    // If the validator throws, licensed stays false, so the background checker thread starts just
    // as it does for an unlicensed result.
    boolean licensed = false;
    LicenseKeyValidator licenseKeyValidator = new LicenseKeyValidator();
    try
	{
    	licensed = licenseKeyValidator.isLicensed(this);
	}
	catch (Exception e)
	{
	}
	
	if (licensed == false)
	{
		backgroundTask = new LicenceChecker();
		new Thread(backgroundTask).start();
	}
	

    // Stored so onTabChanged can confirm through matchesTabHost that it is handling this tab host.
    AppSettings.getInstance().setTabHost(tabHost);
    
    // setup() must run before any addTab call.
    tabHost.setup();
    tabHost.setOnTabChangedListener(this);

    // Diary Tab
    Intent intent = new Intent().setClass(this, LogbookActivity.class);
    // onTabChanged relabels tabs 0 to 2 by index, so the order of these addTab calls must match
    // the labels it sets there.
    TabHost.TabSpec spec = tabHost.newTabSpec("logbook").setIndicator(Localizer.getInstance(this).getText(this, "5083"), res.getDrawable(R.drawable.ic_tab_logbook)).setContent(intent);
    tabHost.addTab(spec);

    // Statistic Tab
    intent = new Intent().setClass(this, StatisticActivity.class);
    spec = tabHost.newTabSpec("statistic").setIndicator(Localizer.getInstance(this).getText(this, "28"), res.getDrawable(R.drawable.ic_tab_statistic)).setContent(intent);
    tabHost.addTab(spec);

    // Trend Tab
    intent = new Intent().setClass(this, TrendActivity.class);
    spec = tabHost.newTabSpec("trend").setIndicator(Localizer.getInstance(this).getText(this, "29"), res.getDrawable(R.drawable.ic_tab_trend)).setContent(intent);
    tabHost.addTab(spec);

    // Sync Tab
    intent = new Intent().setClass(this, SyncActivity.class);
    spec = tabHost.newTabSpec("sync").setIndicator("Sync", res.getDrawable(R.drawable.ic_tab_sync)).setContent(intent);
    tabHost.addTab(spec);
    
    // Setup Tab
    intent = new Intent().setClass(this, SettingsActivity.class);
    spec = tabHost.newTabSpec("setup").setIndicator("Setup", res.getDrawable(R.drawable.ic_tab_settings)).setContent(intent);
    tabHost.addTab(spec);

    // Opening the logbook tab first also creates the activity that onResume looks up by the tag
    // "logbook".
    tabHost.setCurrentTab(0);

    // The first-start flag is cleared right after the wizard is launched, so the wizard appears
    // only once even if the user abandons it. The start of today is also recorded as the
    // first-launch date for the rating reminder.
    if (AppSettings2.getInstance(this).isFirstStart())
    {
    	Intent i = new Intent(this, StartWizardActivity.class);
    	startActivityForResult(i, 5454566);
    	
        AppSettings2.getInstance(this).setFirstStart(false);
        
        SharedPreferences prefs = getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit(); 
        editor.putLong("date_firstlaunch", UnitFormatter.startOfTodayMillis());
        editor.commit();
    }
    
    String msg = null;
    // Load status 2 gives an error that names the diary file, and status 3 or 4 gives a fixed
    // SD-card message. These alerts are only stored here.
    if (DiaryStore.getInstance(this).getLoadStatus() == 2)
    {
    	msg = Localizer.getInstance(this).formatTwo(this, "5054", " ", DiaryStore.getInstance(this).getFileName());
    	AlertManager.storeAlert("Error", msg);
    }
    else if (DiaryStore.getInstance(this).getLoadStatus() == 3 || 
    		 DiaryStore.getInstance(this).getLoadStatus() == 4)
    {
    	msg = "SD-Card not ready!";
    	AlertManager.storeAlert("Error", msg);
    }
    
    if (AppSettings2.getInstance(this).isNightAutoSync())
    {
    	AutoSyncBroadcastReceiver.scheduleAutoSync(this);
    }
    
    if (AppSettings2.getInstance(this).hasPollingDevices())
    {
    	BTBroadcastReceiver.scheduleBluetoothCheck(this);
    }
    
    // If syncUrl does not contain the address checked here, a "Testversion" alert is queued and
    // dialog 1 is shown through onCreateDialog.
    if (ServerConfig.syncUrl.indexOf("https://diabetes.sync.example") == -1)
    {
	    synchronized(AlertManager.class)
		{
			int alertType = AlertManager.TYPE_NONE;
			AlertManager.enqueueAlert("", "Testversion", null, false);
		}
	    showDialog(1);
    }
  }

  @Override
  public void onDestroy()
  {
	  // Passes isFinishing() so the cache knows whether this destroy ends the activity.
	  AppStorage.getInstance().closeTemplateCache(isFinishing());
	  Log.i("MAIN", "onDestroy()");
	  BannerManager.getInstance(this).clear();
	  if (backgroundTask != null)
		  backgroundTask.stop();
	  
	  // Only a finishing activity runs the optional final sync and then clears alerts, storage and
	  // settings. The sync runs before AppStorage.clearAll and AppSettings.release.
	  if (isFinishing())
	  {
		 // Finish-Auto-Sync (optional)
		  if (AppSettings2.getInstance(this).isAppFinishAutoSync())
		  {
			  new AutoSyncTask().runSync(this, true);
		  }
		  
		  AlertManager.clearAlerts();
		  AppStorage.getInstance().clearAll();
		  AppSettings.release();
	  }
	  ActivityRegistry.unregister(this);
	  super.onDestroy();
  }

  @Override
  public void onUserLeaveHint()
  {
    forceRestart = true;
    super.onUserLeaveHint();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
      // Only request codes 2, 4 and 5 are handled. Empty grantResults, as from a cancelled
      // request, count as a denial in every case.
      switch (requestCode)
      {
          case 2:
          {
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
            	  // Code 2 is the only case that acts on a grant: it connects the BLE scanner to
            	  // the logbook layout.
            	  BleDeviceScanner.connect(this, LogbookLayout.getInstance(), -1, true);
              }
              else
              {
            	  // If text "986" were "A|B", infoString would be "A", which replaces "%1" in text
            	  // "985"; case 4 uses "B" and text "988" instead.
            	  String infoString = Localizer.getInstance(this).getText(this, "986").split("\\|")[0];
            	  AlertManager.storeAlert("Error", Localizer.getInstance(this).getText(this, "985").replaceAll("%1", infoString) + "\r\n" + Localizer.getInstance(this).getText(this, "987"));
              }
              break;
          }
          case 5:
          {
              if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
              {
            	  String infoString = Localizer.getInstance(this).getText(this, "986").split("\\|")[0];
            	  AlertManager.storeAlert("Error", Localizer.getInstance(this).getText(this, "985").replaceAll("%1", infoString) + "\r\n" + Localizer.getInstance(this).getText(this, "987"));
              }
              break;
          }
          case 4:
          {
        	  if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
              {
            	  String infoString = Localizer.getInstance(this).getText(this, "986").split("\\|")[1];
            	  AlertManager.storeAlert("Error", Localizer.getInstance(this).getText(this, "985").replaceAll("%1", infoString) + "\r\n" + Localizer.getInstance(this).getText(this, "988"));
              }
              break;
          }
      }
  }


  @Override
  public void onStop()
  {
	// onPause and onStop both pause the template cache and set didRestart; which of them runs
	// before onResume decides whether onRestart clears the flag.
	AppStorage.getInstance().pauseTemplateCache();
    didRestart = true;
    super.onStop();
  }

  @Override
  public void onPause()
  {
	AppStorage.getInstance().pauseTemplateCache();
    BannerManager.getInstance(this).pauseBanner();
    didRestart = true;
    // NFC foreground dispatch stays off while paused and is switched back on at the end of
    // onResume.
    NfcManager.disableForeground(this);
    super.onPause();
  }

  @Override
  public void onRestart()
  {
    didRestart = false;
    super.onRestart();
  }

  @Override
  public void onResume()
  {
	// ContextHolder receives this activity before super.onResume runs.
	ContextHolder.setActivity(this);
	  
    super.onResume();

    // No reload happens while edit mode is set; the flag is reset to false further down, so the
    // skip covers only the resume right after it was set.
    if (didRestart || forceRestart)
    {
    	if (!AppSettings.getInstance().isEditMode())
    	{
    		((LogbookActivity)getLocalActivityManager().getActivity("logbook")).reload();
    	}
    }
 
   
    Context activity = getLocalActivityManager().getActivity("logbook");
    SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
    SharedPreferences.Editor editor = prefs.edit(); 

    boolean dontshowagain = prefs.getBoolean("dontshowagain", false);

    if (dontshowagain == false)
    {
	    // A value of 0 means no first-launch date was stored yet, so the start of today is used
	    // and saved.
	    long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
	
	    if (date_firstlaunch == 0)
	    {
	        date_firstlaunch = UnitFormatter.startOfTodayMillis();
	        editor.putLong("date_firstlaunch", date_firstlaunch);
	    }
	    
	    long remindDay = prefs.getLong("remind_day", 0);
	
	    // The dialog shows if no remind day is set and at least 7 days (604,800,000 ms) have
	    // passed since first launch, or if the remind day has been reached. For example, with a
	    // first launch at day start T, the dialog first shows on the day whose start equals T +
	    // 604,800,000.
	    if (((remindDay == 0) && (UnitFormatter.startOfTodayMillis() >= 
	                         date_firstlaunch +
	                         (7L * 86400L * 1000L)))
	            ||
	        ((remindDay > 0) && (UnitFormatter.startOfTodayMillis() >= remindDay)))
	    {
	        AppRater.showRateDialog(activity, editor);
	    }
	
	    // One commit saves both the seeded first-launch date and any edits made through the editor
	    // passed to AppRater.
	    editor.commit();
    }
    
    AppSettings.getInstance().setEditMode(false);

    // Both flags are cleared, so the next reload needs another pause, stop or leave hint.
    didRestart = false;
    forceRestart = false;
    
    NfcManager.enableForeground(this);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
	  // NFC intents that arrive while this activity is running are passed to NfcManager.
	  NfcManager.handleIntent(this, intent);
  }
  
  @Override
  public void onTabChanged(String tabId) 
  {
	  // Runs only for the stored tab host. It resets the TextViews of the first three tab
	  // indicators to the current Localizer text; Sync and Setup keep their fixed labels, and an
	  // exception on one tab does not stop the rest.
	  if (AppSettings.getInstance().matchesTabHost(getTabHost()))
	  {
		  for(int i = 0; i < getTabWidget().getChildCount(); i++)
	      {
			  try
			  {
				  ViewGroup view = (ViewGroup) getTabWidget().getChildAt(i);

				  for(int j = 0; j < view.getChildCount(); j++)
				  {
					  if (view.getChildAt(j) instanceof TextView)
					  {
						  if (i==0)
						  {
							  ((TextView)view.getChildAt(j)).setText(Localizer.getInstance(this).getText(this, "5083"));
						  }
						  else if (i==1)
						  {
							  ((TextView)view.getChildAt(j)).setText(Localizer.getInstance(this).getText(this, "28"));
						  }
						  else if (i==2)
						  {
							  ((TextView)view.getChildAt(j)).setText(Localizer.getInstance(this).getText(this, "29"));
						  }
					  }
				  }
			  }
			  catch (Exception e) { }
	      }
	  }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Both onPrepareDialog overloads also delegate to AlertManager, and the Bundle args are not
    // used.
    return AlertManager.createDialog(id, this);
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
  
}
