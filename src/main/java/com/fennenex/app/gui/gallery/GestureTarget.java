package com.fennenex.app.gui.gallery;

/**
 * A marker interface for views that receive swipe gestures.
 */
public interface GestureTarget {

	
}
