/*
 * JUnitCore runs Tour from a plain main, and the process exit code reports the outcome. Tour
 * writes the server URL into Settings.ini before Main is built, then walks the tabs, letting the
 * main looper settle on each before texts are gathered and the window drawn.
 */
package com.fennenex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennenex.standin.SyncServerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: opens Main under Robolectric as a user opens the app, shows each
 * of its five tabs in turn, prints the texts the screen shows and saves a screenshot of each tab
 * under target/screenshots.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Tour.class);
		// Each failure's stack trace is printed, then the exit code is 1 on any failure and 0
		// otherwise.
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * NATIVE graphics mode is needed for View.draw to paint real pixels into the screenshots.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Tour {
		@Test
		public void showTabs() throws Exception {
			// The sync and licence server is the local stand-in; Settings.ini's SYNC_URL line points
			// the app at it, and the run trusts its certificate.
			SyncServerStandIn server = new SyncServerStandIn();
			server.startTrusted();
			File ini = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fennenex.app/files/Settings.ini");
			// Folders are created if missing, and the file is written before Main is built, so the
			// URL is in place when the app starts.
			ini.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(ini)) {
				out.write(("SYNC_URL=" + server.getSyncUrl() + "\n").getBytes("UTF-8"));
			}
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			// An activity opened on start, such as the wizard, is only reported; the tour carries
			// on with Main's tabs.
			if (shadowOf((android.app.Activity) main).peekNextStartedActivity() != null) {
				System.out.println("Main opened " + shadowOf((android.app.Activity) main).peekNextStartedActivity().getComponent().getShortClassName());
			}
			TabHost tabHost = main.getTabHost();
			File dir = new File("target/screenshots");
			dir.mkdirs();
			for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
				tabHost.setCurrentTab(i);
				// Idling lets the new tab finish pending layout and posted work before its texts
				// are read and the window drawn.
				shadowOf(Looper.getMainLooper()).idle();
				View screen = main.getWindow().getDecorView();
				System.out.println("== Tab " + (i + 1) + ": " + tabHost.getCurrentTabTag());
				StringBuilder texts = new StringBuilder();
				collectTexts(tabHost.getCurrentView(), texts);
				System.out.println(texts);
				// The bitmap matches the decor view, so each screenshot covers the whole window,
				// tab bar included.
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(bitmap));
				File file = new File(dir, "tab" + (i + 1) + "-" + tabHost.getCurrentTabTag() + ".png");
				try (FileOutputStream out = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Screenshot: " + file.getPath());
			}
			server.stop();
		}

		/**
		 * Walks the view tree depth first in child order, adding each non-empty TextView text on
		 * its own line with a two-space indent; a view that is not VISIBLE is skipped along with
		 * all its children.
		 */
		private static void collectTexts(View view, StringBuilder texts) {
			if (view == null || view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.append("  ").append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					collectTexts(((ViewGroup) view).getChildAt(i), texts);
				}
			}
		}
	}
}
