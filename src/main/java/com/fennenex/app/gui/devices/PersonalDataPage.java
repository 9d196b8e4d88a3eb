/*
 * Collects personal body data and forwards it through a SyncRequest. Only the rows whose ids
 * appear in fieldIds are built: 1 height, 0 weight, 3 the ageField, 2 the sex toggle and 4 the
 * birthday row. Without a physical keyboard, a NumPadView pinned to the bottom types into
 * whichever numeric field has focus. With a physical keyboard, each numeric field gets number
 * input and onKey filters its keys. getErrorMessage checks the typed lengths. onHide packs the
 * values, the sex flag and mode into a request for the static dataSink, which must be assigned
 * before the page is hidden.
 */
package com.fennenex.app.gui.devices;

import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fennenex.lib.BleUtils;
import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.app.gui.lib.LimitedKeyListener;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.app.gui.lib.fields.IconLabelRow;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.LabelledEditCell;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.devices.ble.beurer.BleConnectionListener;
import com.fennenex.lib.text.Localizer;

public class PersonalDataPage extends NavigationScreen implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {
	/**
	 * Static, so it is shared by every instance; onHide dereferences it without a check.
	 */
	public static BleConnectionListener dataSink; 
	private static final int margin = (int)(BleUtils.getDisplayMetrics().density * 10.0f);
	/**
	 * Sent as the request's min range in onHide.
	 */
	int mode;
	KeyValueRow birthdayButton = null;
	private IconLabelRow sexToggle = null;
	private LabelledEditCell heightField = null;
	private LabelledEditCell weightField = null;
	private LabelledEditCell ageField = null;
	
	private boolean male = true;
	/**
	 * Blocks a second date picker; it is set to true just before a picker opens.
	 */
	boolean dialogShown = false;
	/**
	 * Stays true until any accepted key is typed into the ageField; while it is true, each sex
	 * toggle overwrites that field with 65 or 75.
	 */
	private boolean autoFill = true;
	private NavItemConfig navMenu;
	NavigationBarActivity activity;
	private boolean useCustomKeyboard;
	private NumPadView keyboard;
	private LimitedKeyListener keyboardListener;
	private int[] fieldIds;

	public PersonalDataPage(NavigationBarActivity a, int[]fields) {
		super(a);
		activity = a;
		this.fieldIds = fields;
		// The on-screen number pad is used only when the device has no physical keyboard.
		useCustomKeyboard = !UnitFormatter.hasPhysicalKeyboard();
		navMenu = new NavItemConfig();
		
		buildViews();
	}
	
	/**
	 * Linear scan over the requested ids; repeated ids still match.
	 */
	private boolean contains(int i) {
		for (int field : fieldIds) {
			if (field == i) return true;
		}
		
		return false;
	}
	
