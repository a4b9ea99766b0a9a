/*
 * Sleeps for the given number of seconds and then, unless the banner was destroyed in the
 * meantime, posts AdRefreshRunnable to the UI thread; an interrupt only cuts the wait short.
 */
package os.tools.scriptmanager;

final class DelayedAdThread extends Thread {
	final int delaySeconds;
	final AdBannerView banner;
	DelayedAdThread(AdBannerView banner,int delaySeconds){
		this.banner=banner;
		this.delaySeconds=delaySeconds;
	}
	@Override
	public final void run() {
		try {
			// AdBannerView passes 3, 10 or 20 seconds.
			Thread.sleep(delaySeconds*1000);
		} catch (InterruptedException e) {}
		if (!banner.destroyed) banner.activity.runOnUiThread(new AdRefreshRunnable(this));
	}

}
