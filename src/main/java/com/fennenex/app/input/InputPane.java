/*
 * Shows one or two InputCell text fields whose hints, contents and input types depend on the mode
 * given to the constructor. updateFields fills them from AppSettings2, getErrorMessage checks the
 * entries (and in password-change mode stores them), and onHide writes changed values back. onShow
 * rebuilds the fields when the settings are flagged for this pane. Outside limit-settings mode it
 * also starts a DelayedFocusTask thread, which waits 250 ms and then posts ShowSoftInputTask to
 * the UI thread to show the keyboard and register this pane for editor actions. onLayout stacks
 * the fields at the top and any banner at the bottom.
 */
package com.fennenex.app.input;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.text.Localizer;

import java.util.regex.Pattern;

/**
 * Generic input pane.
 *
 */
public class InputPane 
		extends NavigationScreen
		implements TextView.OnEditorActionListener, View.OnKeyListener, 
		DialogInterface.OnClickListener, View.OnClickListener {

	
	// constants...
	/**
	 * Two fields, the second one an e-mail address.
	 */
	public static final int MODE_SMS_PASSWORD = 0;
	
	/**
	 * Set limit values.
	 */
	public static final int MODE_LIMIT_SETTINGS = 1;
	
	/**
	 * Single text field.
	 */
	public static final int MODE_KEISERLINK_PASSWORD = 2;
	
	/**
	 * Change password.
	 */
	public static final int MODE_PASS_CHANGE = 3;
	
	/**
	 * Spacer.
	 */
	private static final int margin = 
		(int)(BleUtils.getDisplayMetrics().density * 10.0f);
	
	
	
	// members...
	/**
	 * Reference to banner view.
	 */
	private BannerAd bannerView;
	
	/**
	 * Indicates the mode to use.
	 */
	int mode = -1;
	
	/**
	 * Reference to activity.
	 */
	NavigationBarActivity activity;
	
	/**
	 * Primary input field.
	 */
	InputCell primaryField;
	
	/**
	 * Secondary input field.
	 */
	InputCell secondaryField;
	
	/**
	 * Navigation item reference.
	 */
	private NavItemConfig navItem;
	
	
	
	
	/**
	 * Update labels, icons, input type.
	 */
	private void updateFields() {
		// The fields are detached here and re-added at the end, so repeated calls from onShow or
		// onRefresh do not add a view that already has a parent, which Android rejects with an
		// IllegalStateException.
		if (primaryField != null) {
			this.removeView(primaryField);
		}
		if (secondaryField != null) {
			this.removeView(secondaryField);
		}
		// In a mode that matches no case, the fields keep whatever text and hints they already
		// had.
		switch (mode) {
			case MODE_SMS_PASSWORD: {
				primaryField.setHint(
					Localizer.getInstance(activity).getText(activity, "647"));
				primaryField.setText(AppSettings2.getInstance(activity).getReceiverNameEmail());
				secondaryField.setHint(
					Localizer.getInstance(activity).getText(activity, "648"));
				secondaryField.setText(AppSettings2.getInstance(activity).getReceiverEmail());
				break;
			}
			case MODE_LIMIT_SETTINGS: {
				final String unitStr;
				// A unit value of 0 means mg/dl and any other value means mmol/l; the suffix is
				// appended to both hints.
				if (ProfileSettings.getInstance(activity).getBloodGlucoseUnit() == 0) {
					unitStr = " [mg/dl]";
				} else {
					unitStr = " [mmol/l]";
				}
				// A stored limit of 0 counts as unset and shows as an empty field, not "0"; onHide
				// parses the text back with UnitFormatter.parseValue.
				if (AppSettings2.getInstance(activity).getLimitMinEmail() != 0) {
					primaryField.setText(
						UnitFormatter.formatValue(String.
						valueOf(AppSettings2.getInstance(activity).getLimitMinEmail()), 
						activity));
				} else {
					primaryField.setText("");
				}
				primaryField.useNumberInput();
				primaryField.setHint(
					Localizer.getInstance(activity).getText(activity, "141") + unitStr);
				if (AppSettings2.getInstance(activity).getLimitMaxEmail() != 0) {
					secondaryField.setText(
						UnitFormatter.formatValue(String.
								valueOf(AppSettings2.getInstance(activity).getLimitMaxEmail()), 
							activity));
				} else {
					secondaryField.setText("");
				}
				secondaryField.useNumberInput();
				secondaryField.setHint(
					Localizer.getInstance(activity).getText(activity, "142") + unitStr);
				// Moves the cursor to the end of the prefilled text, e.g. after "120" the
				// selection index is 3, so typing appends.
				int pos = primaryField.getEditText().getText().length();
				primaryField.getEditText().setSelection(pos);
				pos = secondaryField.getEditText().getText().length();
				secondaryField.getEditText().setSelection(pos);
				break;
			}
			// Only the primary field is filled here; the secondary field is still added, but
			// onMeasure and onLayout skip it in this mode.
			case MODE_KEISERLINK_PASSWORD: {
				primaryField.setIconType(4);
				primaryField.setText(
					AppSettings2.getInstance(activity).getPatientNameEmail());
				primaryField.setHint(
					Localizer.getInstance(activity).getText(activity, "645"));
				break;
			}
			case MODE_PASS_CHANGE: {
				// The stored marker "empty" means no pin and is shown as blank. Both fields get
				// the same value so that the match check in getErrorMessage passes when the user
				// changes nothing.
				String s = "";
				if (!AppSettings2.getInstance(activity).getEmailPin().
						equals("empty")) {
					s = AppSettings2.getInstance(activity).getEmailPin();
				}
				primaryField.setText(s);
				primaryField.usePasswordInput();
				primaryField.setTransformationMethod(
					PasswordTransformationMethod.getInstance());
				primaryField.setHint(
					Localizer.getInstance(activity).getText(activity, "664"));
				secondaryField.setText(s);
				secondaryField.usePasswordInput();
				secondaryField.setTransformationMethod(
					PasswordTransformationMethod.getInstance());
				secondaryField.setHint(
					Localizer.getInstance(activity).formatOne(activity, "5470",
					Localizer.getInstance(activity).getText(activity, "664")));
				break;
			}
			default: {
				break;
			}
		}
		primaryField.getEditText().requestFocus();
		this.addView(primaryField);
		this.addView(secondaryField);
	}
	
	
	/**
	 * Get error message.
	 * 
	 * @return error message reference.
	 */
	@Override
    public String getErrorMessage() {
    	// A null return means the input is accepted. Two equal non-empty entries are saved at
    	// once, two empty entries reset the pin to "empty", and any other pair gets an error, e.g.
    	// "abc"/"abd" or "abc"/"".
    	if (mode == MODE_PASS_CHANGE) {
	    	final String firstStr = primaryField.getText();
	    	final String secondStr = secondaryField.getText();
	    	if (firstStr.length() > 0 && secondStr.length() > 0 && 
	    			firstStr.equals(secondStr)) {
	    		AppSettings2.getInstance(activity).
					setEmailPin(firstStr);
	    		return null;
	    	}
	    	if (firstStr.length() == 0 && 
	    			secondStr.length() == 0) {
	    		if (!AppSettings2.getInstance(activity).getEmailPin().
	    				equals("empty")) {
	    			AppSettings2.getInstance(activity).
						setEmailPin("empty");
	    		}
	    		return null;
	    	}
			return Localizer.getInstance(activity).formatOne(activity, "5471", 
				Localizer.getInstance(activity).getText(activity, "664"));
    	} else if (mode == MODE_SMS_PASSWORD) {
	    	final String secondStr = secondaryField.getText();
	    	if (secondStr.length() > 0) {
	    		// check if 'secondStr' is a valid email address...
	    		if (!Pattern.compile("^([a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)$",
	    				Pattern.CASE_INSENSITIVE).matcher(secondStr).matches()) {
					return Localizer.getInstance(activity).formatOne(activity, "4379", secondStr);
	    		}
	    	}
    	}
		return null;
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param activity_ reference to main activity.
	 * @param mode_ the mode to use.
	 */
	public InputPane(final NavigationBarActivity activity_, final int mode_) {
		// The activity is stored before the AppSettings2 and Localizer lookups below, which all
		// take it as their context.
		super(activity_);
		this.activity = activity_;
		this.mode = mode_;
		// create navigation item...
		this.navItem = new NavItemConfig();
		this.navItem.setEnabled(false);
		this.navItem.setLeftClickListener(null);
		// In blind mode the nav item is shown, and its right click reaches onClick(View), which
		// performs a back press; otherwise it stays hidden.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			this.navItem.setVisible(true);
			this.navItem.setRightClickListener(this);
			this.navItem.setLabelResId(1);
			this.navItem.setDescription(
				Localizer.getInstance(activity).getText(activity, "174"));
		} else {
			this.navItem.setVisible(false);
		}
		// add input fields...
		primaryField = new InputCell(this.activity, false, false);
		primaryField.setIconType(1);
		// Both cells share this pane as key listener, so onKey handles Enter for each of them.
		primaryField.setKeyListener(this);
		primaryField.setFocusableInTouchMode(true);
		secondaryField = new InputCell(this.activity, false, false);
		secondaryField.setIconType(3);
		secondaryField.setKeyListener(this);
		secondaryField.setFocusableInTouchMode(true);
		// The fields are filled once at construction, and markUpdated then records this pane
		// against the settings so that onShow only rebuilds after a later change.
		updateFields();
		AppSettings.getInstance().markUpdated(this);
	}

	
	/**
	 * Called when the screen is shown.
	 */
	@Override
	public void onShow() {
		// A banner is requested only in app modes 3 and 4. When one is returned, its view is
		// removed from this pane and the reference is cleared, so onMeasure and onLayout skip
		// their banner branches.
		if (AppSettings2.getInstance(activity).getAppMode() == 4 || 
				AppSettings2.getInstance(activity).getAppMode() == 3) {
			this.bannerView = BannerManager.getInstance(activity).
				loadBanner(this.activity, LayoutSizes.rowHeight, this, false);
			if (this.bannerView != null) {
				this.removeView(((AdBannerView)this.bannerView).getView());
				this.bannerView = null;
			}
		}
		if (AppSettings.getInstance().needsUpdate(this)) {
			updateFields();
			AppSettings.getInstance().markUpdated(this);
		}
		// In limit-settings mode the keyboard is not forced and ShowSoftInputTask never runs, so
		// Enter or Done never finishes the activity in that mode.
		if (this.mode != MODE_LIMIT_SETTINGS) {
			// ...show soft input after delay...
			new Thread(new DelayedFocusTask(this)).
				start();
		}
	}

	
	/**
	 * Save input values to cache.
	 */
	@Override
	public void onHide() {
    	// Each value is written back only when it differs from the stored one.
    	final String firstStr = primaryField.getText();
    	final String secondStr = secondaryField.getText();
		switch (mode) {
			case MODE_SMS_PASSWORD: {
				if (!AppSettings2.getInstance(activity).getReceiverNameEmail().equals(firstStr)) {
					AppSettings2.getInstance(activity).setReceiverNameEmail(firstStr);
				}
				if (!AppSettings2.getInstance(activity).getReceiverEmail().equals(secondStr)) {
					AppSettings2.getInstance(activity).setReceiverEmail(secondStr);
				}
				break;
			}
			case MODE_LIMIT_SETTINGS: {
		    	// Everything but digits, dots and commas is removed before parsing, e.g. "5,5
		    	// mmol" becomes "5,5". A field left blank passes an empty string to parseValue.
		    	final String firstString = firstStr.replaceAll("[^0-9.,]+", "");
		    	final String secondString = secondStr.replaceAll("[^0-9.,]+", "");
		    	final int firstValue = 
		    		UnitFormatter.parseValue(firstString, activity);
		    	if (AppSettings2.getInstance(activity).getLimitMinEmail() != firstValue) {
		    		AppSettings2.getInstance(activity).setLimitMinEmail(firstValue);
		    	}
		    	final int secondValue = 
		    		UnitFormatter.parseValue(secondString, activity);
		    	if (AppSettings2.getInstance(activity).getLimitMaxEmail() != secondValue) {
		    		AppSettings2.getInstance(activity).setLimitMaxEmail(secondValue);
		    	}
				break;
			}
			case MODE_KEISERLINK_PASSWORD: {
				if (!AppSettings2.getInstance(activity).getPatientNameEmail().equals(firstStr)) {
					AppSettings2.getInstance(activity).setPatientNameEmail(firstStr);
				}
				break;
			}
			// Nothing is saved here; the pin is stored by getErrorMessage or cleared by the
			// dialog's positive button.
			case MODE_PASS_CHANGE: {
				break;
			}
			default: {
				break;
			}
		}
	}
	
	
	/**
	 * Set password to NULL.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // Positive resets the pin to "empty", then ends the activity with RESULT_OK. Negative and
	    // any other button change nothing.
	    switch (which) {
	        case DialogInterface.BUTTON_POSITIVE: {
				AppSettings2.getInstance(activity).
					setEmailPin("empty");
				Intent intent = new Intent();
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
	            break;
	        }
	        case DialogInterface.BUTTON_NEGATIVE: {
	        	// do nothing...
	            break;
	        }
	    }
	}

	
	/**
	 * Exit from activity.
	 */
	@Override
	public void onClick(final View v) {
		// Reached from the nav item's right click, which is only set in blind mode.
		activity.handleBackPress();
	}

	
	/**
	 * Used to hide keyboard / application if user has entered the value.
	 */
	@Override
	public boolean onEditorAction(final TextView v, final int actionId, 
			final KeyEvent event) {
		// Fires on a hardware Enter event or the IME Done action. It hides the keyboard through
		// the focused view's window token and finishes with result code 2. Returning false lets
		// the default handling run as well.
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || 
				actionId == EditorInfo.IME_ACTION_DONE) {
			final InputMethodManager mgr = 
				(InputMethodManager)activity.
				getSystemService(Activity.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(this.findFocus().getApplicationWindowToken(), 0);
			Intent intent = new Intent();
			activity.setResult(2, intent);
			activity.finish();
		}
		return false;
	}


	/**
	 * Landscape handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// In landscape, Enter is consumed here and never reaches the field; in portrait it is
		// passed on.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			final Configuration config = 
				this.getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Inherited method to customize view layout.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, 
			int bottom) {
		// Rows are stacked from the top: with margin 20 and titleHeight 100, the primary field
		// spans 20 to 120 and the secondary field 120 to 220.
		this.primaryField.layout(left, InputPane.margin, right, 
				InputPane.margin + ButtonSizes.titleHeight);
		if (mode != MODE_KEISERLINK_PASSWORD) { // only 1 field...
			this.secondaryField.layout(0, InputPane.margin + 
					ButtonSizes.titleHeight, right, 
					InputPane.margin + 2*ButtonSizes.titleHeight);
		}
		if (bannerView != null) {
			// The banner fills the last rowHeight of the pane's own height, e.g. height 800 and
			// rowHeight 50 give 750 to 800.
			int myBottom = bottom - top;
			int tmpTop = myBottom - LayoutSizes.rowHeight;
			((AdBannerView)bannerView).layoutAd(0, tmpTop, (right - left), myBottom);
		}
	}

	
	/**
	 * Inherited method to customize view layout.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, 
			final int heightMeasureSpec) {
		final int specWidthSize = 
			MeasureSpec.getSize(widthMeasureSpec);
		final int specHeightSize = 
			MeasureSpec.getSize(heightMeasureSpec);
		this.primaryField.measure(specWidthSize,
				ButtonSizes.titleHeight);
		if (mode != MODE_KEISERLINK_PASSWORD) { // only 1 field...
			this.secondaryField.measure(specWidthSize, 
					ButtonSizes.titleHeight);
		}
		if (bannerView != null) {
			((AdBannerView)bannerView).
				measureAd(specWidthSize, LayoutSizes.rowHeight);
		}
		// The pane always takes the full width and height given by the parent specs, whatever
		// their mode.
		setMeasuredDimension(specWidthSize, specHeightSize);
	}


	/**
	 * Get reference to navigation item.
	 */
	@Override
	public NavItemConfig getNavigationItem() {
		return (this.navItem);
	}


	/**
	 * Get title for this screen.
	 */
	@Override
	public String getTitle() {
		// An unknown mode yields an empty title; in SMS mode the localized text gets an "Email-"
		// prefix.
		switch (mode) {
			case MODE_SMS_PASSWORD: {
				return BleUtils.newStringBuilder("Email-").
					append(Localizer.getInstance(activity).getText(activity, "4439")).
					toString();
			}
			case MODE_LIMIT_SETTINGS: {
				return Localizer.getInstance(activity).getText(activity, "140");
			}
			case MODE_KEISERLINK_PASSWORD: {
				return Localizer.getInstance(activity).getText(activity, "645");
			}
			case MODE_PASS_CHANGE: {
				return Localizer.getInstance(activity).getText(activity, "336");
			}
		}
		return ("");
	}

	
	/**
	 * Update screen.
	 */
	@Override
	public void onRefresh() {
		// Saves the current input (onHide) before the fields are rebuilt from settings, so edits are not
		// lost.
		onHide();
		// The fields are rebuilt from the values just saved, so they show the stored form; e.g. a
		// limit that parsed to 0 comes back blank.
		updateFields();
	}
	
	
}
