// Stand-in for com.google.android.gms.ads.AdListener of Google Play services ads
// (com.google.android.gms:play-services-ads, not on Maven Central): the callbacks of an ad
// request, doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
