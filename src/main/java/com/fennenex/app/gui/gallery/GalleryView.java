package com.fennenex.app.gui.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.fennenex.app.R;
import com.fennenex.app.gui.inputscreen.PhotoCapturePage;
import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.text.Localizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements the container displaying photos.
 */
public class GalleryView extends AbstractActionLayout implements GestureTarget, View.OnClickListener {

	/**
	 * The pages.
	 */
	private ArrayList pages = new ArrayList();

	/**
	 * The bounds.
	 */
	private static Rect bounds = new Rect();

	/**
	 * The current page.
	 */
	private int currentPage = 1;
	
	/**
	 * An activity-related context.
	 */	
	Context context;
	
	/**
	 * The view flipper.
	 */
	private ViewFlipper flipper;
	
	/**
	 * The last created instance.
	 */
	private static GalleryView instance;
	
	/**
	 * Creates an instance.
	 * 
	 * @param context
	 *            the context
	 */
	public GalleryView(Context context) {
		super(context);
		
		this.context = context;
		
		// The static instance is replaced by the newest view, and the delete listener and activity
		// always act on that one.
		instance = this;
		
		flipper = new ViewFlipper(this.context);
		addView(flipper);
		
		loadPages();
		
		setOnTouchListener(new SwipeTouchListener(this));
	}
	
	/**
	 * Returns an instance of this class.
	 * 
	 * @return the instance of this class
	 */
	public static GalleryView getInstance(){
		return instance;
	}	
	
	@Override
	public void onShow() {
	}	
	
	public void loadPages() {
		ArrayList files = new ArrayList();
		// Only days that have a type-11 entry add a file, so pages can be fewer than count.
		int count = DiaryStore.getInstance(context).countPending();
		pages.clear();
		flipper.removeAllViews();

		for (int i = 0; i < count; i++) {
			LightReading photo = SensorSlots.getSlot11(DiaryStore.getInstance(
					context).getDayAt(i));
			if (photo != null) {
				files.add(photo.getValue());
			}
		}

		Iterator i = files.iterator();
		while (i.hasNext()) {
			String filePath = (String) i.next();

			try {
				InputStream inputStream;

				// Path joined without a separator, so the attachments directory has to end with
				// one; otherwise it falls back to private app files.
				File file = new File(UnitFormatter.getAttachmentsDir(context)
						+ filePath);
				if (file.exists()) {
					inputStream = new FileInputStream(file);
				} else {
					inputStream = context.openFileInput(filePath);
				}

				if (inputStream == null) {
					continue;
				}

				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

				if (bitmap == null) {
					continue;
				}

				ImageView view = new ImageView(this.context);
				view.setImageBitmap(bitmap);				
				view.layout(
						0,
						0,
						GalleryView.bounds.right - GalleryView.bounds.left,
						GalleryView.bounds.bottom - GalleryView.bounds.top);
				
				GalleryPage page = new GalleryPage(view, filePath);
				pages.add(page);
				
				flipper.addView(view);
			} catch (Exception ex) {
				AppStorage.getInstance();
				ex.getMessage();
			}
		}
		
		if(PhotoCapturePage.getInstance() != null) {
			PhotoCapturePage.getInstance().updateButtonState();
		}
		
		if(flipper.getChildCount() > 1) {
			// Shows the last page; the counter follows the page shown.
			flipper.setDisplayedChild(pages.size() - 1);
		}
		currentPage = Math.max(1, pages.size());
		
		PhotoCapturePage.updateCounter();
	}	
	
	@Override
	public void onClick(View v) {
		if (pages.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(
					Localizer.getInstance(context).getText(context, "925"))
					.setCancelable(false)
					.setPositiveButton(
							Localizer.getInstance(context).getText(context, "926"),
							new DeleteDialogListener(this))
					.setNegativeButton(
							Localizer.getInstance(context).getText(context, "927"),
							new CancelDialogListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Stored statically so pages made later in loadPages get the last known size.
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;

		int width = right - left;
		int height = bottom - top;
		flipper.layout(0, 0, width, height);
		
		Iterator i = pages.iterator();
		while (i.hasNext()) {
			GalleryPage page = (GalleryPage) i.next();
			page.getView().layout(0, 0, width, height);
		}
	}

	/**
	 * Returns a current page.
	 * 
	 * @return a current page
	 */
	public GalleryPage getCurrentPage() {
		ImageView current = (ImageView) flipper.getCurrentView();
		GalleryPage result = null;

		Iterator i = pages.iterator();
		while (i.hasNext()) {
			GalleryPage page = (GalleryPage) i.next();

			if (page.getView() == current) {
				result = page;
			}
		}

		return result;
	}
	
	/**
	 * Returns a count of pages.
	 * 
	 * @return a count of pages
	 */
	public int getPageCount() {
		return pages.size();
	}
	
	/**
	 * Returns the index of the current page.
	 * 
	 * @return the index of the current page
	 */
	public int getCurrentIndex() {
		return currentPage;
	}	

	/**
	 * Handles a swipe.
	 * 
	 * @param event
	 *            the event
	 */
	public void handleSwipe(SwipeEvent event) {
		if (flipper.getChildCount() > 1) {
			switch (event.getDirection()) {
				case 1: {
					// finger moved to the right: show the previous page
					if (currentPage == 1) {
						return;
					}
	
					flipper.setInAnimation(context, R.anim.push_right_in);
					flipper.setOutAnimation(context, R.anim.push_right_out);				
					
					currentPage--;
					flipper.showPrevious();
					break;
				}
				case 2: {
					// finger moved to the left: show the next page
					if (pages.size() == currentPage) {
						return;
					}
	
					flipper.setInAnimation(context, R.anim.push_left_in);
					flipper.setOutAnimation(context, R.anim.push_left_out);				
					flipper.showNext();
					
					currentPage++;
					break;
				}
				default:
					return;
			}
			
			PhotoCapturePage.updateCounter();
		}
	}
	
	/**
	 * Releases the bitmaps of all pages and removes them from the flipper.
	 */
	public void recycle() {
		if (flipper != null) {
			for (int i = 0; i < flipper.getChildCount(); i++) {
				try {
					ImageView iv = (ImageView) flipper.getChildAt(i);
					iv.setImageBitmap(null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			flipper.removeAllViews();
		}
	}

	/**
	 * Shows the next page.
	 */
	public void showNextPage() {
		currentPage++;
		// Goes back to 1 after the last page, following the flipper's own wrap-around.
		if(pages.size() < currentPage) {
			currentPage = 1;
		}
		
		PhotoCapturePage.updateCounter();
		flipper.showNext();
	}
}
