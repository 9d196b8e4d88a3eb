/*
 * One method through which an implementer refreshes itself; what it updates is up to it.
 */
package com.fennenex.lib.listeners;

public interface Refreshable {
	
	void refresh();
	
}
