/*
 * Lets the user pick one entry from a list of check cells, optionally with a four-character PIN,
 * and reports the result to the static resultHandler when the screen hides. A ContentLayout inside
 * a ScrollView draws the rows. The scroll area is shortened by the number pad height, and the pad,
 * created only when there is no physical keyboard, sits below it. The right nav button sets mode
 * 2, which skips validation and sends an empty request. Otherwise getErrorMessage requires a
 * checked option and a PIN of at least four characters, and onHide sends the 1-based selection
 * together with the PIN.
 */
package com.fennenex.app.gui.devices;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;

import com.fennenex.app.gui.lib.LimitedKeyListener;
import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.BleUtils;

public class SelectionView extends NavigationScreen implements View.OnClickListener,
		View.OnFocusChangeListener {

	/**
	 * 1 for a normal exit, 2 after the right nav button; 2 disables validation and leaves the
	 * request empty.
	 */
	private int mode = 1;

	private NavigationBarActivity activity;

	private ScrollView scrollView;

	private ContentLayout contentLayout;

	/**
	 * Package-visible so ContentLayout can read it.
	 */
	boolean hasPin;

	LabelledEditCell pinField;

	private LimitedKeyListener keyboardHelper;

	NumPadView keyboardView;

	/**
	 * Twenty density-independent pixels converted to pixels, for example 40 at density 2; fixed
	 * once per class load.
	 */
	static final int spacing = (int) (20 * BleUtils.getDisplayMetrics().density);

	CheckCell[] options;

	/**
	 * Shared by all instances; onHide calls it directly, so it must be assigned before the screen
	 * hides.
	 */
	public static BleConnectionListener resultHandler;

	private NavItemConfig navBar;

	@SuppressLint("InlinedApi")
	public SelectionView(NavigationBarActivity activity, String[] toOptions,
			boolean hasPin) {
		super(activity);
		this.activity = activity;
		this.hasPin = hasPin;

		/*
		 * Setup navigation items
		 */
		navBar = new NavItemConfig();
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navBar.setEnabled(true);
			navBar.setLeftClickListener(this);
			navBar.setIconResId(1);
			navBar.setTitle(Localizer.getInstance(this.activity).getText(
					this.activity, "174"));
		}
		// The right button appears only for short lists; 7 options show it, 8 do not.
		if (toOptions.length < 8) {
			navBar.setVisible(true);
			navBar.setRightClickListener(this);
			navBar.setLabelResId(2);
			navBar.setDescription("");
		}

		options = new CheckCell[toOptions.length];

		scrollView = new ScrollView(this.activity);
		contentLayout = new ContentLayout(this, this.activity);
		for (int i = 0; i < toOptions.length; i++) {
			options[i] = new CheckCell(activity);
			options[i].setOnClickListener(this);
			options[i].setText(toOptions[i]);
			int numberOfOptions = toOptions.length;
			// Icon types by position. The first row uses 1, or 4 when it is the only row and no
			// PIN follows; the last row uses 3 when no PIN follows; every other row uses 2. Three
			// options without a PIN give 1, 2, 3; with a PIN they give 1, 2, 2 and the PIN cell
			// takes 3.
			if (i == 0) {
				if (numberOfOptions == 1 && !hasPin) {
					options[i].setIconType(4);
				} else {
					options[i].setIconType(1);
				}
			} else if (i == numberOfOptions - 1 && !hasPin) {
				options[i].setIconType(3);
			} else {
				options[i].setIconType(2);
			}
			contentLayout.addView(options[i]);
		}
		if (hasPin) {
			pinField = new LabelledEditCell(activity, true);
			pinField.setIconType(3);
			pinField.getEditText().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			contentLayout.addView(pinField);

			// The on-screen pad exists only without a physical keyboard, and its listener limits
			// entry to 4 characters.
			if (!UnitFormatter.hasPhysicalKeyboard()) {
				keyboardHelper = new LimitedKeyListener();
				keyboardHelper.setMaxLength(4);
				keyboardView = new NumPadView(this.activity);
				keyboardView.setOnKeyboardActionListener(keyboardHelper);
				keyboardHelper.setInputLocked(true);
			}
			// Without a pad no helper exists, so the field is left to the physical keyboard.
			if (keyboardHelper != null) {
				keyboardHelper.setEditText(pinField.getEditText());
			}
			pinField.setLabel("PIN");
			pinField.setHint("[0000]");
		}
		scrollView.addView(contentLayout);
		addView(scrollView);
	}

	@Override
	public void onShow() {
		if (keyboardView != null) {
			// Removing before adding keeps the pad from being added twice when the screen is shown
			// again, and puts it last among the children.
			removeView(keyboardView);
			addView(keyboardView);
		}
	}

	@Override
	public void onHide() {
		// A request is sent in both modes, so the handler always gets a call on hide.
		SyncRequest request = new SyncRequest();
		if (mode != 2) {
			int selection = -1;
			// The first checked cell wins and is reported 1-based, so the third cell gives 3; with
			// nothing checked the value stays -1.
			for (int i = 0; i < options.length; i++) {
				if (options[i].isChecked()) {
					selection = i + 1;
					break;
				}
			}
			if (hasPin) {
				request.setTitle(pinField.getText());
			}
			request.setLowThreshold(selection);
		}
		resultHandler.onRecord(request);
	}

	@Override
	public void onClick(View view) {
		if (view == activity.getContentView().getLeftButton()) {
			mode = 1;
			activity.handleBackPress();
		} else if (view == activity.getContentView().getRightButton()) {
			// The return skips the option loop, so a right-button click leaves the selection
			// untouched.
			mode = 2;
			activity.handleBackPress();
			return;
		} else {
			// Selects the clicked cell, then deselects every other one, so at most one cell stays
			// selected.
			for (int i = 0; i < options.length; i++) {
				if (options[i] == view) {
					options[i].setSelected(true);
					break;
				}
			}
			for (int i = 0; i < options.length; i++) {
				if (options[i] != view) {
					options[i].setSelected(false);
				}
			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		int keyboardHeight;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			keyboardHeight = NumPadView.landscapePadHeight;
		} else {
			keyboardHeight = NumPadView.portraitPadHeight;
		}
		// The scroll area stops keyboardHeight above the bottom, leaving room for the pad.
		scrollView.layout(left, 0, right, bottom - top - keyboardHeight);
		int itemHeight = DrawableCache.getBlackCellMiddleBlank().getHeight();
		// Height is two spacings plus one row per option and one more for the PIN slot, which is
		// reserved even without a PIN. With 3 options, a row height of 80 and spacing 40, that is
		// 80 + 4 × 80 = 400.
		contentLayout.layout(0, 0, right - left, spacing + spacing
				+ (options.length + 1) * itemHeight);
		if (keyboardView != null) {
			keyboardView.layout(0, bottom - top - keyboardHeight, right - left,
					bottom - top);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		int keyboardHeight;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			keyboardHeight = NumPadView.landscapePadHeight;
		} else {
			keyboardHeight = NumPadView.portraitPadHeight;
		}
		// Uses the same sizes as onLayout so the measured and laid-out bounds match.
		scrollView.measure(width, height - keyboardHeight);
		int itemHeight = DrawableCache.getBlackCellMiddleBlank().getHeight();
		contentLayout.measure(width,
				(spacing + spacing + (options.length + 1) * itemHeight));
		if (keyboardView != null) {
			keyboardView.measure(width, keyboardHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public String getErrorMessage() {
		// A right-button exit passes without any checks.
		if (mode == 2) {
			return null;
		}
		if (hasPin) {
			// A missing PIN, or one shorter than 4 characters, fails before the option check.
			if ((pinField.getText() == null)
					|| (pinField.getText().length() < 4)) {
				return Localizer.getInstance(activity).formatOne(
						activity,
						"694",
						"PIN");
			}
		}
		int first = -1;
		for (int i = 0; i < options.length; i++) {
			if (options[i].isChecked()) {
				first = i;
				break;
			}
		}
		// No checked option yields the same message template, filled with text "26" instead of
		// "PIN".
		if (first == -1) {
			return Localizer.getInstance(activity)
					.formatOne(
							activity,
							"694",
							Localizer.getInstance(activity).getText(activity,
									"26"));
		}
		return null;
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navBar;
	}

	@Override
	public String getTitle() {
		return Localizer
				.getInstance(activity).getText(activity, "5203");
	}

	@Override
	public void onRefresh() {
	}

}
