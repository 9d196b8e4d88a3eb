/*
 * Runs on a worker thread started by TargetSettingsView.onShow, pauses about 250 ms, then posts
 * KeyboardShowRunnable to the UI thread.
 */
package com.fennenex.app.settings;

class DelayedKeyboardRunnable implements Runnable
{
	final TargetSettingsView outer;

	DelayedKeyboardRunnable(TargetSettingsView outer)
	{
		this.outer = outer;
	}

	@Override
	public synchronized void run()
	{
		// Wait some time
		try
		{
			// The timed wait needs the monitor held, which the synchronized run provides.
			wait(250);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}

		// Trigger keyboard
		this.outer.activity.runOnUiThread(new KeyboardShowRunnable(this));
	}
}
