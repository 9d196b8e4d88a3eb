package com.fennenex.app.gui.tab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.ActivityLifecycle.ActivityRegistry;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.nfc.NfcManager;

/**
 * Content activity of one of Main's tabs; lifecycle handling mirrors the devices screens: the
 * tab's view is shown on resume and hidden on pause.
 */
public abstract class TabContentActivity extends Activity {

	/**
	 * @return the view whose show/hide lifecycle follows this activity.
	 */
	protected abstract AbstractActionLayout getContentPage();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register the activity; the tab's view reads sizes through ContextHolder while it is built.
		ActivityRegistry.register(this);
		ContextHolder.setActivity(this);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialogs are built by the shared alert manager.
		return AlertManager.createDialog(id, this);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Both overloads run the same update; the Bundle form ignores its args.
		AlertManager.updateDialog(id, this, dialog);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		AlertManager.updateDialog(id, this, dialog);
	}

	@Override
	public void onDestroy() {
		// Remove it from the activity registry.
		ActivityRegistry.unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// NFC intents delivered to the running activity go to the NFC handler.
		NfcManager.handleIntent(this, intent);
	}

	/**
	 * Teardown runs in the reverse order of onResume, so the alert manager stops targeting this
	 * activity first.
	 */
	@Override
	public void onPause() {
		// Remove as active activity.
		AlertManager.clearActivity();
		// Unregister in progress dialog.
		LoadingDialog.dismissLoading(getClass().getSimpleName());
		// Inform the tab's view.
		getContentPage().onHide();
		// Android requires foreground NFC dispatch to be disabled before super.onPause, while the
		// activity is still resumed.
		NfcManager.disableForeground(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// This is set again here because another tab's activity may have replaced it since
		// onCreate.
		ContextHolder.setActivity(this);
		// Inform the tab's view.
		getContentPage().onShow();
		// Foreground dispatch is on only while resumed, paired with disableForeground in onPause.
		NfcManager.enableForeground(this);
		// Register in progress dialog.
		LoadingDialog.attach(this, getClass().getSimpleName());
		// Register as active activity.
		AlertManager.setActivity(this);
		super.onResume();
	}
}
