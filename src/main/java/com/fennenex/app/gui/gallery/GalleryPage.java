package com.fennenex.app.gui.gallery;

import android.widget.ImageView;

/**
 * This class holds the data associated with a single page of the gallery.
 */
public class GalleryPage {
	
	/**
	 * The view holding photo.
	 */
	private ImageView view = null;
	
	/**
	 * The path to the photo.
	 */
	private String path = "";
	
	/**
	 * Creates an instance.
	 * 
	 * @param view
	 *           the view
	 * @param path
	 *           the path to the photo
	 */
	public GalleryPage(ImageView view, String path) {
		// Connects one flipper child to its attachment file name, which deletion looks up.
		this.view = view;
		this.path = path;
	}
	
	/**
	 * Returns the file name.
	 * 
	 * @return the path to the photo
	 */
	public String getFileName() {
		return path;
	}
	
	/**
	 * Returns the image view holding the photo.
	 * 
	 * @return the view
	 */
	public ImageView getView() {
		return view;
	}
}
