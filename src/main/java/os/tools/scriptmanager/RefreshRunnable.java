/*
 * Runs the banner's visibility check on the UI thread once a DelayedRefreshThread's wait is over.
 */
package os.tools.scriptmanager;

final class RefreshRunnable implements Runnable {
	final DelayedRefreshThread thread;
	RefreshRunnable(DelayedRefreshThread thread){
		this.thread=thread;
	}
	@Override
	public final void run(){
		thread.banner.refreshVisibility();
	}
}
