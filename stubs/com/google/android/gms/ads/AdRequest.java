// Stand-in for com.google.android.gms.ads.AdRequest (and its Builder) of Google Play services
// ads (com.google.android.gms:play-services-ads, not on Maven Central): an empty request.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL=3;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
