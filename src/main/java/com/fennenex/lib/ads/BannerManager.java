/*
 * Keeps one process-wide manager that creates an AdBannerView on the first load with consent and
 * reuses it on later loads. Before each reuse it removes the banner from the container it was last
 * given and records the new one. Every loadBanner call also advances a persisted cycle counter
 * that wraps at 100. clear drops the banner and the singleton, so the next getInstance builds a
 * new manager.
 */
package com.fennenex.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.fennenex.lib.AppSettings2;

public class BannerManager {
	
	/**
	 * Container from the previous loadBanner call; the next call removes the reused banner from
	 * it.
	 */
	private static ViewGroup adContainer;
	private static BannerManager instance;
	private AdBannerView banner;
    /**
     * One-element array; the constructor always leaves its value at 100.
     */
    private int []refreshInterval = new int [1];	

    private BannerManager (Context context)
      {
    try
      {
      // Only the first ';'-separated entry is read, in the form NAME=number. A missing '=', a
      // value that is not a number or a null string ends in the catch, which sets 100.
      String adDistr = AppSettings2.getInstance(context).getAdDistribution();
      String [] sub = adDistr.split(";");
      
      for (int i=0; i<1; i++)
        {
        String [] sub2 = sub[i].split("=");
        
        int ref = Integer.parseInt(sub2[1]);
       
        if (sub2[0].toUpperCase().equals("ADWHIRL"))
             refreshInterval[0] = ref;
        }
      }
    catch (Exception e)
      {
      refreshInterval[0] = 100;
      }
    
    for (int i=0; i<1; i++)
      {
      int dummy = refreshInterval[i];
      dummy = dummy * 1;
      }

    refreshInterval[0] = 100;
    }

	
	public void clear ()
	  {
	  banner = null;
	  instance = null;
	  }

	/**
	 * The context is used only when the instance is first created; later calls return the existing
	 * manager whatever context they pass.
	 */
	public static BannerManager getInstance (Context context)
	  {
	  if (instance == null)
	    instance = new BannerManager (context);
	  
	  return instance;
	  }
	
	
	public BannerAd loadBanner (Activity activity, int bannerType, ViewGroup container, boolean consent)
	  {
	  // advance the stored ad cycle counter
	  int cycleIndex = 0;
	  int refreshInterval = this.refreshInterval [0];
    cycleIndex = AppSettings2.getInstance(activity).getAdCycleCount();
    // A stored 42 becomes 43, and 99 wraps to 0.
    cycleIndex = (cycleIndex+1) % 100;
    AppSettings2.getInstance(activity).setAdCycleCount (cycleIndex);
	    
	  
	  if (this.banner == null)
	    {
	    if (consent)
	      {
	      AdRequest.Builder request = new AdRequest.Builder ();
	      
	      this.banner = new AdBannerView (activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request.build());
	       
	      }
	    else
	      {
	      // there is no previous banner and consent was declined -> no banner available
	      adContainer = null;
	      // Without consent and with no earlier banner, nothing is created, so callers must handle
	      // a null banner.
	      return null;
	      }
	    }
	  else
	    {
	    // there is a banner from last time, remove from UI preparing it for next load
	    this.banner.removeFromContainer(adContainer);
	    }
	  
	  // show banner in UI  
	  adContainer = container;
	  // resume runs for both a newly created banner and a reused one.
	  if (this.banner != null)
	    this.banner.resume();

	  return this.banner;
	  }

	/**
	 * Does nothing until a banner has been created.
	 */
	public void pauseBanner ()
	  {
	  if (banner != null)
	    banner.pause();
	  }
	}
