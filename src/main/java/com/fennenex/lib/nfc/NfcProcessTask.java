/*
 * Runs a confirmed NfcOperation's transaction on its own thread, away from the dialog callback.
 */
package com.fennenex.lib.nfc;

class NfcProcessTask implements Runnable
{
	final NfcOperation o;
	NfcProcessTask(NfcOperation n)
	{
		o=n;
	}
	@Override
	public void run()
	{
		o.runTransaction();
	}
}
