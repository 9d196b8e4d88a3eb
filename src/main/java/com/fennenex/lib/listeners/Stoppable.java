/*
 * One method through which an implementer stops its work, whatever that work is.
 */
package com.fennenex.lib.listeners;

public interface Stoppable {
	
	void stop();
	
}
