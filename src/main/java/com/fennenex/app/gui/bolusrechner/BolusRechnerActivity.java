package com.fennenex.app.gui.bolusrechner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.SinglePageNavBar;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.ActivityLifecycle.ActivityRegistry;
import com.fennenex.lib.text.Localizer;

/**
 * Hosts the bolus calculator page inside a single page navigation bar and shows the disclaimer
 * dialog once, the first time the screen is resumed.
 */
public class BolusRechnerActivity extends Activity implements DialogInterface.OnDismissListener {

	private SinglePageNavBar navBar;

	/**
	 * When set, the input fields start empty and no back button is shown.
	 */
	public static boolean designMode = true;

	private BolusRechnerView contentView;
	/**
	 * Kept so the same dialog instance receives the dismiss listener.
	 */
	private AlertDialog dialog;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.
	 * Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// Some changes in the configuration were done by rotating.
		contentView.onRefresh();
		super.onConfigurationChanged(newConfig);
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register the activity.
		ActivityRegistry.register(this);
		// Let the user choose the orientation during this activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		// Retrieve the single page navigation bar.
		this.navBar = new SinglePageNavBar(this);
		// Create the bolus calculator view
		this.contentView = new BolusRechnerView(this);
		// Show the bolus calculator in the navigation bar.
		this.navBar.setPage(this.contentView);
		// Set content view of activity.
		setContentView(this.navBar);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			// Dialog id 7 is the disclaimer requested from onResume; any other id yields no
			// dialog.
			case 7: {
				final AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				// Not cancelable, so the user must press the button, which triggers onDismiss and
				// the row refresh.
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", null);
				this.dialog = builder.create();
				this.dialog.setTitle("");
				this.dialog.setMessage(
						Localizer.getInstance(this).getText(
								this, "102"
						) + "\r\n" + Localizer.getInstance(this).getText(
								this, "103"
						) + "\r\n" + Localizer.getInstance(this).getText(
								this, "5119"
						) + "\r\n"
				);
				// Dismissal refreshes the input row so values typed before the dialog are redrawn.
				this.dialog.setOnDismissListener(this);
				return this.dialog;
			}
			default:
				return null;
		}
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


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnDismissListener#onDismiss(android.
	 * content
	 * .DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		this.contentView.refreshAfterDialog();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Unregister in progress dialog.
		LoadingDialog.dismissLoading("BolusrechnerActivity");
		// Inform navigation bar.
		this.navBar.getPage().onHide();
		super.onPause();
	}


	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
	}


	/**
	 * Delegates to the two argument form, which does nothing here.
	 */
	@Override
	protected void onPrepareDialog(
		final int id,
		final Dialog dialog,
		final Bundle args
	) {
		onPrepareDialog(id, dialog);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		ContextHolder.setActivity(this);
		// Let the user choose the orientation during this activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		// Show disclaimer.
		if (AppSettings.getInstance().isInfoShown() == false) {
			// The information was not shown yet. Do show the disclaimer.
			AppSettings.getInstance().setInfoShown(true);
			showDialog(7);
		}
		// Inform navigation bar.
		this.navBar.getPage().onShow();
		// Register in progress dialog.
		LoadingDialog.attach(this, "BolusRechner");
		super.onResume();
	}
}
