/*
 * Starts an NFC read on a worker thread: it waits for the NFC mutex, shows a loading message and
 * builds the SyncRequest that it passes to NfcOperation.
 */
package com.fennenex.lib.nfc;

import android.app.Activity;
import android.content.Intent;

import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.listeners.ResultListener;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

class NfcStartTask implements Runnable
{
	final TagProcessor processor;
	final Activity activity;
	final ResultListener callback;
	final Intent intent;
	NfcStartTask(Activity a,TagProcessor k,Intent i,ResultListener r)
	{
		activity=a;
		processor=k;
		intent=i;
		callback=r;
	}
	@Override
	public void run()
	{
		// Blocks until any earlier read frees the mutex; the mutex stays held after run returns
		// and is released by the dispatcher's dialog handlers.
		SyncMutex.getNfcMutex().acquire();
		AppStorage.getInstance();
		
		LoadingDialog.setLoadingWithMessage(true, "NFCDeviceHandler", Localizer.getInstance(activity).getText(activity, "958").replaceAll("\\.", ""));
		SyncRequest requestParams=new SyncRequest();
		requestParams.setCancellable(true);
		
		// The avoid-clones setting for this device type becomes the request's sortable flag.
		requestParams.setSortable(AppSettings2.getInstance(activity).isAvoidClonesForDevice(processor.getType()));	
		requestParams.setIntent(intent);
		new NfcOperation().execute(activity, processor, callback, requestParams, intent);	
	}
}
