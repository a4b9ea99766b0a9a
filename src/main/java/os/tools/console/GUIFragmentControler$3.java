/*
 * Error callback for a foreground smc_playFile: it wakes the waiting player thread so the
 * MediaPlayer is released, then replies with the player's what value as the code. The stored error
 * text is null when it is installed, so the code is not forced to 1 and the script sees the raw
 * what value.
 */
package os.tools.console;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileOutputStream;

import os.tools.utils.termProcess$GUIThreadDataControler;

final class GUIFragmentControler$3 implements MediaPlayer.OnErrorListener {
	final Thread thread;
	final Context context;
	final String errorMessage;
	final FileOutputStream stream;
	final termProcess$GUIThreadDataControler guiDataThread;
	
	GUIFragmentControler$3(Thread thread,Context context,String errorMessage,FileOutputStream stream,termProcess$GUIThreadDataControler guiDataThread) {
		this.thread = thread;
		this.context = context;
		this.errorMessage = errorMessage;
		this.stream = stream;
		this.guiDataThread = guiDataThread;
	}
	
	/**
	 * @see android.media.MediaPlayer$OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		synchronized(this.thread) {
			this.thread.notify();
		}
		GUIFragmentControler.writeResponse_smc_(context,null,what,errorMessage,stream,guiDataThread);
		// handled: the completion listener must not write a second reply
		return true;
	}
}
