/*
 * Drives the gallery's camera flow end to end under Robolectric. A fake camera activity is
 * registered so the capture intent resolves, and the gallery page is opened and its photo button
 * tapped. The test writes a JPEG into the output URI the gallery put in the capture intent and
 * delivers RESULT_OK. It then checks that one page and its attachment file appeared, and that
 * confirming the delete dialog removes both. GalleryView is read through its shared instance, so
 * its page count reflects what the activity did.
 */
package com.fennenex.app.gui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Depth-first search that checks a view before its children and returns the first Button whose
	 * text equals the given string, or null when nothing in the subtree matches.
	 */
	static Button findButton(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void photoFromTheCameraIsSavedAsAttachmentAndDeletedAgain() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ContextHolder.setContext(ctx);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a camera app that answers ACTION_IMAGE_CAPTURE
		ResolveInfo camera = new ResolveInfo();
		// Registering this activity for ACTION_IMAGE_CAPTURE lets the package manager resolve the
		// camera intent the gallery sends.
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		// the photo row of the entry editor opens the gallery with page 30
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent(ctx, GalleryActivity.class).putExtra("ViewToShow", 30)).setup().get();
		// The gallery starts empty, so the single page counted later can only come from the photo
		// taken here.
		assertEquals(0, GalleryView.getInstance().getPageCount());
		findButton(gallery.getContentView(), Localizer.getInstance(ctx).getText(ctx, "127")).performClick();

		// receiveResult later hands the result back under this intent's request code, which must
		// be 16.
		ShadowActivity.IntentForResult shot = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(16, shot.requestCode);
		// Writes a 64 by 48 JPEG at quality 90 to the URI the gallery chose, as a camera app would
		// before returning.
		Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = ctx.getContentResolver().openOutputStream(target)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(gallery).receiveResult(shot.intent, Activity.RESULT_OK, null);

		GalleryView view = GalleryView.getInstance();
		assertEquals(1, view.getPageCount());
		File photo = new File(UnitFormatter.getAttachmentsDir(ctx), view.getCurrentPage().getFileName());
		assertTrue(photo.exists());
		// The saved attachment may be at most 512 * 1024 = 524288 bytes.
		assertTrue(photo.length() <= 512 * 1024);

		// left navigation button -> 925 "delete?" -> 926
		gallery.getContentView().getLeftButton().performClick();
		// After the positive button is clicked, the main looper is idled so work posted by the
		// click runs before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Both the page and its file on disk must be gone.
		assertEquals(0, view.getPageCount());
		assertFalse(photo.exists());
	}
}
