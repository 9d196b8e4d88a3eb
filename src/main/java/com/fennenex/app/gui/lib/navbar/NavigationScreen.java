/*
 * Base for pages in NavigationBarActivity; its null error and status defaults mean back handling
 * shows no alert and offers no reminder.
 */
package com.fennenex.app.gui.lib.navbar;

import android.content.Context;

import com.fennenex.app.gui.lib.AbstractActionLayout;
import com.fennenex.lib.data.input.InputItem;

public abstract class NavigationScreen extends AbstractActionLayout
{
	public NavigationScreen(Context context)
	{
		super(context);
	}
	
	public String getErrorMessage() 
	{
		return null;
	}
	
	public InputItem getStatus()
	{
		return null;
	}
	
	public abstract NavItemConfig getNavigationItem();
	public abstract String getTitle();
	public abstract void onRefresh();
}
