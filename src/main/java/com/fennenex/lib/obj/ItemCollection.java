/*
 * Bundles a public Vector of items, which stays null until assigned, with an enabled flag that
 * starts true.
 */
package com.fennenex.lib.obj;

import java.util.Vector;

public class ItemCollection {
	public ItemCollection() {
		enabled = true;
	}
    
	public Vector items;
	public boolean enabled;
}
