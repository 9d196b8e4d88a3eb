/*
 * Stand-in for Google Mobile Ads' banner view (not served by any registry here; an ad service is not
 * rebuilt). It shows an empty banner space: loading a request adds one blank child, so the app lays
 * out its banner row as it would for a real ad, with nothing paid for in it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		// Without a size or unit id this stub does nothing, while the library throws
		// IllegalStateException.
		if (getChildCount() == 0 && adSize != null && adUnitId != null) {
			addView(new View(getContext()));
		}
	}

	public void pause() {
	}

	public void resume() {
	}
}
