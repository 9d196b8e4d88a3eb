/*
 * Provides a two-mode screen for activating a license from a transaction number. In mode 1 only
 * the transaction cell is attached, and the button starts LicenseFetchThread; its outcome comes
 * back through LicenseResultRunnable to showResult on the UI thread. Success sets app mode 4. An
 * error is queued as an alert with this view as its dialog listener, and a positive answer
 * switches to mode 2. There the transaction number and a license key are typed in and checked
 * locally by verifyKey. errorMessage, result, serialNumber and transactionNumber are shared with
 * the fetch thread.
 */
package com.fennenex.app.license;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.GlassButton;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBar;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.des.LicenceException;
import com.fennenex.lib.des.LicenseKeyValidator;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

/**
 * Serves as button, nav-button, editor, key and alert-dialog listener all at once, so every
 * interaction on this screen lands in its own methods.
 */
public class LicenseView extends NavigationScreen implements
	View.OnClickListener, TextView.OnEditorActionListener, DialogInterface.OnClickListener, View.OnKeyListener {

	NavigationBarActivity activity;
	/**
	 * Read-only cell showing the device id that is sent as the serial number.
	 */
	private TextCell serialField;
	/**
	 * Attached in mode 1 only, and replaced by keyPart2 when switching to mode 2.
	 */
	private InputCell keyPart1;
	private InputCell keyPart2;
	private InputCell keyPart3;
	private GlassButton button;
	private NavItemConfig navItem;
	
	/**
	 * Written by LicenseFetchThread and by the mode-2 error path; in showResult a null value means
	 * success.
	 */
	String errorMessage;
	/**
	 * Holds the text shown on success, which LicenseFetchThread sets to a localized message after
	 * the key verifies.
	 */
	String result;
	/**
	 * Set by onClick before the fetch thread starts, then read by that thread to build the
	 * request.
	 */
	String serialNumber;
	String transactionNumber;
	private String licenseKey;
	final Handler handler = new Handler();
	/**
	 * Posted through handler by LicenseFetchThread when it finishes.
	 */
	final Runnable resultRunnable = new LicenseResultRunnable(this);
	/**
	 * Starts at 1 and becomes 2 once the user accepts an error alert; it decides which cells the
	 * button reads.
	 */
	private int mode;
	
	// dimensions
  private static final int buttonHeight = (int)(45*BleUtils.getDisplayMetrics().density);
  /**
   * Converted from density-independent sizes once, at class load; at density 2.0 spacing is 40 px,
   * buttonHeight 90 px and margin 20 px.
   */
  private static final int spacing = (int)(20*BleUtils.getDisplayMetrics().density);
  private static final int margin = (int)(10*BleUtils.getDisplayMetrics().density);

	// shows the fetch result on the UI thread
	static void showResult(LicenseView curView) {
		// Hides the loading dialog and releases the mutex that LicenseFetchThread took before its
		// request.
		LoadingDialog.setLoading(false, "AboView");
		SyncMutex.getDatabaseMutex().release();
		String message = curView.errorMessage;
		if (message == null) {
			AlertManager.showSimpleAlert("", curView.result);
			// App mode 4 is set only when the fetch ended without an error message.
			AppSettings2.getInstance(curView.activity).setAppMode(4);
		} else {
			// Queued with this view as DialogInterface.OnClickListener, so the alert's positive
			// button reaches onClick(DialogInterface, int) and opens manual entry.
			AlertManager.enqueueAlert("", message, curView, false);
		}
	}

	public LicenseView(NavigationBarActivity appActivity) {
		super(appActivity);
		activity = appActivity;
		setBackgroundDrawable(new PatternDrawable());
		
		navItem = new NavItemConfig();
		// In blind mode the left nav button is enabled and routed to onClick, which calls
		// handleBackPress for it.
		if(AppSettings2.getInstance(appActivity).isBlindMode()) {
	    	navItem.setEnabled(true);
			navItem.setLeftClickListener(this);
			// initial caption
			navItem.setIconResId(0);
			navItem.setTitle(Localizer.getInstance(appActivity).getText(appActivity, "649"));
	    } else {
	    	navItem.setEnabled(false);
	    }
		navItem.setVisible(false);
		navItem.setRightClickListener(null);
		
		serialField = new TextCell(appActivity);
		serialField.setIconType(2);
		// The second call replaces the icon type set on the line above.
		serialField.setIconType(1);
		
		keyPart1 = new InputCell(appActivity, false, false);
		// keyPart1 and keyPart2 both start with the stored transaction number, and keyPart3 with
		// the stored license number.
		keyPart1.setText(AppSettings2.getInstance(appActivity).getTransaktionsNummer());
		keyPart1.setIconType(3);
		keyPart1.getEditText().setOnEditorActionListener(this);
		keyPart1.setKeyListener(this);
		
		keyPart2 = new InputCell(appActivity, false, false);
		keyPart2.setText(AppSettings2.getInstance(appActivity).getTransaktionsNummer());
		keyPart2.setIconType(2);
		keyPart2.getEditText().setOnEditorActionListener(this);
		keyPart2.setKeyListener(this);
		
		keyPart3 = new InputCell(appActivity, false, false);
		keyPart3.setText(AppSettings2.getInstance(appActivity).getLizenzNummer());
		keyPart3.setIconType(3);
		keyPart3.getEditText().setOnEditorActionListener(this);
		keyPart3.setKeyListener(this);
		
		button = new GlassButton(appActivity);
		button.setOnClickListener(this);
    	button.setTextSize(16);
    	button.setTextColor(Color.WHITE);
    	button.setGravity(Gravity.CENTER);
		
		keyPart1.setText(AppSettings2.getInstance(appActivity).getTransaktionsNummer());
		keyPart3.setText(AppSettings2.getInstance(appActivity).getLizenzNummer());
	    refreshLabels();
		
		// Only the serial cell, the button and keyPart1 are attached; keyPart2 and keyPart3 are
		// measured and placed, but only join the view tree in mode 2.
		mode = 1;
		addView(serialField);
		addView(button);
		addView(keyPart1);
	}
	
	private void refreshLabels() {
		AppSettings.getInstance().registerView(this);
		keyPart1.setHint(Localizer.getInstance(activity).getText(activity, "687"));
		keyPart2.setHint(Localizer.getInstance(activity).getText(activity, "687"));
		keyPart3.setHint(Localizer.getInstance(activity).getText(activity, "689"));
		// Colons are stripped from the localized label before ": " and the device id are appended.
		serialField.setText(Localizer.getInstance(activity).getText(activity, "685").replaceAll(":", "") + ": " + UnitFormatter.getOrCreateDeviceId(activity));
		button.setText(Localizer.getInstance(activity).getText(activity, "680"));
	}
	
	/**
	 * Validates the three values with LicenseKeyValidator; only when they pass does it store the
	 * license number as given and the upper-cased transaction and serial numbers in AppSettings2.
	 * It is called both from LicenseFetchThread and from the mode-2 button path, and may throw
	 * LicenceException.
	 */
	final boolean verifyKey(String serNr, String transNr, String lizenz)
	    throws LicenceException {
	    LicenseKeyValidator validator = new LicenseKeyValidator();
	    if (!validator.validate(serNr, transNr, lizenz)) {
	      return false;
	    }
	    AppSettings2.getInstance(activity).setLizenzNummer(lizenz);
	    AppSettings2.getInstance(activity).setTransaktionsNummer(transNr.toUpperCase());
	    AppSettings2.getInstance(activity).setSerialNumber(serNr.toUpperCase());
	    return true;
	  }

	@Override
	public void onShow() {
	  // Labels are set again only when AppSettings reports a change since this view registered.
	  if(AppSettings.getInstance().isRefreshNeeded(this)) {
		refreshLabels();
	  }
	  // force keyboard
	  new Thread(new LicenseKeyboardDelayTask(this)).start();
	}

	@Override
	public void onHide() {
	  // nothing to do
	}
	
	// returns from error message
	  @Override
	  public void onClick(DialogInterface dialog, int which) {
	    // A positive answer copies the transaction number into keyPart2, swaps keyPart1 out for
	    // keyPart2 and keyPart3, and switches to mode 2.
	    if (which == DialogInterface.BUTTON_POSITIVE) {
	      keyPart2.setText(keyPart1.getText());
	      removeView(keyPart1);
	      addView(keyPart2);
	      addView(keyPart3);
	      mode = 2;
	    }
	  }

	@Override
	public void onClick(View v) {
		if (v == button) {
			// An empty transaction number returns silently, before the loading dialog appears or
			// the thread starts.
			if (mode == 1) { // mode 1: auto registrieren
		        serialNumber = UnitFormatter.getOrCreateDeviceId(activity);
		        transactionNumber = keyPart1.getText().toUpperCase();
		        if (transactionNumber.length() == 0)
		          return;
		        // This tag differs from the "AboView" tag that showResult passes when it clears
		        // the dialog.
		        LoadingDialog.setLoading(true, "LizenzView");
		        new LicenseFetchThread(this).start();
			} else {
				// Mode 2 checks the key locally and synchronously, without network access or the
				// mutex.
				serialNumber = UnitFormatter.getOrCreateDeviceId(activity);
	            transactionNumber = keyPart2.getText().toUpperCase();
	            licenseKey = keyPart3.getText();
	            try {
	            	// All three values are upper-cased here, so verifyKey also stores the license
	            	// key upper-cased.
	            	if (verifyKey(serialNumber.toUpperCase(),
	                        transactionNumber.toUpperCase(), licenseKey.toUpperCase())) {
	              AlertManager.showSimpleAlert("", Localizer.getInstance(activity).getText(activity, "691"));
	              AppSettings2.getInstance(activity).setAppMode(4);
	            } else {
	              AlertManager.showSimpleAlert("", Localizer.getInstance(activity).getText(activity, "683"));
	            }
	          } catch (Throwable t1) {
	            errorMessage = t1.getClass() + " - " + t1.getMessage();
	            AlertManager.showSimpleAlert("", Localizer.getInstance(activity).formatTwo(activity, "256",
	                "", errorMessage));
	          }
			}
		} else if (v == activity.getContentView().getLeftButton()) {
			// Reached only in blind mode, where the left nav button was given this listener.
			activity.handleBackPress();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// key release check
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			// hide keyboard
			InputMethodManager manager = ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE));
	        // Uses the focused view's window token to close the keyboard; returning false lets the
	        // editor's default handling go on.
	        manager.hideSoftInputFromWindow(findFocus().getApplicationWindowToken(), 0);
		}
		return false;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		if (changed) {
			serialField.layout(0, margin, right, margin + ButtonSizes.titleHeight);
			// keyPart1 and keyPart2 share one slot because only one of them is attached at a time;
			// keyPart3 sits in the row below.
			keyPart1.layout(0, margin + ButtonSizes.titleHeight, right, margin + 2 * ButtonSizes.titleHeight);
			keyPart2.layout(0, margin + ButtonSizes.titleHeight, right, margin + 2 * ButtonSizes.titleHeight);
			keyPart3.layout(0, margin + 2 * ButtonSizes.titleHeight, right, margin + 3 * ButtonSizes.titleHeight);
			
			Bitmap bg = DrawableCache.getBlackCellBottomBlank();	
			int buttonWidth = bg.getWidth();
			int buttonLeft = right - left - bg.getWidth();
			if (buttonLeft < 0) {
				buttonLeft = 10;
				buttonWidth = getWidth() - 2 * 10;
			} else {
				buttonLeft = buttonLeft / 2;
			}
			Bitmap bg2 = DrawableCache.getBlackCellBottomSelected();
			// The button top sits below the nav bar height, spacing, three cell-bitmap heights and
			// 20 px more, leaving room for the mode-2 rows.
			button.layout(buttonLeft, NavigationBar.barHeight + spacing + bg2.getHeight() * 3 + 20, 
					buttonLeft + buttonWidth, NavigationBar.barHeight + spacing + bg2.getHeight() * 3 + 20 + buttonHeight);
			button.setText(Localizer.getInstance(activity).getText(activity, "680"));
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Takes the full sizes from both specs, whatever their mode, and reports them as this
		// view's size at the end.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		serialField.measure(width, ButtonSizes.titleHeight);
		keyPart1.measure(width, ButtonSizes.titleHeight);
		keyPart2.measure(width, ButtonSizes.titleHeight);
		keyPart3.measure(width, ButtonSizes.titleHeight);
		
		Bitmap bg = DrawableCache.getBlackCellBottomBlank();
		int buttonWidth = bg.getWidth();
		button.setWidth(buttonWidth);
		button.setHeight(buttonHeight);
		button.measure(buttonWidth, buttonHeight);
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	public NavItemConfig getNavigationItem() {
		return navItem;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "680");
	}

	@Override
	public void onRefresh() {
	}

  // consumes the enter key in landscape orientation
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Returns true only for Enter in landscape, consuming it there; in portrait, and for any other
    // key, the event passes on.
    return (keyCode == KeyEvent.KEYCODE_ENTER ? (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) : false);
  }
}
