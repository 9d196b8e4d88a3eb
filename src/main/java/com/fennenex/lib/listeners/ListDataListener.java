/*
 * A DataListener that also receives a list of keys and an end signal.
 */
package com.fennenex.lib.listeners;

public interface ListDataListener extends DataListener {
	
	void onList(String[] keys);
	
	void onEnd();
	
}
