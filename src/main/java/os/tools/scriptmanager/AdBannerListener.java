package os.tools.scriptmanager;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Follows the banner's ad requests: a loaded ad is shown, and when none loads the own-app
 * promotion strip comes back.
 */
final class AdBannerListener extends AdListener {
	private final AdBannerView banner;
	boolean adLoaded=false;

	AdBannerListener(AdBannerView banner) {
		this.banner=banner;
	}

	@Override
	public void onAdLoaded() {
		adLoaded=true;
		if (banner.destroyed || banner.adView==null) return;
		banner.adView.setVisibility(View.VISIBLE);
		banner.contentView.setVisibility(View.GONE);
		banner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		adLoaded=false;
		if (banner.destroyed || banner.contentView==null) return;
		if (banner.adView!=null) banner.adView.setVisibility(View.GONE);
		banner.contentView.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
	}
}
