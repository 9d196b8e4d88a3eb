/*
 * Runs the licence activation page and the subscription refresh page against a local sync server
 * whose URL goes into ServerConfig.syncUrl, and checks that refused calls leave the app
 * unlicensed. Before each test the server starts, Main is built, alerts are cleared, and the
 * stored transaction number, licence number and coded online password are blanked. After each test
 * the server stops and the javax.net.ssl trust-store properties are cleared. Pages do their
 * network work on a background thread, so awaitAlert pumps the main looper until a new alert with
 * message text is showing.
 */
package com.fennenex.app.license;

import static com.fennenex.app.host.Views.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fennenex.app.Main;
import com.fennenex.app.dimens.ServerConfig;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.GlassButton;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.des.LicenseKeyValidator;
import com.fennenex.lib.text.Localizer;
import com.fennenex.standin.SyncServerStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Activation and subscription refresh against the stand-in server, which refuses licence calls (ids 7 and 8). */
@RunWith(RobolectricTestRunner.class)
public class LicenceActivationTest {
	private SyncServerStandIn server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		server = new SyncServerStandIn();
		server.addUser("anna@example.org", "secret");
		server.startTrusted();
		ServerConfig.syncUrl = server.getSyncUrl();
		context = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(Main.class).setup();
		AlertManager.clearAlerts();
		// Blanking these three values means every test starts with no stored transaction number,
		// licence number or online password.
		AppSettings2.getInstance(context).setTransaktionsNummer("");
		AppSettings2.getInstance(context).setLizenzNummer("");
		AppSettings2.getInstance(context).setCodedOnlinePassword("");
	}

	@After
	public void stopServer() {
		server.stop();
		// System properties are JVM-wide, so they are cleared to keep them from reaching later
		// tests.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/**
	 * Opens NavigationBarActivity on the page with the given ViewToShow id and returns that page
	 * view, whose fields and buttons the tests drive.
	 */
	private static View open(int viewToShow) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationBarActivity.class);
		intent.putExtra("ViewToShow", viewToShow);
		return Robolectric.buildActivity(NavigationBarActivity.class, intent).setup().get().getContentView().getPage();
	}

	/** Runs the main looper until the page's background thread has posted its alert (the busy spinner has no message). */
	private static AlertDialog awaitAlert(AlertDialog previous) throws InterruptedException {
		// Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, and skips the previous
		// dialog and any dialog without message text.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != previous && dialog.isShowing() && message(dialog).length() > 0)
				return dialog;
			Thread.sleep(50);
		}
		throw new AssertionError("no alert shown");
	}

	/**
	 * A null message becomes an empty string, so callers can test its length and prefixes without
	 * a null check.
	 */
	private static String message(AlertDialog dialog) {
		CharSequence message = shadowOf(dialog).getMessage();
		return message == null ? "" : message.toString();
	}

	/**
	 * Unlicensed means the app mode is neither 3 nor 4 and the validator reports no licence.
	 */
	private void assertUnlicensed() throws Exception {
		int mode = AppSettings2.getInstance(context).getAppMode();
		assertTrue("mode " + mode, mode != 3 && mode != 4);
		assertFalse(new LicenseKeyValidator().isLicensed(context));
	}

	@Test
	public void activationByTransactionNumberIsRefusedAndATypedWrongKeyToo() throws Exception {
		// The transaction number has the right form (M, eight digits, check digit).
		String transaction = "M123456785";
		View page = open(20);
		List<InputCell> cells = findAll(page, InputCell.class);
		cells.get(0).setText(transaction);
		GlassButton button = findAll(page, GlassButton.class).get(0);
		button.performClick();

		AlertDialog refusal = awaitAlert(null);
		// The refusal is matched only by its localized prefix, formatted with two empty arguments,
		// and by its localized suffix.
		assertTrue(message(refusal), message(refusal).startsWith(Localizer.getInstance(context).formatTwo(context, "256", "", "")));
		assertTrue(message(refusal).endsWith(Localizer.getInstance(context).getText(context, "5072")));
		assertUnlicensed();

		// OK switches to mode 2: transaction number and key typed in, checked locally.
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the OK click; afterwards the page shows two input cells,
		// and the transaction number typed earlier is still there.
		shadowOf(Looper.getMainLooper()).idle();
		cells = findAll(page, InputCell.class);
		assertEquals(2, cells.size());
		assertEquals(transaction, cells.get(0).getText());
		cells.get(1).setText("ACD-EFG-HIJ-KLM");
		button.performClick();
		// Passing the refusal as the previous dialog makes awaitAlert wait for a new one instead
		// of returning the dialog just dismissed.
		AlertDialog wrongKey = awaitAlert(refusal);
		assertEquals(Localizer.getInstance(context).getText(context, "683"), message(wrongKey));
		// The rejected key is not stored, so the licence number stays empty.
		assertEquals("", AppSettings2.getInstance(context).getLizenzNummer());
		assertUnlicensed();
	}

	@Test
	public void subscriptionRefreshIsRefused() throws Exception {
		int modeBefore = AppSettings2.getInstance(context).getAppMode();
		View page = open(19);
		List<InputCell> cells = findAll(page, InputCell.class);
		cells.get(0).setText("anna@example.org");
		cells.get(1).setText("secret");
		findAll(page, GlassButton.class).get(0).performClick();

		AlertDialog refusal = awaitAlert(null);
		// The refusal message begins with Error; the user name is still stored, but the mode must
		// not have become 3.
		assertTrue(message(refusal), message(refusal).startsWith("Error"));
		assertEquals("anna@example.org", AppSettings2.getInstance(context).getOnlineUserName());
		assertNotEquals(3, AppSettings2.getInstance(context).getAppMode());
		assertUnlicensed();
	}
}
