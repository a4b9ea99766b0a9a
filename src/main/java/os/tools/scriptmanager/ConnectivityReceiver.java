/*
 * Waits for connectivity broadcasts while the banner is offline. On the first one that finds a
 * network, it requests the ad, unregisters itself and clears the banner's reference, so loadBanner
 * may register a new receiver later.
 */
package os.tools.scriptmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;

final class ConnectivityReceiver extends BroadcastReceiver {
	final AdBannerView banner;
	ConnectivityReceiver(AdBannerView banner){
		this.banner=banner;
	}
	@Override
	public final void onReceive(Context context, Intent intent){
		if (banner.isNetworkAvailable()) {
			AdBannerView.bannerShown = true;
			banner.adView.loadAd(new AdRequest.Builder().build());
			banner.activity.getBaseContext().unregisterReceiver(this);
			banner.connReceiver = null;
		}
	}
}
