package com.fennenex.app.gui.gallery;

/**
 * This class represents a swipe event.
 */
public class SwipeEvent {

	/**
	 * Represents the direction of the swipe.
	 */
	private int direction = -1;
	
	/**
	 * Creates an instance.
	 * 
	 * @param direction
	 *             the direction
	 */
	public SwipeEvent(int direction) {
		// Directions used are 1 right, 2 left, 3 down, 4 up; 0 means no swipe.
		this.direction = direction;
	}
	
	/**
	 * Returns the direction.
	 * 
	 * @return the direction
	 */
	public int getDirection() {
		return direction;
	}
	
	/**
	 * Sets the direction.
	 * 
	 * @param direction
	 *           the direction
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}
}
