/*
 * Sleeps for delaySeconds and then, unless the banner was destroyed in the meantime, posts
 * RefreshRunnable to the UI thread so the banner checks its visibility again.
 */
package os.tools.scriptmanager;

final class DelayedRefreshThread extends Thread {
	final long delaySeconds;
	final AdBannerView banner;
	DelayedRefreshThread(AdBannerView banner,long delaySeconds){
		this.banner=banner;
		this.delaySeconds=delaySeconds;
	}
	@Override
	public final void run() {
		try {
			Thread.sleep(delaySeconds*1000);
		} catch (InterruptedException e) {}
		if (!banner.destroyed) banner.activity.runOnUiThread(new RefreshRunnable(this));
	}

}
