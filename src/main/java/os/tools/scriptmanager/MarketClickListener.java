/*
 * Click handler for the cross-promotion banner that opens the store page of the current entry's
 * first package name through SystemTools.launchMarket.
 */
package os.tools.scriptmanager;

import android.view.View;

import os.tools.utils.SystemTools;

final class MarketClickListener implements View.OnClickListener {
	final AdBannerView banner;
	MarketClickListener(AdBannerView banner){
		this.banner=banner;
	}
	@Override
	public final void onClick(View view) {
		SystemTools.launchMarket(banner.activity, AdBannerView.currentAd.packageName1);
	}
}
