/*
 * Builds a data-entry screen of four stacked rows: a code or PIN field, a height field, a toggle
 * between two labels, and a date row. When the screen is hidden, the values go into a SyncRequest
 * that is handed to the static sender. Device types 19 and 17 take a four-digit PIN, and every
 * other type takes a three-character code. Without a physical keyboard a NumPadView is built. In
 * PIN mode it stays attached and writes into the code field. Otherwise it is attached only while
 * the height field has focus. getErrorMessage validates the rows, and onRefresh discards all
 * children and runs buildViews again.
 */
package com.fennenex.app.gui.devices;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LimitedKeyListener;
import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.app.gui.lib.fields.IconLabelRow;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.text.Localizer;

public class DeviceEntryView extends NavigationScreen implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {

	//receives the entered data
	//If this is null immediately sendData will not be successful
	public static BleConnectionListener sender;
	/**
	 * Ten density-independent pixels converted to pixels once, when the class loads: at density
	 * 2.0 this is 20 px of top spacing.
	 */
	private static final int margin = (int) (10 * BleUtils.getDisplayMetrics().density);
	private NumPadView keyboard;
	private LimitedKeyListener keyboardListener;
	/**
	 * True when no physical keyboard is reported; it decides whether the NumPadView and its
	 * LimitedKeyListener exist at all.
	 */
	private boolean useCustomKeyboard;
	/**
	 * Device type; the values 19 and 17 switch every length rule, label and request field to PIN
	 * handling.
	 */
	private int type;
	private NavItemConfig navBarItems;
	KeyValueRow dateButton = null;
	/**
	 * Package-visible and not assigned in this class; onHide sends it as the request's min range,
	 * which stays 0 unless it is set from outside.
	 */
	int selectedIndex;
	private IconLabelRow toggleButton = null;
	private LabelledEditCell heightField = null;
	private LabelledEditCell codeField = null;
	private boolean male = true;
	/**
	 * Set in onClick just before the date dialog opens; while it is true, further clicks on the
	 * date row are ignored.
	 */
	boolean dialogOpen = false;
	//is true if PIN will be entered via custom KeyboardView which is locked to this view
	private boolean pinMode = false;

	NavigationBarActivity activity;

	/**
	 * type and useCustomKeyboard must be set before buildViews, because it reads both to choose
	 * PIN mode, input types and filters.
	 */
	public DeviceEntryView(NavigationBarActivity activity, int devType) {
		super(activity);
		this.activity = activity;
		this.type = devType;
		useCustomKeyboard = !(UnitFormatter.hasPhysicalKeyboard());
		navBarItems  = new NavItemConfig();
		buildViews();
	}

	/**
	 * Runs from the constructor and from onRefresh after removeAllViews, so each call creates
	 * fresh rows and listeners.
	 */
	private void buildViews() {
		// In blind mode the navigation item is shown and routes its right click to this view's
		// onClick.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navBarItems.setVisible(true);
			navBarItems.setRightClickListener(this);
			navBarItems.setLabelResId(1);
			navBarItems.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
		} else {
			navBarItems.setVisible(false);
		}

		//pinMode active only if custom keyboard required and activated
		pinMode = (useCustomKeyboard && (type == 19 || type == 17));

		codeField = new LabelledEditCell(activity, pinMode);
		codeField.setLabelFocusable(false);
		codeField.getEditText().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		codeField.setIconType(1);

		// Outside PIN mode an InputFilter caps the code length at 4 for types 19 and 17 and at 3
		// otherwise; in PIN mode onKey and the keypad's max length do the limiting instead.
		if (!pinMode) {
			InputFilter idFilter;
			if (type == 19 || type == 17) {
				idFilter = new InputFilter.LengthFilter(4);
			} else {
				idFilter = new InputFilter.LengthFilter(3);
			}
			codeField.getEditText().setFilters(new InputFilter[] {idFilter});
		} else {
			codeField.getEditText().setOnKeyListener(this);;
		}

		//if no hard keyboard is available and the field is editable show custom keyboard on focus
		if (useCustomKeyboard) {
			codeField.getEditText().setOnFocusChangeListener(this);
		}

		if (type == 19 || type == 17) {
			codeField.setHint("[0000]");
			codeField.setLabel("PIN");
		} else {
			codeField.setHint("[ABC]");
			codeField.setLabel(Localizer.getInstance(activity).getText(activity, "26"));
		}
		addView(codeField);

		heightField = new LabelledEditCell(activity, useCustomKeyboard);
		heightField.setLabelFocusable(false);
		heightField.setHint("[cm]");
		heightField.setIconType(2);
		heightField.getEditText().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		//if no hard keyboard is available and the field is editable show custom keyboard on focus
		if (useCustomKeyboard) {
			heightField.getEditText().setOnFocusChangeListener(this);
		}

		heightField.setLabel(Localizer.getInstance(activity).getText(activity, "347"));
		addView(heightField);

