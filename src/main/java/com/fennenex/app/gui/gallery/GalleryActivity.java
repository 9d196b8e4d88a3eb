/*
 * Hosts the photo gallery in a navigation-bar activity. When the camera request (code 16) returns
 * OK, it loads the full image from the capture page's URI, saves it through BitmapSaver and
 * reloads the GalleryView pages; a failure is only printed. onResume attaches this activity to
 * ContextHolder, LoadingDialog and AlertManager and onPause detaches the last two, while onCreate
 * and onDestroy register and unregister it in the lifecycle registry. Dialog creation and
 * preparation go to AlertManager by id.
 */
package com.fennenex.app.gui.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.fennenex.app.gui.inputscreen.PhotoCapturePage;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.lib.ActivityLifecycle;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ContextHolder;

/**
 * This class is an implementation of a photo gallery.
 */
public class GalleryActivity extends NavigationBarActivity {
	
	
	/**
	 * Handles result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 16) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri uri = PhotoCapturePage.getInstance().getPhotoUri();
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
							uri);
					
					// The intent is passed as well because BitmapSaver uses its "data" extra when
					// the bitmap is null.
					BitmapSaver.saveBitmap(data, this, bitmap);
					GalleryView.getInstance().loadPages();
				} catch (Throwable th) {
					th.printStackTrace();
					AppStorage.getInstance().getClass();
				}
			}
		}
	}

	/**
	 * Creates an instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityLifecycle.ActivityRegistry.register(this);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {		
		return AlertManager.createDialog(id,this);
	}

	@Override
	public void onDestroy() {
		ActivityLifecycle.ActivityRegistry.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		AlertManager.clearActivity();
		LoadingDialog.dismissLoading("GalleryActivity");		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertManager.updateDialog(id,this, dialog);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		AlertManager.updateDialog(id, this, dialog);
	}	

	@Override
	public void onResume() {
		ContextHolder.setActivity(this);
		LoadingDialog.attach(this,"GalleryActivity");		
		AlertManager.setActivity(this);
		super.onResume();
	}
}
