/*
 * Runs the banner's ad load on the UI thread once a DelayedAdThread's wait is over.
 */
package os.tools.scriptmanager;

final class AdRefreshRunnable implements Runnable {
	final DelayedAdThread thread;
	AdRefreshRunnable(DelayedAdThread thread){
		this.thread=thread;
	}
	@Override
	public final void run(){
		thread.banner.loadBanner();
	}
}
