package com.fennenex.app.gui.gallery;

import android.view.MotionEvent;
import android.view.View;

/**
 * This class is an implementation of a touch listener which perceives swipes on the screen.
 */
public class SwipeTouchListener implements View.OnTouchListener {
	
	
	/**
	 * The x-position of the touch.
	 */
	private float downX;

	/**
	 * The y-position of the touch.
	 */
	private float downY;
	
	/**
	 * The x-position of the untouch.
	 */
	private float upX;

	/**
	 * The y-position of the untouch.
	 */
	private float upY;	
	
	/**
	 * The swipe target.
	 */
	private GestureTarget target;
	
	
	/**
	 * Creates an instance.
	 * 
	 * @param target
	 *           the swipe target
	 */
	public SwipeTouchListener(GestureTarget target) {
		this.target = target;
	}
	
	/**
	 * ACTION_DOWN stores the start point and ACTION_UP measures the swipe; every other action
	 * sends a direction-0 event at once.
	 */
	public boolean onTouch(View view, MotionEvent motionEvent) {
		SwipeEvent swipe = new SwipeEvent(0);
		
		switch(motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = motionEvent.getX();
				downY = motionEvent.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {
				break;
			}
			default:
				((GalleryView) target).handleSwipe(swipe);
				return true;
		}
		
		upX = motionEvent.getX();
		upY = motionEvent.getY();
		
		// swipe horizontal?
		if(Math.abs(downX - upX) > 100){
			if(downX - upX < 0) {
				swipe.setDirection(1);
			} 
			if(downX - upX > 0){
				swipe.setDirection(2);
			}
		}
		
		// swipe vertical?
		if(Math.abs(downY - upY) > 100){
			if(downY - upY < 0) {
				swipe.setDirection(3);
			} 
			if(downY - upY > 0){
				swipe.setDirection(4);
			}  
		}
		
		((GalleryView) target).handleSwipe(swipe);
		
		return true;
	}
}
