/* Stand-in for Google Mobile Ads' banner size (see AdView). */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
