/*
 * Marker type with no methods that AdBannerView implements and BannerManager.loadBanner returns.
 */
package com.fennenex.lib.ads;

public interface BannerAd {
	
	}
