/*
 * Lets the user take photos with the device camera app and shows them in a gallery page with a
 * next button and a counter. A camera click checks that a capture app exists and that fewer than
 * five pages are shown. It then reserves a file name in a temporary folder and starts the capture
 * with request 16, passing a provider URI on Android 7 and later or a file URI before that;
 * getPhotoUri and getPhotoRotation later read that same target. The gallery, counter, title and
 * last instance are static, so updateCounter, setLabel and getInstance work without a reference,
 * and each new page recycles and replaces the previous gallery. onHide deletes the files left in
 * the temporary folder.
 */
package com.fennenex.app.gui.inputscreen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fennenex.app.gui.gallery.GalleryView;
import com.fennenex.app.gui.lib.navbar.BlueNavButton;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PhotoCapturePage extends NavigationScreen implements View.OnClickListener {

	private Button cameraButton;
	
	/**
	 * Static so that updateCounter can reach it; each new page replaces it.
	 */
	private static TextView counterText;
	
	private Button nextButton;
	
	/**
	 * Static and shared; the constructor recycles the previous gallery before creating a new one.
	 */
	private static GalleryView photoGallery;
	
	/**
	 * File URI of the latest capture target. getPhotoRotation reads it on every Android version,
	 * and getPhotoUri returns it before N.
	 */
	private Uri fileUri;
	
	/**
	 * Provider URI for the same file, used from N on; if the provider call fails it keeps its
	 * previous value.
	 */
	private Uri providerUri;
	
	private static String currentLabel;

	/**
	 * 44 density-independent pixels in screen pixels, read from the system resources when the
	 * class loads; e.g. 88 at density 2.0.
	 */
	public static final int navButtonHeight = (int) (44 * Resources.getSystem().getDisplayMetrics().density);

	public static final int actionButtonHeight = (int) (44 * Resources.getSystem().getDisplayMetrics().density);;
	
	private NavItemConfig navBarModel;
	
	private NavigationBarActivity activity;
	
	/**
	 * Latest constructed page, returned by getInstance.
	 */
	private static PhotoCapturePage instance = null;
	
	/*
     * (non-Javadoc)
     * @see com.fennenex.app.gui.lib.navbar.NavigationScreen#onHide()
     */
    @Override
    public void onHide() {
    	// Deletes the files directly inside the temporary folder that holds capture targets;
    	// folders below it are not entered.
    	File externalPath = getContext().getExternalFilesDir(null);
    	File path = new File(externalPath.getAbsolutePath() + "/files/.temp");
    	if (path.exists()) {
	        File files[] = path.listFiles();
	        
	        for (File f : files) {
	            f.delete();
	        }
    	}
    }

	/*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // The left nav button closes the activity and the next button advances the gallery. Any
        // other click, from the camera button or from the right nav button in blind mode, starts a
        // capture.
        if (v == activity.getContentView().getLeftButton()) {
            activity.finish();
        } else if (v == this.nextButton) {
        	photoGallery.showNextPage();
        } else {

            PackageManager packageManager = activity.getPackageManager();
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Only a capture app matched with the default category counts; without one the click
            // does nothing.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(imageCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean canTakePhotos = activities.size() > 0;

            if (canTakePhotos) {
	        	
            	// Same limit as updateButtonState: with five or more pages no further capture is
            	// started.
            	if (photoGallery.getPageCount() > 4) {
	        		return;
	        	}
	        	
	        	Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        	try {
					
	        		File externalPath = getContext().getExternalFilesDir(null);
		        	File path = new File(externalPath.getAbsolutePath() + "/files/.temp/");
		        	
		        	if (path.exists() == false) {
		    			path.mkdirs();
		    		}
		        	
		        	// The temp file is created only to get a unique name and is deleted at once,
		        	// so the camera app writes the image under that name.
		        	File f = File.createTempFile("picture", ".jpg", path);
		        	f.delete();
		        	
					try {
						// The authority must match the provider declared for the app; on failure
						// the exception is printed and providerUri keeps its old value.
						this.providerUri = FileProvider.getUriForFile(activity,
					    	      "com.fennenex.fileprovider",
					    	      f);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					this.fileUri = Uri.fromFile(f);

		        	// From N on, file URIs are not passed to other apps, so the provider URI is
		        	// used; older versions get the file URI.
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		        		i.putExtra(MediaStore.EXTRA_OUTPUT, this.providerUri);
		        	} else {
				        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		        	}
		        	// Lets the camera app read and write the provider URI for the result.
		        	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        	
				} catch (IOException e) {
					// If the file cannot be created, the capture still starts, but without an
					// output extra.
					e.printStackTrace();
				}
	        	
	        	// Request 16 returns its result to the activity's onActivityResult.
	        	activity.startActivityForResult(i, 16);
	        }
        }

    }
	
	/**
	 * Reads the EXIF orientation of the file at fileUri and returns it in degrees. Normal or any
	 * other orientation, and any failure to read the file, give 0.
	 */
	public int getPhotoRotation() {
		int rotate = 0;
		try {
			
			ExifInterface exif = new ExifInterface(this.fileUri.getPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppStorage.getInstance().getClass();
		}
		return rotate;
	}
	
	/**
	 * Erzeugt eine neue Instanz.
	 * 
	 * @param activity
	 *            Die Activity.
	 */
	public PhotoCapturePage(NavigationBarActivity activity) {
		
		super(activity);
		
		this.activity = activity;
		
		this.navBarModel = new NavItemConfig();
		
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		
		
		this.cameraButton = new BlueNavButton(activity);
		this.cameraButton.setPadding(5, 0, 5, 0);
		this.cameraButton.setTextColor(Color.WHITE);
		this.cameraButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.cameraButton.setSingleLine();				
		this.cameraButton.setText(Localizer.getInstance(this.activity).getText(this.activity, "127"));
		
		/* Text des Kameraknopfes schrumpfen.  */
		UnitFormatter.shrinkTextSize(cameraButton, cameraButton.getWidth(), 16f);
		
		this.navBarModel.setTitle(Localizer.getInstance(this.activity).getText(this.activity, "129"));
		this.navBarModel.setEnabled(true);
		
		// In blind mode the nav bar is visible, and its right button also starts a capture through
		// onClick.
		if (AppSettings2.getInstance(activity).isBlindMode()) {
            this.navBarModel.setVisible(true);
            this.navBarModel.setRightClickListener(this);
			this.navBarModel.setLabelResId(1);
			this.navBarModel.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
        } else {
            this.navBarModel.setVisible(false);
        }
		
		this.nextButton = new Button(activity);
		this.nextButton.setGravity(Gravity.CENTER);
		this.nextButton.setTextColor(Color.WHITE);
		this.nextButton.setText("Weiter");
		this.nextButton.setOnClickListener(this);
		
		/* Galerie mit den Bildern laden. */
		if (photoGallery != null) {
			// The gallery field is shared, so the previous page's gallery is recycled before it is
			// replaced.
			photoGallery.recycle();
		}
		photoGallery = new GalleryView(activity);
		counterText = new TextView(activity);
		counterText.setGravity(Gravity.CENTER);
		counterText.setTextColor(Color.WHITE);
		// Starts at 1; updateCounter later shows the gallery's current index.
		counterText.setText("1 von " + photoGallery.getPageCount());
		
		/* Aktion für die Linke Navbarseite angeben. */
		this.navBarModel.setLeftClickListener(photoGallery);
		
		// Must run after the gallery exists, since it reads the gallery's page count.
		this.updateButtonState();
		
		this.addView(photoGallery);
		this.addView(this.nextButton);
		this.addView(this.cameraButton);
		// The counter is added last, so it is drawn over the other children.
		this.addView(counterText);
		
		this.cameraButton.setOnClickListener(this);
		
		instance = this;
		
	}
	
	public static PhotoCapturePage getInstance() {
		return instance;
	}
	
	/**
	 * Does nothing until a page has been constructed.
	 */
	public static void updateCounter() {
		if (counterText != null) {
			counterText.setText(photoGallery.getCurrentIndex() + " von " + photoGallery.getPageCount());
		}
	}
	
	public static void setLabel(String label) {
		currentLabel = label;
	}

	/*
     * (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean b, int l, int t, int r, int bottom) {
		
		// Children are repositioned on every layout pass.
		{
			
			// Example at density 2 with a page height of 800: camera button 712 to 800, next
			// button 624 to 712, gallery 88 to 624, and the counter over the whole page.
			int pHeight = bottom - t;
			int pWidth = r - l;
			
			this.cameraButton.layout(0, pHeight - navButtonHeight, pWidth, pHeight);
			this.nextButton.layout(0, pHeight - (actionButtonHeight + navButtonHeight), pWidth, pHeight - navButtonHeight);
			counterText.layout(0, 0, pWidth, pHeight);
			photoGallery.layout(0, actionButtonHeight, pWidth, pHeight - (actionButtonHeight + navButtonHeight));
		}
		
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		this.cameraButton.setWidth(width);
		this.cameraButton.setHeight(navButtonHeight);
		this.cameraButton.measure(width, navButtonHeight);
		this.nextButton.setWidth(width);
		this.nextButton.setHeight(actionButtonHeight);
		this.nextButton.measure(width, actionButtonHeight);
		this.counterText.setWidth(width);
		this.counterText.setHeight(actionButtonHeight);
		this.counterText.measure(width, actionButtonHeight);
		
		this.setMeasuredDimension(width, height);
	}
	
	/* (non-Javadoc)
	 * @see com.fennenex.app.gui.lib.navbar.NavigationScreen#getNavigationItem()
	 */
	@Override
	public NavItemConfig getNavigationItem() {
		return this.navBarModel;
	}

	/* (non-Javadoc)
	 * @see com.fennenex.app.gui.lib.navbar.NavigationScreen#onPageResume()
	 */
	@Override
	public void onShow() {
	}

	/* (non-Javadoc)
	 * @see com.fennenex.app.gui.lib.navbar.NavigationScreen#onRefresh()
	 */
	@Override
	public void onRefresh() {
	}

	/* (non-Javadoc)
	 * @see com.fennenex.app.gui.lib.navbar.NavigationScreen#getTitle()
	 */
	@Override
	public String getTitle() {
		// Null until setLabel is called.
		return currentLabel;
	}

	/**
	 * For example, four pages still allow a capture, while a fifth page disables the camera
	 * button.
	 */
	public void updateButtonState() {
		
		/* Ab mehr als 4 Seiten keine weiteren Aufnahmen zulassen. */
		if (photoGallery.getPageCount() > 4) {
			this.cameraButton.setEnabled(false);
		} else {
			this.cameraButton.setEnabled(true);
		}
	}

	public Uri getPhotoUri() {
		// Returns the URI that was passed as EXTRA_OUTPUT for the last capture, or null before any
		// capture.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		return this.providerUri;
    	}
		return this.fileUri;
	}

}
