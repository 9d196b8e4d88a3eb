/*
 * Shows the online sync form: two InputCells for the stored online user name and password, and two
 * CheckCells tied to the night auto sync and app-finish auto sync settings. The constructor copies
 * values out of AppSettings2, and only saveSettings writes them back. When either toggle has
 * changed, saveSettings also schedules the AutoSyncBroadcastReceiver alarm or cancels it. Clicking
 * a toggle flips it only in app modes 3 and 4, and any other mode shows an alert instead. The rows
 * sit at fixed offsets built from ButtonSizes.titleHeight and the screen's gutter, and their width
 * comes from the parent screen's measuredWidth.
 */
package com.fennenex.app.settings2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.service.AutoSyncBroadcastReceiver;
import com.fennenex.lib.text.Localizer;

class SyncSettingsView extends ViewGroup implements OnEditorActionListener,
		OnKeyListener, OnClickListener {

	NavigationBarActivity activity;
	private CheckCell backgroundSyncToggle;
	private CheckCell wifiOnlyToggle;
	InputCell primaryRow;
	InputCell secondaryRow;
	/**
	 * The owning screen, whose measuredWidth sets the width of every row in onMeasure.
	 */
	final SyncSettingsScreen page;
	/**
	 * Always this view; it is handed to the DelayedKeyboardTask that reload starts.
	 */
	SyncSettingsView root;

	public SyncSettingsView(SyncSettingsScreen parent,
			NavigationBarActivity all) {
		super(all);
		page = parent;
		activity = all;
		root = this;
		setBackgroundDrawable(new PatternDrawable());

		primaryRow = new InputCell(activity, false, false);
		primaryRow.setText(AppSettings2.getInstance(all).getOnlineUserName());
		primaryRow.setIconType(1);
		primaryRow.setKeyListener(this);

		secondaryRow = new InputCell(activity, false, false);
		secondaryRow.setText(AppSettings2.getInstance(all).getOnlinePassword());
		secondaryRow.setIconType(3);
		secondaryRow.usePasswordInput();
		secondaryRow.setKeyListener(this);

		backgroundSyncToggle = new CheckCell(activity);
		backgroundSyncToggle.setIconType(3);
		backgroundSyncToggle.setSelected(AppSettings2.getInstance(
				all).isAppFinishAutoSync());
		wifiOnlyToggle = new CheckCell(activity);
		wifiOnlyToggle.setIconType(1);
		wifiOnlyToggle.setSelected(AppSettings2.getInstance(all)
				.isNightAutoSync());

		refreshLabels();

		this.addView(primaryRow);
		this.addView(secondaryRow);
		this.addView(backgroundSyncToggle);
		this.addView(wifiOnlyToggle);

		wifiOnlyToggle.setSelected(AppSettings2.getInstance(all)
				.isNightAutoSync());
		backgroundSyncToggle.setSelected(AppSettings2
				.getInstance(all).isAppFinishAutoSync());

		backgroundSyncToggle.setOnClickListener(this);
		wifiOnlyToggle.setOnClickListener(this);
	}

	private void refreshLabels() {
		// Records that this view's labels match the current localization, so reload can later ask
		// isLocalizationOutdated whether the labels must be rebuilt.
		AppSettings.getInstance().markLocalized(this);
		primaryRow.setHint(Localizer.getInstance(activity).getText(activity,
				"662"));
		secondaryRow.setHint(Localizer.getInstance(activity).getText(activity,
				"664"));
		wifiOnlyToggle.label.setText(Localizer.getInstance(activity)
				.getText(activity, "5364"));
		UnitFormatter.fitTextSize(wifiOnlyToggle.label,
				wifiOnlyToggle.label.getWidth());
		wifiOnlyToggle.setDescription(Localizer.getInstance(activity).getText(
				activity, "5364"));
		backgroundSyncToggle.label.setText(Localizer.getInstance(activity)
				.getText(activity, "416"));
		UnitFormatter.fitTextSize(backgroundSyncToggle.label,
				backgroundSyncToggle.label.getWidth());
		backgroundSyncToggle.setDescription(Localizer.getInstance(activity)
				.getText(activity, "416"));
	}

	public void saveSettings() {
		// The credentials are written only when one of them differs, and when that happens both
		// are written together.
		if (!AppSettings2.getInstance(activity).getOnlineUserName()
				.equals(primaryRow.getText())
				|| !AppSettings2.getInstance(activity)
						.getOnlinePassword().equals(secondaryRow.getText())) {
			AppSettings2.getInstance(activity).setOnlinePassword(
					secondaryRow.getText());
			AppSettings2.getInstance(activity).setOnlineUserName(
					primaryRow.getText());
		}
		// A change in either toggle saves both, but the alarm follows wifiOnlyToggle alone; for
		// example, changing only backgroundSyncToggle while wifiOnlyToggle is ticked still calls
		// scheduleAutoSync again.
		if (AppSettings2.getInstance(activity).isNightAutoSync() != wifiOnlyToggle
				.isChecked()
				|| AppSettings2.getInstance(activity).isAppFinishAutoSync() != backgroundSyncToggle
						.isChecked()) {
			AppSettings2.getInstance(activity).setNightAutoSync(
					wifiOnlyToggle.isChecked());
			AppSettings2.getInstance(activity).setAppFinishAutoSync(
					backgroundSyncToggle.isChecked());
			if (wifiOnlyToggle.isChecked()) {
				AutoSyncBroadcastReceiver.scheduleAutoSync(activity);
			} else {
				// Cancel alarm
				Context context = activity;
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// AlarmManager.cancel removes only an alarm whose PendingIntent matches this one,
				// so this must be an equivalent broadcast intent for AutoSyncBroadcastReceiver
				// with request code 0.
				Intent alarmIntent = new Intent(context,
						AutoSyncBroadcastReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
				am.cancel(pendingIntent);
			}
		}
	}

	public void raiseSecondRow() {
		this.removeView(secondaryRow);
		this.addView(secondaryRow);
	}

	public void reload() {
		// The labels are rebuilt only when the localization changed after the last markLocalized;
		// the task then runs on a new thread, so reload returns at once.
		if (AppSettings.getInstance().isLocalizationOutdated(this)) {
			refreshLabels();
		}
		Thread tr = new Thread(new DelayedKeyboardTask(root));
		tr.start();
	}

	@Override
	public void onClick(View arg0) {
		// In modes 3 and 4 a click on either toggle flips its state; other modes leave the toggle
		// alone and show the localized "5326" alert, so saveSettings finds no change.
		if (AppSettings2.getInstance(activity).getAppMode() == 4
				|| AppSettings2.getInstance(activity).getAppMode() == 3) {
			if (arg0 == wifiOnlyToggle || arg0 == backgroundSyncToggle) {
				CheckCell view = (CheckCell) arg0;
				view.setSelected(!view.isChecked());
			}
		} else {
			AlertManager.showSimpleAlert(
					"",
					Localizer.getInstance(activity).getText(activity, "5326"));
		}
	}

	@Override
	public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
		// Enter or the Done action hides the soft keyboard of the focused view; returning false
		// lets normal editor handling go on.
		if (((arg2 != null && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findFocus().getApplicationWindowToken(),
					0);
		}
		return false;
	}

	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
		// In landscape, Enter is consumed and does nothing; in portrait it is passed on.
		if (arg1 == KeyEvent.KEYCODE_ENTER
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// do nothing
			return true;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean arg0, int arg1, int arg2, int arg3,
			int arg4) {
		// Rows stack from the gutter down; for example, with titleHeight 100 and gutter 20 the
		// user name row spans 20 to 120 and the password row spans 120 to 220, and each toggle's
		// top adds gutter plus 20.
		primaryRow.layout(0, SyncSettingsScreen.gutter, arg3,
				SyncSettingsScreen.gutter + ButtonSizes.titleHeight);
		secondaryRow.layout(0, SyncSettingsScreen.gutter
				+  ButtonSizes.titleHeight, arg3,  ButtonSizes.titleHeight * 2
				+ SyncSettingsScreen.gutter);
		wifiOnlyToggle
				.layout(0,  ButtonSizes.titleHeight * 2
						+ (SyncSettingsScreen.gutter + 20), arg3,
						 ButtonSizes.titleHeight * 3
								+ (SyncSettingsScreen.gutter + 30));
		backgroundSyncToggle.layout(0,  ButtonSizes.titleHeight * 3
				+ (SyncSettingsScreen.gutter + 20), arg3,
				 ButtonSizes.titleHeight * 4
						+ (SyncSettingsScreen.gutter + 30));
	}

	@Override
	protected void onMeasure(int arg0, int arg1) {
		// The width is taken from the parent screen's last onMeasure rather than from arg0, so the
		// screen must have been measured first.
		primaryRow.measure(page.measuredWidth,  ButtonSizes.titleHeight);
		secondaryRow.measure(page.measuredWidth,  ButtonSizes.titleHeight);
		wifiOnlyToggle.measure(page.measuredWidth,  ButtonSizes.titleHeight);
		backgroundSyncToggle.measure(page.measuredWidth,
				 ButtonSizes.titleHeight);
		// The height is 4 titleHeights plus gutter plus 50; for example, 400 + 20 + 50 = 470,
		// which is 20 px below the bottom of the last toggle, so the scroll view can scroll over
		// the whole form.
		setMeasuredDimension(page.measuredWidth,
				 ButtonSizes.titleHeight * 4
						+ (SyncSettingsScreen.gutter + 30) + 20);
	}

}
