/*
 * Handles a click on the reminder interval dialog. On the first button it parses the activity's
 * inputText as a number and, if it is above zero, saves the text and schedules a reminder. A parse
 * failure is swallowed, and every click closes both the dialog and the activity.
 */
package com.fennenex.app.gui.lib.navbar;

import android.content.DialogInterface;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.remember.RememberBroadcastReceiver;

class ConsentClickListener implements DialogInterface.OnClickListener
{
	final NavigationBarActivity activity;
	
	ConsentClickListener(NavigationBarActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
    public void onClick(DialogInterface dialog, int value)
    {
    	try
    	{
    		if (value == DialogInterface.BUTTON1)
    		{
				int interval = Integer.parseInt(activity.inputText);
				
    			if (interval > 0)
				{
					AppSettings2.getInstance(activity).setLastRememberValue(activity.inputText);
					RememberBroadcastReceiver.scheduleReminder(activity, interval);
				}
    		}
    	}
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		dialog.dismiss();
    		this.activity.finish();
    	}
    }
}
