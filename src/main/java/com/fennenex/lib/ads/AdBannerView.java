/*
 * Wraps a Google Mobile Ads AdView as a smart banner that starts loading as soon as it is built.
 * It passes the host's measure, layout, pause and resume calls on to the AdView, hands the view
 * out through getView for placement, and removes it from a container on request.
 */
package com.fennenex.lib.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBannerView implements BannerAd {
	
	private AdView adView;
	
	private Context context;
	
	public AdBannerView (Context context, String adUnit, AdRequest request)
	  {
	  this.context = context;
	  adView = new AdView (context);
	  AdSize adSize = AdSize.SMART_BANNER;
    adView.setAdSize(adSize);
    
    // The ad size and unit id are set before loadAd, because the AdView needs both before it can
    // send a request.
    adView.setAdUnitId(adUnit);
    adView.loadAd(request);
    }
	
	 public void measureAd (int widthSpec, int heightSpec)
	   { 
	   adView.measure (widthSpec, heightSpec);
	   }
	   
	   public void layoutAd (int x, int y, int x2, int y2)
	     {
	  	 // 320 density-independent pixels converted to physical pixels; for example, a density of
	  	 // 2.0 gives 640, which is compared with the screen width in pixels.
	  	 int adMinSpace = (int)(320 * context.getResources().getDisplayMetrics().density);      
	     int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
	     
	     if (maxWidth > adMinSpace)
	       {
	       int hscreen = maxWidth/2;
	       int hspace = adMinSpace/2;
	       }

	     adView.layout(x,y,x2,y2);
	     } 
	
	public boolean hasAdView ()
	  {
	  // True once the AdView holds at least one child view; with zero children the result is
	  // false.
	  if (adView.getChildCount() > 0)
	    return true;
	  
	  return false;
	  }
	
	 public void pause()
     {
     adView.pause();
     }

	 public void resume()
     {
     adView.resume();
     }
	
	
	public View getView ()
	  {
	  return adView;
	  }
	
	public void removeFromContainer (ViewGroup container)
	  {
	  container.removeView(adView);
	  }
	}
