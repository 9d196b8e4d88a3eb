package com.fennenex.app.gui.devices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.SinglePageNavBar;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.ActivityLifecycle.ActivityRegistry;
import com.fennenex.lib.nfc.NfcManager;

/**
 * Lists device producers; lifecycle handling mirrors the devices screen.
 */
public class ProducerActivity extends Activity {
	private SinglePageNavBar navBar;
	private ProducerListView producerList;
	/**
	 * Orientation captured in onResume and reapplied in onPause when a hardware keyboard is
	 * present.
	 */
	private int savedOrientation;
	
	public SinglePageNavBar getNavBar() {
		return navBar;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.
	 * Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Inform navigation bar.
		navBar.resumePage();
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register the activity.
		ActivityRegistry.register(this);
		// Retrieve the single page navigation bar.
		navBar = new SinglePageNavBar(this);
		// Create the producer list.
		producerList = new ProducerListView(this);
		// Disable fading edges.
		producerList.setFadingEdgeLength(0);
		// Show the producer list in the navigation bar.
		navBar.setPage(producerList);
		// Set orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);  // allow change to landscape
		// Set content view of activity.
		setContentView(navBar);
		// Set the activity title.
		setTitle(producerList.getTitle());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialogs are built by the shared alert manager, which needs this activity registered as
		// active.
		return AlertManager.createDialog(id, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Remove it from the activity registry.
		ActivityRegistry.unregister(this);
		super.onDestroy();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // NFC intents delivered to the running activity go to the NFC handler.
        NfcManager.handleIntent(this, intent);
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Remove as active activity.
		AlertManager.clearActivity();
		// Unregister in progress dialog.
		LoadingDialog.dismissLoading("ProducerActivity");
		// Inform navigation bar.
		navBar.getPage().onHide();
		// Restore orientation if there is a hardware keyboard.
		if (ContextHolder.hasHardwareKeyboard()) {
			// Restores the orientation recorded at resume; undefined orientations fall back to
			// user choice.
			if (savedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Change orientation to landscape.
				this.setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				);
			} else if (savedOrientation == Configuration.ORIENTATION_PORTRAIT) {
				// Change orientation to portrait.
				this.setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				);
			} else {
				// Let the user choose the orientation.
				this.setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_USER
				);
			}
		}
        // Foreground NFC dispatch is turned off on pause, matching enableForeground in onResume.
        NfcManager.disableForeground(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		AlertManager.updateDialog(id, this, dialog);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog,
	 * android.os.Bundle)
	 */
	@Override
	protected void onPrepareDialog(
		final int id,
		final Dialog dialog,
		final Bundle args
	) {
		// Ensure correct data in dialog.
		AlertManager.updateDialog(id, this, dialog);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		ContextHolder.setActivity(this);
		// Remember the current orientation.
		savedOrientation = getResources().getConfiguration().orientation;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);  // allow change to landscape
		// Inform navigation bar.
		navBar.getPage().onShow();
        NfcManager.enableForeground(this);
		// Register in progress dialog.
		LoadingDialog.attach(this, "ProducerActivity");
		// Register as active activity.
		AlertManager.setActivity(this);
		super.onResume();
	}
}
