/*
 * Provides a screen where the user enters an online user name and password, then refreshes the
 * license in the background. Clicking the button first asks LicenseKeyValidator whether the app is
 * licensed. If it is not, or the check throws, startSync stores changed credentials in
 * AppSettings2, creates a fresh LicenseManager and starts a SyncThread. That thread takes the
 * database mutex, refreshes the LicenseManager and posts resultRunnable to the handler. showResult
 * then runs on the UI thread, releases the mutex and turns the status into an app mode and an
 * alert. onShow loads the stored credentials and opens the keyboard after a short delay, and
 * onHide writes edited fields back.
 */
package com.fennenex.app.license;

import android.content.Context;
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
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBar;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.des.LicenseKeyValidator;
import com.fennenex.lib.des.LicenseManager;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

/**
 * Acts as its own click, editor-action and key listener, so the button, the nav bar's left button
 * and both input cells all report back to this screen.
 */
public class AboView extends NavigationScreen implements
		View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener {

	/**
	 * Host activity, kept package-private because SyncThread, showResult and
	 * KeyboardDelayTask/ShowSoftInputTask read it directly.
	 */
	NavigationBarActivity activity;
	
	private InputCell userField;
	private InputCell serialField;
	private GlassButton button;
	/**
	 * Replaced by a new instance on every startSync, so showResult reads the state of the latest
	 * refresh; it stays null until the first sync.
	 */
	LicenseManager syncState;
	private NavItemConfig navMenu;
	/**
	 * Created when the view is constructed, so posts from SyncThread run on the thread that built
	 * the view.
	 */
	final Handler handler = new Handler();
	final Runnable resultRunnable = new ResultRunnable(this);
	/**
	 * Set by SyncThread when the refresh throws, and checked before syncState in showResult, so a
	 * thrown error hides any message held in the LicenseManager.
	 */
	Throwable syncError;
	
	// dimensions
	  private static final int buttonHeight = (int)(45*BleUtils.getDisplayMetrics().density);
	  /**
	   * Converted from density-independent sizes once, at class load; at density 2.0 spacing is 40
	   * px, buttonHeight 90 px and margin 20 px.
	   */
	  private static final int spacing = (int)(20*BleUtils.getDisplayMetrics().density);
	  private static final int margin = (int)(10*BleUtils.getDisplayMetrics().density);

	public AboView(NavigationBarActivity appActivity) {
		super(appActivity);
		activity = appActivity;
		setBackgroundDrawable(new PatternDrawable());
		
		navMenu = new NavItemConfig();
        // The nav item is hidden whatever the mode; blind mode only decides whether it is enabled
        // and wired below.
        navMenu.setVisible(false);
		// In blind mode the left nav button is enabled and routed to onClick, which calls
		// handleBackPress for it.
		if(AppSettings2.getInstance(appActivity).isBlindMode()) {
	    	navMenu.setEnabled(true);
			navMenu.setLeftClickListener(this);
			// initial caption
			navMenu.setIconResId(0);
			navMenu.setTitle(Localizer.getInstance(appActivity).getText(appActivity, "649"));
	    } else {
	    	navMenu.setEnabled(false);
	    }
		
		userField = new InputCell(appActivity, false, false);
		userField.setIconType(1);
		serialField = new InputCell(appActivity, false, false);
		serialField.setIconType(3);
		// The second cell masks its input because it holds the online password.
		serialField.usePasswordInput();
    	// Only the password cell reports editor actions, so Done or Enter there hides the
    	// keyboard.
    	serialField.getEditText().setOnEditorActionListener(this);
		button = new GlassButton(appActivity);
		button.setOnClickListener(this);
    	button.setTextSize(16);
    	button.setTextColor(Color.WHITE);
    	button.setGravity(Gravity.CENTER);
    	
    	// Must come after the two cells and the button exist, because refreshLabels sets hints and
    	// text on all three.
    	refreshLabels();
		
		// Both cells route key events to onKey, which swallows Enter in landscape.
		userField.setKeyListener(this);
		serialField.setKeyListener(this);
		
		addView(button);
		addView(userField);
		addView(serialField);
		syncError = null;
	}
	
	/**
	 * Registers this view with AppSettings so that isRefreshNeeded in onShow can report when the
	 * localized hints and button text must be set again.
	 */
	private void refreshLabels() {
		AppSettings.getInstance().registerView(this);
		userField.setHint(Localizer.getInstance(activity).getText(activity, "662"));
		serialField.setHint(Localizer.getInstance(activity).getText(activity, "664"));
		button.setText(Localizer.getInstance(activity).getText(activity, "680"));		
	}

	/**
	 * Starts the license refresh thread.
	 */
	private void startSync() {
	    // The loading dialog is tagged "AboView"; showResult clears it with the same tag once the
	    // thread reports back.
	    LoadingDialog.setLoading(true, "AboView");
	      // Only a non-empty value that differs from the stored one is written, so an emptied
	      // field keeps the previous credential for this refresh.
	      if (userField.getText().length() > 0
	          && !userField.getText().equals(
	        		  AppSettings2.getInstance(activity).getOnlineUserName())) {
	    	  AppSettings2.getInstance(activity).setOnlineUserName(userField.getText());
	      }
	      if (serialField.getText().length() > 0
	          && !serialField.getText().equals(
	        		  AppSettings2.getInstance(activity).getOnlinePassword())) {
	    	  AppSettings2.getInstance(activity).setOnlinePassword(serialField.getText());
	      }
	      // Each attempt gets its own LicenseManager, which SyncThread refreshes and showResult
	      // later reads.
	      syncState = new LicenseManager();
	      new SyncThread(this).start();
	}
	
	// shows the sync result on the UI thread
	  static void showResult(AboView curView) {
		// remove wait dialog
	    LoadingDialog.setLoading(false, "AboView");
	    // Pairs with the acquire in SyncThread.run, which happens before the refresh.
	    SyncMutex.getDatabaseMutex().release();
	    String msg;
	    // Precedence: a thrown error first, then the LicenseManager's own error message, and only
	    // then the status code.
	    if (curView.syncError != null) {
	      msg = curView.syncError.getMessage();
	    } else if (curView.syncState.getErrorMessage() == null) {
	      // Status 1 sets app mode 3 and shows the success text with the expiry text appended.
	      // Status 3 shows a formatted expiry message, and status 2 a fixed text; both set app
	      // mode 1.
	      if (curView.syncState.getStatus() == 1) {
	    	  AppSettings2.getInstance(curView.activity).setAppMode(3);
	        msg = Localizer.getInstance(curView.activity).getText(curView.activity, "691")
	            + " "
	            + Localizer.getInstance(curView.activity).getText(curView.activity, "5349")
	            + ": "
	            + curView.syncState.getExpiryText();
	      } else if (curView.syncState.getStatus() == 3) {
	    	  AppSettings2.getInstance(curView.activity).setAppMode(1);
	        msg = Localizer.getInstance(curView.activity).formatOne(curView.activity, "5355",
	            curView.syncState.getExpiryText());
	      } else if (curView.syncState.getStatus() == 2) {
	    	  AppSettings2.getInstance(curView.activity).setAppMode(1);
	        msg = Localizer.getInstance(curView.activity).getText(curView.activity, "5448");
	      } else { // unknown case
	        // Any other status returns without an alert; the loading dialog and the mutex have
	        // already been dealt with above.
	        return;
	      }
	    } else {
	      msg = curView.syncState.getErrorMessage();
	    }
	    // The alert title is empty; only the message is shown.
	    AlertManager.showSimpleAlert("", msg);
	  }

	@Override
	public void onShow() {
	  // Labels are set again only when AppSettings reports a change since this view registered.
	  if(AppSettings.getInstance().isRefreshNeeded(this)) {
		refreshLabels();
	  }
	  // Both cells are reloaded from AppSettings2 on every show, replacing whatever text they
	  // held.
	  userField.setText(AppSettings2.getInstance(activity).getOnlineUserName());
	  serialField.setText(AppSettings2.getInstance(activity).getOnlinePassword());
	  // force keyboard
	  new Thread(new KeyboardDelayTask(this)).start();
	}

	@Override
	public void onHide() {
		// Writes both values back if either one differs, so unlike startSync this also stores an
		// emptied field.
		if (!AppSettings2.getInstance(activity).getOnlineUserName().equals(userField.getText())
				|| !AppSettings2.getInstance(activity).getOnlinePassword().equals(serialField.getText())) {
			AppSettings2.getInstance(activity).setOnlinePassword(serialField.getText());
			AppSettings2.getInstance(activity).setOnlineUserName(userField.getText());
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == button) {
			LicenseKeyValidator validator = new LicenseKeyValidator();
			// When the validator throws, the screen treats it like an unlicensed app and also
			// starts a sync.
			try {
				if (!validator.isLicensed(activity)) {
					startSync();
				} else {
					// An app that is already licensed gets only an alert, and no network refresh
					// starts.
					AlertManager.showSimpleAlert("", Localizer.getInstance(activity).getText(activity, "691"));
				}
			} catch (Exception e) {
				startSync();
			}
		} else if (v == activity.getContentView().getLeftButton()) {
			// Reached only in blind mode, where the left nav button was given this listener.
			activity.handleBackPress();
		}
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "680");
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
		
		// Children are placed only when the bounds changed, so unchanged layouts keep their
		// positions.
		if (changed) {
			// The cells are stacked below the top margin, each titleHeight tall; with margin 20
			// and a titleHeight of 88, userField spans 20–108 and serialField 108–196.
			userField.layout(0, margin, right, margin + ButtonSizes.titleHeight);
			serialField.layout(0, margin + ButtonSizes.titleHeight, right, margin + 2 * ButtonSizes.titleHeight);
			
			Bitmap bg = DrawableCache.getBlackCellBottomBlank();	
			int buttonWidth = bg.getWidth();
			// Centers the button at the cell bitmap's width; a 320 px bitmap on a 480 px wide view
			// gives a left of 80. On a view narrower than the bitmap, a 10 px inset on each side
			// is used instead.
			int buttonLeft = right - left - bg.getWidth();
			if (buttonLeft < 0) {
				buttonLeft = 10;
				buttonWidth = getWidth() - 2 * 10;
			} else {
				buttonLeft = buttonLeft / 2;
			}
			Bitmap bg2 = DrawableCache.getBlackCellBottomSelected();
			// The button top sits below the nav bar height, spacing, two cell-bitmap heights and
			// 20 px more.
			button.layout(buttonLeft, NavigationBar.barHeight + spacing + bg2.getHeight() * 2 + 20, 
					buttonLeft + buttonWidth, NavigationBar.barHeight + spacing + bg2.getHeight() * 2 + 20 + buttonHeight);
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
		
		userField.measure(width, ButtonSizes.titleHeight);
		serialField.measure(width, ButtonSizes.titleHeight);
		
		Bitmap bg = DrawableCache.getBlackCellBottomBlank();
		int buttonWidth = bg.getWidth();
		// The button gets a fixed size: the cell bitmap's width and the density-scaled
		// buttonHeight.
		button.setHeight(buttonHeight);
		button.setWidth(buttonWidth);
		button.measure(buttonWidth, buttonHeight);
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	public NavItemConfig getNavigationItem() {
		return navMenu;
	}

	@Override
	public void onRefresh() {
	}
	
	  // consumes the enter key in landscape orientation
	  @Override
	  public boolean onKey(View v, int keyCode, KeyEvent event) {
	    // Returns true only for Enter in landscape, consuming it there; in portrait, and for any
	    // other key, the event passes on.
	    return (keyCode == KeyEvent.KEYCODE_ENTER ? (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) : false);
	  }
}
