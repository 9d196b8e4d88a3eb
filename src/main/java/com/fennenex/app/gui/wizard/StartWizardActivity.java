package com.fennenex.app.gui.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;

/**
 * First-start setup, opened once by Main: the language, glucose unit and target range pages
 * are shown one after another; leaving the last one ends the wizard.
 */
public class StartWizardActivity extends Activity {
	/** ViewToShow of the setting pages in wizard order: language, glucose unit, target range. */
	private static final int[] PAGES = { 10, 7, 9 };
	private int step;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreate, the page already started is still open, so starting it again would
		// stack a second one.
		if (savedInstanceState == null) {
			showPage();
		}
	}

	private void showPage() {
		Intent intent = new Intent(this, NavigationBarActivity.class);
		intent.putExtra("ViewToShow", PAGES[step]);
		// The request code is the page index, so onActivityResult knows where to continue without
		// relying on step.
		startActivityForResult(intent, step);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each page saves its setting when it is left; then the next one follows.
		step = requestCode + 1;
		// The result code is not checked, so leaving a page with Back also advances.
		if (step < PAGES.length) {
			showPage();
		} else {
			finish();
		}
	}
}