	private void buildViews() {
		if (AppSettings2.getInstance(activity).isBlindMode()) {
			navMenu.setVisible(true);
			navMenu.setRightClickListener(this);
			navMenu.setLabelResId(1);
			navMenu.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
		} else {
			navMenu.setVisible(false);
		}
		// order counts the rows built so far and picks each row's icon type: 1 for the first row,
		// 3 when order equals fieldIds.length, otherwise 2. With fields {0, 2}, weight gets order
		// 1 and type 1, and sex gets order 2, which equals the length, so type 3.
		int order = 0;
		int firstEntry = Integer.MAX_VALUE;
		int lastEntry = Integer.MIN_VALUE;
		for (int type : fieldIds) {
			if (type < firstEntry) {
				firstEntry = type;
			}
			
			if (type > lastEntry) {
				lastEntry = type;
			}
		}
		
		
		// Height is built first when present, so it always takes the first-row icon type.
		if(contains(1)) {
			order++;
			heightField = new LabelledEditCell(activity, useCustomKeyboard);
			heightField.setLabelFocusable(false);
			heightField.setHint("[cm]");
			heightField.setIconType(1);
			heightField.getEditText().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			if (useCustomKeyboard) {
				heightField.getEditText().setOnFocusChangeListener(this);
			}
			heightField.setLabel(Localizer.getInstance(activity).getText(activity, "347"));
			addView(heightField);
		}
		if(contains(0)) {
			order++;
			weightField = new LabelledEditCell(activity, useCustomKeyboard);
			weightField.setLabelFocusable(false);
			weightField.setHint("[kg]");
			weightField.getEditText().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			if (order == 1) {
				weightField.setIconType(1);
			} else if (order == fieldIds.length) {
				weightField.setIconType(3);
			} else {
				weightField.setIconType(2);
			}
			if (useCustomKeyboard) {
				weightField.getEditText().setOnFocusChangeListener(this);
			}
			weightField.setLabel(Localizer.getInstance(activity).getText(activity, "111"));
			addView(weightField);
		}
		
		if(contains(3)) {
			order++;
			ageField = new LabelledEditCell(activity, useCustomKeyboard);
			ageField.setLabelFocusable(false);
			ageField.setHint("[cm]");
			ageField.setText("65");
			ageField.getEditText().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			if (order == 1) {
				ageField.setIconType(1);
			} else if (order == fieldIds.length) {
				ageField.setIconType(3);
			} else {
				ageField.setIconType(2);
			}
			if (useCustomKeyboard) {
				ageField.getEditText().setOnFocusChangeListener(this);
			}
			ageField.setLabel(Localizer.getInstance(activity).getText(activity, "5602"));
			addView(ageField);
		}
		
		if(contains(2)) {
			order++;
			sexToggle = new IconLabelRow(activity, true);
			sexToggle.setIconType(2);
			sexToggle.setOnClickListener(this);
			if (order == 1) {
				sexToggle.setIconType(1);
			} else if (order == fieldIds.length) {
				sexToggle.setIconType(3);
			} else {
				sexToggle.setIconType(2);
			}
			sexToggle.setLabel(Localizer.getInstance(activity).getText(activity, "4350"));
			addView(sexToggle);
		}
		
		// The birthday row does not advance order and always uses icon type 3.
		if (contains(4)){
			birthdayButton = new KeyValueRow(activity);
			birthdayButton.setOnClickListener(this);
			birthdayButton.setIconType(3);
			birthdayButton.setLeftText(Localizer.getInstance(activity).getText(activity, "5022"));
			
			addView(birthdayButton);
		}
		
		// Focus and number-pad input go to the first numeric field present, in the order height,
		// weight, ageField. When none is present the method returns early, but the keyboard
		// already exists, so onShow still adds it.
		if (useCustomKeyboard) {
			keyboardListener = new LimitedKeyListener();
			keyboard = new NumPadView(activity);
			keyboard.setOnKeyboardActionListener(keyboardListener);
			keyboardListener.setInputLocked(true);
			if (contains(1)) {
				keyboardListener.setEditText(heightField.getEditText());
				heightField.getEditText().requestFocus();
			}
			else if (contains(0)){
				keyboardListener.setEditText(weightField.getEditText());
				weightField.getEditText().requestFocus();
			}
			else if (contains(3)){
				keyboardListener.setEditText(ageField.getEditText());
				ageField.getEditText().requestFocus();
			}
			else {
				return;
			}
		} else {
			// Each numeric field that was built gets digit input and the onKey length filter.
			if (contains(1)) {
				heightField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
				heightField.getEditText().setOnKeyListener(this);
			}
			
			if (contains(0)) {
				weightField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
				weightField.getEditText().setOnKeyListener(this);
			}
			
			if (contains(3)) {
				ageField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
				ageField.getEditText().setOnKeyListener(this);
			}
		}
	}

	@Override
	public void onShow() {
		// The keyboard is removed before it is added again, because Android refuses to add a view
		// that already has a parent; re-adding it also puts it last, so it is drawn above the
		// rows.
		if (keyboard != null) {
			removeView(keyboard);
			addView(keyboard);
		}
		
		// This alert appears every time the page is shown.
		AlertManager.showSimpleAlert(Localizer.getInstance(activity).formatOne(activity, "4461", ""), Localizer.getInstance(activity).formatOne(activity, "5593", ""));
	}
	
	@Override
	public void onHide() {
		SyncRequest request = new SyncRequest();
		// Values are taken as typed text, and parseInt throws on empty or non-digit text.
		// getErrorMessage checks only the lengths of the fields that were built, and this method
		// reads each of the three fields that was built.
		if (heightField != null) request.setHighThreshold(Integer.parseInt(heightField.getEditText().getText().toString()));
		if (weightField != null) request.setTargetValue(Integer.parseInt(weightField.getEditText().getText().toString()));
		if (ageField != null) request.setAlarmLevel(Integer.parseInt(ageField.getEditText().getText().toString()));
		request.setEnabled(!male); // the drivers read "enabled" as a female user
		request.setMinRange(mode);
		dataSink.onRecord(request);
	}
	
