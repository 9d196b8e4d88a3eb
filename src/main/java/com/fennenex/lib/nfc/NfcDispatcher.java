/*
 * Sends a scanned NFC tag to one device driver and handles the dialogs around the read. dispatch
 * looks up which device a tag belongs to. For an unknown tag it offers a choice among the
 * NFC-enabled drivers, or it uses the only one. The read runs through NfcOperation, which reports
 * back here through ResultListener, and a click on the result or error alert reaches onClick,
 * which releases the NFC mutex. The static dispatchState, guarded by lock, lets only one tag be
 * handled at a time.
 */
package com.fennenex.lib.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.LoadingDialog;
import com.fennenex.app.logbook.LogbookLayout;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.bluetooth.SyncRequest;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.listeners.ResultListener;
import com.fennenex.lib.obj.CountingTracker;
import com.fennenex.lib.sync.SyncMutex;
import com.fennenex.lib.text.Localizer;

import java.util.Iterator;
import java.util.Vector;

public class NfcDispatcher implements ResultListener,DialogInterface.OnClickListener
{
	private Activity activity;
	private Intent intent;
	/**
	 * Holds a device type as given by getType and looked up with DeviceRegistry.findDevice; it is
	 * -1 until a choice is made.
	 */
	private int deviceIndex;
	// the enabled drivers listed in the choice dialog, in the order shown
	private TagProcessor[] choices;
	private static final Object lock=new Object();
	// 0 = idle, 1 = reading a tag, 2 = device choice is shown
	private static int dispatchState;
	
	private NfcDispatcher(Activity f,int i)
	{
		activity=f;
		deviceIndex=i;
	}
	
	@SuppressLint("InlinedApi")
	public static void dispatch(Activity a,Intent i)
	{
		synchronized (lock)
		{
			// A tag that arrives while another one is being handled is dropped, not queued.
			if(dispatchState!=0)
				return;
			dispatchState=1;
		}

		Tag t=(Tag)i.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// A value of -1 means no device is stored for this tag id yet; onResult stores one after a
		// read that found records.
		int index=AppSettings2.getInstance(a).getIntForKey(t.getId());
		if(index==-1)
		{		
			Vector v=DeviceRegistry.getHealthDevices();
			// The array has room for every registry entry, but only the first k slots are filled.
			TagProcessor[] d=new TagProcessor[v.size()];
			int k=0;
			for(Iterator ii=v.iterator();ii.hasNext(); ) {
			    TagProcessor p=(TagProcessor)ii.next();
			    if(AppSettings2.getInstance(a).isNfcEnabled(p.getType()))
			    	d[k++]=p;
			}
			if(k>1)
			{
				String[] p=new String[k];
				for(int j=0;j<k;j++)
					p[j]=d[j].getName();
				dispatchState=2;
				NfcDispatcher d2=new NfcDispatcher(a,-1);
				d2.intent=i;
				d2.choices=d;
				AlertManager.queueChoiceAlert("", p, d2);
			}
			else if(k==1)
				NfcOperation.start2(a,d[0], new NfcDispatcher(a,d[0].getType()), i);
			else
			{
				// With no enabled NFC driver nothing starts, so the state goes back to idle at
				// once.
				synchronized (lock)
				{
					dispatchState=0;
				}
			}
		}
		else
			NfcOperation.start2(a,(TagProcessor)DeviceRegistry.findDevice(index), new NfcDispatcher(a,index), i);
	}
	@Override
	public void onFailure(String p)
	{
		// On failure no tag mapping is stored; a click on the error alert reaches onClick while
		// the state is still 1.
		LoadingDialog.setLoading(false, "NFCDeviceHandler");
		// reset the diary settings
		AppSettings.getInstance().setDiaryReloadNeeded(true);
		AppSettings.getInstance().setDiaryFiltered(false);
		AppSettings.getInstance().setDiaryShowValues(true);
		AppSettings.getInstance().setDiaryShowDetails(true);
		AppSettings.getInstance().setDiaryShowNotes(true);
		AppSettings.getInstance().setDiarySearchActive(false);
		AppSettings.getInstance().setDiaryEditing(false);
		AlertManager.enqueueAlert("Error", p, this, false);
	}
	@Override
	public void onCancel()
	{
		synchronized (lock)
		{
			// Matches the acquire in NfcStartTask.run when the user declines the prompt for a new
			// serial number.
			SyncMutex.getNfcMutex().release();
			dispatchState=0;
		}
	}
	@Override
	@SuppressLint("InlinedApi")
	public void onResult(DeviceHandler d,CountingTracker t,SyncRequest r)
	{
		LoadingDialog.setLoading(false, "NFCDeviceHandler");	
		String r2=""; 
		
		// A read that found records stores the tag-to-device mapping and the timestamp; an empty
		// read only reports when data was last read.
		if(t.getTotal()>0)
		{
			// reset the diary settings
			AppSettings.getInstance().setDiaryReloadNeeded(true);
			AppSettings.getInstance().setDiaryFiltered(false);
			AppSettings.getInstance().setDiaryShowValues(true);
			AppSettings.getInstance().setDiaryShowDetails(true);
			AppSettings.getInstance().setDiaryShowNotes(true);
			AppSettings.getInstance().setDiarySearchActive(false);
			AppSettings.getInstance().setDiaryEditing(false);

			LogbookLayout.refreshInstance();
			Tag t2=(Tag)r.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
			AppSettings2.getInstance(activity).setIntForKey(deviceIndex, t2.getId());
			AppSettings2.getInstance(activity).setLastReadTimestamp(r.getMessage(),
					androidx.core.app.AppHelpers.epochSeconds(t.getLevel(),t.getCallback().getTime()));
			r2=androidx.core.app.AppHelpers.importSummary(t,activity);
		}
		else
		{
			r2=androidx.core.app.AppHelpers.timestampText(AppSettings2.getInstance(activity).getLastReadTimestamp(r.getMessage()),activity);
			r2=Localizer.getInstance(activity).formatOne(activity, "5312", r2);
		}
		
		AlertManager.enqueueAlert("", r2, this, false);
	}

	@Override
	public void onClick(DialogInterface p1,int p2)
	{
		// When in dispatchState == 2, we display possible NFC devices
		//when in dispatchState == 1, we display the acknowlegdement dialog.
		if(dispatchState==2)
		{
			if(p2==DialogInterface.BUTTON1)
			{
				// A positive click with no item tapped leaves deviceIndex at -1 and closes the
				// choice without reading.
				if(deviceIndex>-1)
				{
					dispatchState=1;
					NfcOperation.start2(activity,(TagProcessor)DeviceRegistry.findDevice(deviceIndex), this, intent);
				}
				else
				{
					synchronized (lock)
					{
						dispatchState=0;
					}
				}
				
			}
			else if(p2==DialogInterface.BUTTON2)
			{
				synchronized (lock)
				{
					dispatchState=0;
				}
			}
			else if(p2>-1)
			{
				// A tap on a list item passes its position, which indexes choices in the same
				// order as the names shown.
				deviceIndex=choices[p2].getType();
			}
		}
		else
		{
			// Any other click comes from the result or error alert and ends the read begun in
			// NfcStartTask.
			synchronized (lock)
			{
				SyncMutex.getNfcMutex().release();
				dispatchState=0;
			}
		}
	}
}
