/*
 * Checks for NFC support once, lazily, and uses the result to gate tag handling. handleIntent
 * passes only NfcV tag intents on to NfcDispatcher. enableForeground asks the adapter to deliver
 * NfcV discoveries to the activity in front, and disableForeground undoes that.
 */
package com.fennenex.lib.nfc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;

import com.fennenex.lib.AppSettings2;

public class NfcManager {	
	/**
	 * -1 means not yet checked, 0 means no NFC and 1 means NFC is present; the first check is
	 * cached.
	 */
	private static int nfcState=-1; 

	@SuppressLint("InlinedApi")
	public static void handleIntent(Activity a,Intent i)
	{
		if(nfcState==-1)
			detectNfc(a);
		boolean nfc=nfcState==1;
		if(!nfc)
			return;
		
		Tag t=(Tag)i.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Intents with no tag, or with a tag lacking NfcV technology, are ignored.
		if(t==null || NfcV.get(t)==null)
			return;
		
		NfcDispatcher.dispatch(a, i);
	}
	
	private static void detectNfc(Activity a)
	{
	    try
	    {
	    	if(a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
	    		nfcState=1;
	    	else
	    		nfcState=0;
	    }
	    catch(Throwable x)
	    {
	 		// Any failure during the check counts as no NFC.
	 		nfcState=0;
	    }
	}
	
	public static void disableForeground(Activity a)
	{
		if(nfcState==-1)
			detectNfc(a);
		if(nfcState==0)
			return;
		try
		{
			NfcAdapter n=NfcAdapter.getDefaultAdapter(a);
			n.disableForegroundDispatch(a);
		}
		catch(Throwable x)
		{}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static void enableForeground(Activity a)
	{
		boolean hasDevices=AppSettings2.getInstance(a).hasNfcDevices();
		// Dispatch is requested only once some NFC device has been set up.
		if(!hasDevices)
			return;
		
		if(nfcState==-1)
			detectNfc(a);
		if(nfcState==0)
			return;
		
		// The tag comes back to the same activity class; SINGLE_TOP lets a running instance
		// receive it as a new intent.
		Intent i=new Intent(a,a.getClass());
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// From SDK 31 on, the PendingIntent must be mutable so the system can add the tag extras.
		PendingIntent p=PendingIntent.getActivity(a,0,i,Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0);
		
		IntentFilter[] f=new IntentFilter[1];
		f[0]=new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

		String[][] s=new String[1][1];
		s[0][0]=NfcV.class.getName();
		
		// Errors such as a null default adapter are swallowed.
		try
		{
			NfcAdapter n=NfcAdapter.getDefaultAdapter(a);
			n.enableForegroundDispatch(a,p,f,s);
		}
		catch(Throwable x)
		{}
	}
}