	@Override
	public void onClick(View v) {
		// The right navigation button exists only in blind mode and acts as back.
		if (v == activity.getContentView().getRightButton()) {
			activity.handleBackPress();
		} else if (v == sexToggle) {
			// The assignment flips male, and the test reads the new value. Starting from true, the
			// first tap makes it false, so the row shows label 4349 and, while autoFill holds, the
			// ageField becomes 75; the next tap restores 4350 and 65.
			if (male = !male) {
				sexToggle.setLabel(Localizer.getInstance(activity).getText(activity, "4350"));
				if (!autoFill || ageField == null) {
					return;
				}
				ageField.getEditText().setText("65");
			} else {
				sexToggle.setLabel(Localizer.getInstance(activity).getText(activity, "4349"));
				if (!autoFill || ageField == null) {
					return;
				}
				ageField.getEditText().setText("75");
			}
		} else if (v == birthdayButton) {
			if (dialogShown) {
				// don't create another dialog
				return;
			}
			
			// The picker always opens on 1 January 1990; DatePickerDialog months count from 0.
			int year = 1990;
			int month = 0;
			int day = 1;
			
			dialogShown = true;
			DatePickerDialog dialog = new DatePickerDialog(activity, new DateSetHandler(this), year, month, day);
			// Not cancelable, so the picker closes only through its own buttons, after which the
			// dismiss handler runs.
			dialog.setCancelable(false);
			dialog.setOnDismissListener(new DismissHandler(this));
			dialog.updateDate(year, month, day);
			dialog.show();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			keyboardListener.setEditText((EditText) v);
			// Registered only when the number pad is in use, so keyboardListener is set here. The
			// limit is 2 digits for the ageField and 3 for the others, the same maximum lengths
			// that getErrorMessage accepts.
			keyboardListener.setMaxLength(ageField != null && v == ageField.getEditText() ? 2 : 3);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only back, digits and delete reach the field; returning true consumes and drops every
		// other key.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_0
				|| keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_3
				|| keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_5	|| keyCode == KeyEvent.KEYCODE_6
				|| keyCode == KeyEvent.KEYCODE_7 || keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_9
				|| keyCode == KeyEvent.KEYCODE_DEL) {
			EditText text = (EditText) v;
			if (ageField != null && text == ageField.getEditText()) {
				autoFill = false;
				// At the limit (2 characters here, 3 in the other fields) digit keys are consumed,
				// while back and delete still pass. Any allowed key in the ageField also switches
				// autoFill off.
				if (text.getText().length() == 2 && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DEL) {
					return true;
				}
			} else {
				if (text.getText().length() == 3 && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DEL) {
					return true;
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout runs only when the bounds changed. Built rows are stacked from the margin in the
		// order height, weight, sex, ageField, birthday, each titleHeight tall. With margin 20,
		// titleHeight 100 and all five rows present, the rows span 20–120, 120–220, 220–320,
		// 320–420 and 420–520.
		if (changed) {
			int top = margin;
			if (heightField != null) {
				int height = ButtonSizes.titleHeight;
				heightField.layout(0, top, r, top + height);
				top += height;
			}
			if (weightField != null) {
				int height = ButtonSizes.titleHeight;
				weightField.layout(0, top, r, top + height);
				top += height;
			}
			if (sexToggle != null) {
				int height = ButtonSizes.titleHeight;
				sexToggle.layout(0, top, r, top + height);
				top += height;
			}
			if (ageField != null) {
				int height = ButtonSizes.titleHeight;
				ageField.layout(0, top, r, top + height);
				top += height;
			}
			if (birthdayButton != null) {
				int height = ButtonSizes.titleHeight;
				birthdayButton.layout(0, top, r, top + height);
			}
			
			// The pad is pinned to the bottom edge, and its height depends on the current
			// orientation.
			if (keyboard != null) {
				int padHeight = NumPadView.portraitPadHeight;
				
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					padHeight = NumPadView.landscapePadHeight;
				keyboard.layout(0, b - t - padHeight, r - l, b - t);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Every built row is measured.
		if (birthdayButton != null) birthdayButton.measure(width, ButtonSizes.titleHeight);
		
		if (ageField != null) ageField.measure(width, ButtonSizes.titleHeight);
		
		if (sexToggle != null) sexToggle.measure(width, ButtonSizes.titleHeight);
		
		if (weightField != null) weightField.measure(width, ButtonSizes.titleHeight);
		
		if (heightField != null) heightField.measure(width, ButtonSizes.titleHeight);

		setMeasuredDimension(width, height);
		
		if (keyboard != null) {
			int padHeight = NumPadView.portraitPadHeight;
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				padHeight = NumPadView.landscapePadHeight;
			keyboard.measure(width, padHeight);
		}
	}
	
	@Override
	public String getErrorMessage() {
		if (contains(1) && (heightField.getEditText().getText().length() < 2 || heightField.getEditText().getText().length() > 3)) {
			return Localizer.getInstance(this.activity).formatOne(this.activity, "694", Localizer.getInstance(this.activity).getText(this.activity, "347"));
		}
		
		if (contains(0) && (weightField.getEditText().getText().length() < 2 || weightField.getEditText().getText().length() > 3)) {
			return Localizer.getInstance(this.activity).formatOne(this.activity, "694", Localizer.getInstance(this.activity).getText(this.activity, "111"));
		}

		if (contains(3) && ageField.getEditText().getText().length() != 2) {
			return Localizer.getInstance(this.activity).formatOne(this.activity, "694", Localizer.getInstance(this.activity).getText(this.activity, "5602"));
		}
		
		if (contains(4) && (birthdayButton.getRightText() == null || birthdayButton.getRightText().length() == 0)) {
			return Localizer.getInstance(this.activity).formatOne(this.activity, "694", Localizer.getInstance(this.activity).getText(this.activity, "5022"));
		}
		
		return null;
	}
    
	@Override
	public NavItemConfig getNavigationItem() {
		return navMenu;
	}

	@Override
	public String getTitle() {
		return Localizer.getInstance(activity).getText(activity, "26");
	}

	@Override
	public void onRefresh() {
		// Rebuilding creates fresh field views, so typed values and the sex label are reset. The
		// male flag is reset to match.
		male = true;
		// removeAllViews also drops the keyboard; buildViews makes a new one when the number pad
		// is used, and onShow adds it again. autoFill and dialogShown keep their values.
		removeAllViews();
		buildViews();
	}
};