		// The label follows male: "348" while it is true and "349" otherwise; onClick flips it.
		toggleButton = new IconLabelRow(activity, true);
		toggleButton.setIconType(2);
		toggleButton.setOnClickListener(this);
		toggleButton.setIconType(2);
		toggleButton.setLabel(Localizer.getInstance(activity).getText(activity, male ? "348" : "349"));
		addView(toggleButton);

		// Its right text is what getErrorMessage checks to decide whether a date was chosen.
		dateButton = new KeyValueRow(activity);
		dateButton.setOnClickListener(this);
		dateButton.setIconType(3);
		dateButton.setLeftText(Localizer.getInstance(activity).getText(activity, "5022"));
		addView(dateButton);

		if (useCustomKeyboard) {
			keyboardListener = new LimitedKeyListener();
			keyboard = new NumPadView(activity);
			keyboard.setOnKeyboardActionListener(keyboardListener);
			//lock the input to the custom keyboard
			keyboardListener.setInputLocked(true);
			//in PIN mode the custom keyboard writes into the code field
			if (pinMode) {
				keyboardListener.setEditText(codeField.getEditText());
				codeField.getEditText().requestFocus();
			} else {
				// Without PIN mode the code field uses the system keyboard, which onFocusChange
				// shows and hides.
				codeField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
			}
		} else {
			// With a physical keyboard, PIN types get numeric input and others get text input,
			// onKey filters the code field's keys, and height is capped at three numeric
			// characters.
			if (type == 19 || type == 17) {
				codeField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			} else {
				codeField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
			}
			codeField.getEditText().setOnKeyListener(this);
			heightField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			heightField.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});

		}
	}

	@Override
	protected void onLayout(boolean changedSize, int left, int top, int right, int bottom) {
		// Rows are laid out only when the size changes, stacked from the margin down, each one
		// titleHeight tall. The y += in each call is evaluated after y is passed as the top, so
		// with a margin of 20 and titleHeight 100 the rows span 20–120, 120–220, 220–320 and
		// 320–420.
		if (changedSize) {
			//layout all views
			int y = margin;
			codeField.layout(0, y, right, y += ButtonSizes.titleHeight);
			heightField.layout(0, y, right, y += ButtonSizes.titleHeight);
			toggleButton.layout(0, y, right, y += ButtonSizes.titleHeight);
			dateButton.layout(0, y, right, y += ButtonSizes.titleHeight);
			if (keyboard != null) {
				int height;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					height = NumPadView.landscapePadHeight;
				} else {
					height = NumPadView.portraitPadHeight;
				}
				// Coordinates are relative to this view, so bottom-top is its own height and the
				// keypad sits against its lower edge.
				keyboard.layout(0, bottom-top-height, right-left, bottom-top);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		dateButton.measure(parentWidth, ButtonSizes.titleHeight);
		toggleButton.measure(parentWidth, ButtonSizes.titleHeight);
		codeField.measure(parentWidth, ButtonSizes.titleHeight);
		heightField.measure(parentWidth, ButtonSizes.titleHeight);

		// This view always takes the full size offered by the parent specs, whatever its rows
		// need.
		this.setMeasuredDimension(parentWidth, parentHeight);
		if (keyboard != null) {
			int height;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				height = NumPadView.landscapePadHeight;
			} else {
				height = NumPadView.portraitPadHeight;
			}
			keyboard.measure(parentWidth, height);
		}
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "26");
	}

	@Override
	public void onClick(View view) {
		// The left navigation button acts as back.
		if (view == activity.getContentView().getLeftButton()) {
			activity.handleBackPress();
		} else if (view == toggleButton) {
			male = !male;
			if (male) {
				toggleButton.setLabel(Localizer.getInstance(activity).getText(activity, "348"));
			} else {
				toggleButton.setLabel(Localizer.getInstance(activity).getText(activity, "349"));
			}
		} else if (view == dateButton) {
			if (dialogOpen) {
				return;
			} else {
				dialogOpen = true;
			}
			// The dialog starts at 1 January 1990 (month 0 is January), and being non-cancelable
			// it can't be dismissed by back or an outside touch.
			DatePickerDialog dp = new DatePickerDialog(activity, new DatePickListener(this), 1990, 0, 1);
			dp.setCancelable(false);
			dp.setOnDismissListener(new DismissListener(this));
			dp.updateDate(1990, 0, 1);
			dp.show();
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		//only back, the digit keys and delete pass through
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_0 &&
				keyCode != KeyEvent.KEYCODE_1 && keyCode != KeyEvent.KEYCODE_2 &&
				keyCode != KeyEvent.KEYCODE_3 && keyCode != KeyEvent.KEYCODE_4 &&
				keyCode != KeyEvent.KEYCODE_5 && keyCode != KeyEvent.KEYCODE_6 &&
				keyCode != KeyEvent.KEYCODE_7 && keyCode != KeyEvent.KEYCODE_8 &&
				keyCode != KeyEvent.KEYCODE_9 && keyCode != KeyEvent.KEYCODE_DEL) {
			return true;
		}
		EditText edit = (EditText) view;
		EditText text = null;

		//the code field is limited to four digits for PIN devices, other fields to three
		if (edit == codeField.getEditText()) {
			if ((type == 19 || type == 17) && edit.getText().length() == 4) {
				text = edit;
			}
		} else if (edit.getText().length() == 3) {
			text = edit;
		}
		//at the maximum length only back and delete still pass
		if (text != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
				return false;
			}
			return true;
		}

		return false;
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return navBarItems;
	}

	@Override
	public void onShow() {
		if (keyboard != null) {
			// The keypad is removed first because addView fails for a view that already has a
			// parent. It is then re-added only in PIN mode; otherwise it appears with height
			// focus.
			removeView(keyboard);
			if (pinMode) {
				addView(keyboard);
			}
		}
		// The alert is shown every time this screen appears, with an empty argument for both
		// formatted texts.
		AlertManager.showSimpleAlert(Localizer.getInstance(activity).formatOne(activity,
				"4461", ""), Localizer.getInstance(activity).formatOne(activity,
						"5593", ""));
		codeField.getEditText().requestFocus();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view == codeField.getEditText()) {
			//without PIN mode the system keyboard is shown and hidden with the focus
			if (!pinMode) {
				if (hasFocus) {
					((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(findFocus(), InputMethodManager.SHOW_FORCED);
				} else {
					((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(codeField.getEditText().getApplicationWindowToken(), 0);
				}
			} else {
				// In PIN mode losing focus changes nothing; on gaining focus the keypad is
				// redirected back to the code field with a limit of 4.
				if (!hasFocus || keyboardListener == null) {
					return;
				}
				LimitedKeyListener constr = keyboardListener;
				constr.setEditText((EditText) view);
				constr.setMaxLength(4);
			}
		} else if (view == heightField.getEditText()) {
			// Outside PIN mode the keypad is added on focus and removed on focus loss. In PIN mode
			// it is already attached from onShow and is only pointed at this field.
			if (hasFocus) {
				if (useCustomKeyboard && !pinMode) {
					addView(keyboard);
				}
			} else {
				if (useCustomKeyboard && !pinMode) {
					removeView(keyboard);
				}
				return;
			}
			if (keyboardListener == null) {
				return;
			}
			LimitedKeyListener constr = keyboardListener;
			constr.setEditText((EditText) view);
			//the next statement sets the maximum length of the height field to 3
			constr.setMaxLength(3);
		}
	}

	/**
	 * Passes the entered values to the sender.
	 */
	@Override
	public void onHide() {
		SyncRequest request = new SyncRequest();
		// parseInt throws NumberFormatException if the height text is empty or not an integer, so
		// this relies on the field holding digits.
		request.setHighThreshold(Integer.parseInt(heightField.getEditText().getText().toString()));
		//switch code field depending on device type
		if (type == 19 || type == 17) {
			request.setTitle(codeField.getEditText().getText().toString());
		} else {
			request.setSubtitle(codeField.getEditText().getText().toString());
		}
		request.setEnabled(!male); // the drivers read "enabled" as a female user
		request.setMinRange(selectedIndex);
		// sender is static, so all instances share it and the last assignment decides who receives
		// the request; if it is null, this call throws a NullPointerException.
		sender.onRecord(request);
	}

	@Override
	public String getErrorMessage() {
		//PIN devices need a four digit code, all others a three letter code
		if (type == 19 || type == 17) {
			if (codeField.getEditText().getText().length() != 4) {
				return Localizer.getInstance(activity).formatOne(activity, "694", "PIN");
			}
		} else {
			if (codeField.getEditText().getText().length() != 3) {
				return Localizer.getInstance(activity).formatOne(activity, "694",
						Localizer.getInstance(activity).getText(activity, "26"));
			}
		}
		// Height must have 2 or 3 characters: "75" and "180" pass, "5" is rejected.
		if (heightField.getEditText().getText().length() < 2 || heightField.getEditText().getText().length() > 3) {
			return Localizer.getInstance(activity).formatOne(activity, "694",
					Localizer.getInstance(activity).getText(activity, "347"));
		}
		//check whether date string is empty
		if (dateButton.getRightText() == null || dateButton.getRightText().length() == 0) {
			return Localizer.getInstance(activity).formatOne(activity, "694",
					Localizer.getInstance(activity).getText(activity, "5022"));
		}
		return null;
	}

	@Override
	public void onRefresh() {
		// Every child, including the keypad, is discarded and recreated. male survives, so the
		// toggle label stays consistent, but the new date row starts without the chosen date text.
		removeAllViews();
		buildViews();
	}
}
