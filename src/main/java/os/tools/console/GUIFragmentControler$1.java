/*
 * Background thread that blocks on its own monitor until notified or interrupted, then releases
 * the MediaPlayer it was given.
 */
package os.tools.console;

import android.media.MediaPlayer;

final class GUIFragmentControler$1 extends Thread {
	final MediaPlayer player;
	
	GUIFragmentControler$1(MediaPlayer mediaPlayer) {
		player = mediaPlayer;
	}
	
	/**
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		try {
			synchronized (this) {
				this.wait();
			}
		} catch(InterruptedException e) {
			//ignore
		}
		this.player.release();
	}
}
